package com.tortetor.seer;

import app.render.GlConstants;
import app.render.GlUtils;
import app.render.GlowLayer;
import app.render.NoiseOverlay;
import app.render.VignetteRenderer;
import app.render.WarpedBitmap;

import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.tortetor.utils.TorteTor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Side-by-side stereo renderer of the lens viewer. Each eye's scene is drawn into its own
 * framebuffer and then copied to its half of the screen through the lens's barrel distortion.
 * The lens calibration saved by ARSettingsActivity (inches) is turned into pixels with the screen's
 * dpi: the lens centres lie idp apart around the middle of the screen and
 * lensVerticalAlignmentFromBottom above its bottom edge, and lensDistanceFromScreen sets how many
 * pixels one unit of view angle (tangent) spans, so each eye gets an off-centre frustum.
 * Screens: "seer" (noise, the seer view's video frame and image), "estes" (dim noise with ambient
 * sound), "ganzfeld" (a uniform coloured field with the hypno spiral and ambient sound) and
 * "calibrate" (a grid centred on each lens, straight when k1 and k2 match the lens).
 * On every screen the lens modes hang around the user as discs (left, behind, right); looking at
 * one for a moment switches to its mode, so gyroscope users, who have no buttons, choose by head.
 */
public class SeerRenderer2 implements GLSurfaceView.Renderer {
    /** Static colours of the noise modes. The viewer forwards seer words from mode 2 on only to subscribers. */
    static final GlConstants[] NOISE_COLORS = {
            new GlConstants(1f, 1f, 1f, 1f), new GlConstants(1f, 0.2f, 0.2f, 1f),
            new GlConstants(0.2f, 1f, 0.3f, 1f), new GlConstants(0.3f, 0.5f, 1f, 1f)};
    /** Field colours of the ganzfeld modes (red, amber, green, blue). */
    static final float[][] GANZFELD_COLORS = {
            {0.9f, 0.1f, 0.05f, 1f}, {1f, 0.55f, 0.1f, 1f}, {0.1f, 0.8f, 0.3f, 1f}, {0.15f, 0.3f, 0.9f, 1f}};
    static final float[] CALIBRATION_COLOR = {0.08f, 0.08f, 0.1f, 1f};
    static final String[] MODES = {"seer", "ganzfeld", "estes"};
    static final GlConstants[] MODE_COLORS = {NOISE_COLORS[0], NOISE_COLORS[1], NOISE_COLORS[3]};
    /** Rotation events in a row on one disc that choose its mode: about a second at the game rate. */
    static final int DWELL_EVENTS = 50;

    public String screenName = "calibrate";
    public volatile boolean hypnoRunning = false;
    public int screenWidth;
    public int screenHeight;
    public WarpedBitmap overlayRenderer;
    public VignetteRenderer rightVideoRenderer;
    public boolean recordPending = false;
    public boolean sceneInitialised = false;
    public float[] tempMatrix = new float[16];
    public float[] orientationAngles = new float[3];
    public int noiseMode = 0;
    public int ganzfeldMode = 0;
    public boolean premiumEnabled;
    public long lastRecordingTime = 0;
    public boolean recording = false;
    boolean rendering = false;

    private final TextureMovieEncoder recorder;
    private String sessionFile;
    private final int recordWidth, recordHeight, bitRateKbps;
    private final StereoscopicViewerActivity activity;
    private final Semaphore semaphore;
    private final float xdpi, ydpi;

    // Calibration, in inches, and what updateMatrices derives from it (pixels, GL bottom-left origin).
    float idp, lensDistance, lensVertical, k1, k2;
    int eyeWidth, eyeHeight;
    final float[] lensCenterX = new float[2];
    float lensCenterY;
    final float[][] projection = {new float[16], new float[16]};
    final float[][] view = {new float[16], new float[16]};
    final float[][] lensCenterUv = {new float[2], new float[2]};
    final float[] tanPerUv = new float[2];
    final float[] headMatrix = new float[16];
    /** One eye's shift, apart from view, since multiplyMM's result must not overlap an operand. */
    private final float[] eyeShift = new float[16];
    final float[] screenModel = new float[16];
    final float[][] modeModel = new float[MODES.length][16];
    float yawOffset = Float.NaN;
    int gazedMode = -1, dwell = 0;
    private final float[] identity = new float[16];
    int surfaceWidth = 0, surfaceHeight = 0;

    // Hypno spiral: the thread advances the phase, updateSpiral turns it into angle and strength.
    volatile float spiralPhase = 0;
    float spiralAngle = 0, spiralStrength = 0;
    private volatile int hypnoGeneration = 0;
    private long hypnoStart = 0;

    private AudioTrack ambient;

    private NoiseOverlay noise;
    private GlowLayer disc;
    private int fieldProgram, lensProgram;
    private final int[] eyeFramebuffers = new int[2], eyeTextures = new int[2];
    private final FloatBuffer quad = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();

    public SeerRenderer2(TextureMovieEncoder recorder, String sessionFile, int recordWidth, int recordHeight, int bitRateKbps,
                         StereoscopicViewerActivity activity, Semaphore semaphore, float xdpi, float ydpi) {
        this.recorder = recorder;
        this.sessionFile = sessionFile;
        this.recordWidth = recordWidth;
        this.recordHeight = recordHeight;
        this.bitRateKbps = bitRateKbps;
        this.activity = activity;
        this.semaphore = semaphore;
        this.xdpi = xdpi;
        this.ydpi = ydpi;
        this.screenWidth = activity.screenWidth;
        this.screenHeight = activity.screenHeight;
        this.premiumEnabled = TorteTor.isSubscribed();
        quad.put(new float[]{-1, -1, 1, -1, -1, 1, 1, 1}).position(0);
        Matrix.setIdentityM(identity, 0);
        Matrix.setIdentityM(headMatrix, 0);
        // The seer view's picture hangs 2 m ahead, 2 m wide at 16:9.
        Matrix.setIdentityM(screenModel, 0);
        Matrix.translateM(screenModel, 0, 0, 0, -2f);
        Matrix.scaleM(screenModel, 0, 1f, 0.5625f, 1f);
        // The mode discs, 0.6 m wide and 2 m away at eye height, a quarter turn apart from ahead.
        for (int i = 0; i < MODES.length; i++) {
            Matrix.setIdentityM(modeModel[i], 0);
            Matrix.rotateM(modeModel[i], 0, 90f * (i + 1), 0, 1f, 0);
            Matrix.translateM(modeModel[i], 0, 0, 0, -2f);
            Matrix.scaleM(modeModel[i], 0, 0.3f, 0.3f, 1f);
        }
        updateMatrices();
    }

    public void setSessionName(String sessionFile) {
        this.sessionFile = sessionFile;
    }

    /**
     * Starts the encoder on the session file (GL thread: it shares this context) or stops it.
     * Only subscribers record.
     */
    public void setRecording(boolean on) {
        if (on) {
            if (!premiumEnabled || recording) return;
            recording = true;
            lastRecordingTime = System.currentTimeMillis();
            recorder.startEncoding(new TextureMovieEncoder.RecordConfig(sessionFile, recordWidth, recordHeight, bitRateKbps * 1000,
                    0, 0, 0, 30, false, 0, EGL14.eglGetCurrentContext(), 0));
        } else if (recording) {
            recording = false;
            recorder.stop();
        }
    }

    public void nextNoiseMode() {
        noiseMode = (noiseMode + 1) % NOISE_COLORS.length;
    }

    public void previousNoiseMode() {
        noiseMode = (noiseMode + NOISE_COLORS.length - 1) % NOISE_COLORS.length;
    }

    public void nextGanzfeldMode() {
        ganzfeldMode = (ganzfeldMode + 1) % GANZFELD_COLORS.length;
    }

    public void previousGanzfeldMode() {
        ganzfeldMode = (ganzfeldMode + GANZFELD_COLORS.length - 1) % GANZFELD_COLORS.length;
    }

    /** Loops one second of soft white noise until stopRendering. */
    public void playAmbient() {
        if (ambient != null) return;
        int rate = 22050;
        byte[] pcm = new byte[rate * 2];
        Random random = new Random();
        for (int i = 0; i < rate; i++) {
            int sample = (int) (random.nextGaussian() * 2500);
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        try {
            AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, pcm.length, AudioTrack.MODE_STATIC);
            track.write(pcm, 0, pcm.length);
            track.setLoopPoints(0, rate, -1);
            track.play();
            ambient = track;
        } catch (Exception e) {
            // No audio output: the screens go on silently.
        }
    }

    private void stopAmbient() {
        AudioTrack track = ambient;
        ambient = null;
        if (track != null) {
            try {
                track.stop();
            } catch (Exception ignored) {
            }
            track.release();
        }
    }

    /** One spiral thread at a time: a new start (after hypnoRunning was cleared) ends the previous one. */
    public void startHypnoThread() {
        if (hypnoRunning) return;
        hypnoRunning = true;
        final int generation = ++hypnoGeneration;
        hypnoStart = System.currentTimeMillis();
        spiralPhase = 0;
        new Thread(() -> {
            while (hypnoRunning && generation == hypnoGeneration && !activity.isDestroyed()) {
                spiralPhase = (System.currentTimeMillis() - hypnoStart) / 1000f;
                try {
                    Thread.sleep(16);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "HypnoSpiral").start();
    }

    /** Half a turn a second, fading in over the first 3 s after each (re)start. */
    public void updateSpiral() {
        float phase = spiralPhase;
        spiralAngle = (float) (phase * Math.PI);
        spiralStrength = hypnoRunning ? Math.min(1f, phase / 3f) : 0f;
    }

    public void startRendering() {
        rendering = true;
        updateMatrices();
        if (screenName.equals("ganzfeld") || screenName.equals("estes")) {
            playAmbient();
        }
        if (screenName.equals("ganzfeld")) {
            startHypnoThread();
        }
    }

    public void stopRendering() {
        rendering = false;
        hypnoRunning = false;
        stopAmbient();
    }

    /**
     * Reads the lens calibration and lays out both eyes: viewports, lens centres, off-centre
     * frustums (1 inch on screen = 1/lensDistance in view tangent) and the distortion's scale.
     */
    public void updateMatrices() {
        idp = TorteTor.getFloatSetting("idp", 2.55906f);
        lensDistance = TorteTor.getFloatSetting("lensDistanceFromScreen", 1.1811f);
        lensVertical = TorteTor.getFloatSetting("lensVerticalAlignmentFromBottom", 1.25984f);
        k1 = TorteTor.getFloatSetting("k1", -0.01f);
        k2 = TorteTor.getFloatSetting("k2", 0.04f);
        int width = surfaceWidth > 0 ? surfaceWidth : screenWidth;
        int height = surfaceHeight > 0 ? surfaceHeight : screenHeight;
        if (width <= 0 || height <= 0) return;
        eyeWidth = width / 2;
        eyeHeight = height;
        float idpPixels = idp * xdpi;
        lensCenterX[0] = width / 2f - idpPixels / 2f;
        lensCenterX[1] = width / 2f + idpPixels / 2f;
        lensCenterY = lensVertical * ydpi;
        float near = 0.1f;
        for (int eye = 0; eye < 2; eye++) {
            float cx = lensCenterX[eye] - eye * eyeWidth;
            float left = -cx / xdpi / lensDistance * near;
            float right = (eyeWidth - cx) / xdpi / lensDistance * near;
            float bottom = -lensCenterY / ydpi / lensDistance * near;
            float top = (eyeHeight - lensCenterY) / ydpi / lensDistance * near;
            Matrix.frustumM(projection[eye], 0, left, right, bottom, top, near, 100f);
            lensCenterUv[eye][0] = cx / eyeWidth;
            lensCenterUv[eye][1] = lensCenterY / eyeHeight;
        }
        tanPerUv[0] = eyeWidth / xdpi / lensDistance;
        tanPerUv[1] = eyeHeight / ydpi / lensDistance;
        updateViewMatrix();
    }

    /**
     * Head pose from the rotation matrix the viewer set, remapped for a phone lying sideways in the
     * lens and turned from the sensor's z-up world to the scene's y-up one, whose -z is where the
     * first pose looked. DWELL_EVENTS poses in a row looking at a mode's disc switch to that mode.
     */
    public void updateOrientation() {
        SensorManager.remapCoordinateSystem(tempMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, headMatrix);
        Matrix.rotateM(headMatrix, 0, 90f, 1f, 0, 0);
        if (Float.isNaN(yawOffset)) yawOffset = (float) Math.toDegrees(Math.atan2(headMatrix[2], headMatrix[10]));
        Matrix.rotateM(headMatrix, 0, yawOffset, 0, 1f, 0);
        int looked = -1;
        for (int i = 0; i < MODES.length; i++) {
            // The gaze (the view's -z in the scene) against the direction of the disc's centre.
            float[] m = modeModel[i];
            if (-(headMatrix[2] * m[12] + headMatrix[6] * m[13] + headMatrix[10] * m[14]) / 2f > 0.99f) looked = i;
        }
        dwell = looked >= 0 && looked == gazedMode ? dwell + 1 : 0;
        gazedMode = looked;
        if (dwell >= DWELL_EVENTS && !MODES[looked].equals(screenName)) {
            activity.switchScreen(true, new ActivityViewerListener(activity));
            stopRendering();
            screenName = MODES[looked];
            startRendering();
        }
    }

    /** Each eye's view: the head pose shifted by half the eye distance (inches to metres). */
    public void updateViewMatrix() {
        float half = idp * 0.0254f / 2f;
        for (int eye = 0; eye < 2; eye++) {
            Matrix.setIdentityM(eyeShift, 0);
            Matrix.translateM(eyeShift, 0, eye == 0 ? half : -half, 0, 0);
            Matrix.multiplyMM(view[eye], 0, eyeShift, 0, headMatrix, 0);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // The seer view is never on screen here; its decoder shares this context for its frames.
        activity.visualView.onSurfaceCreated(gl, config);
        noise = new NoiseOverlay();
        noise.setMatrices(identity, identity);
        rightVideoRenderer = new VignetteRenderer(recordWidth, recordHeight);
        overlayRenderer = new WarpedBitmap(R.drawable.IMAGE_RECTANGLE, activity);
        disc = new GlowLayer(false, 0f);
        fieldProgram = buildProgram(FIELD_SHADER);
        lensProgram = buildProgram(LENS_SHADER);
        sceneInitialised = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        screenWidth = width;
        screenHeight = height;
        updateMatrices();
        if (eyeTextures[0] != 0) {
            GLES20.glDeleteTextures(2, eyeTextures, 0);
            GLES20.glDeleteFramebuffers(2, eyeFramebuffers, 0);
        }
        GLES20.glGenFramebuffers(2, eyeFramebuffers, 0);
        GLES20.glGenTextures(2, eyeTextures, 0);
        for (int eye = 0; eye < 2; eye++) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, eyeTextures[eye]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, eyeWidth, eyeHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, eyeFramebuffers[eye]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, eyeTextures[eye], 0);
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (recording && recordPending) {
            recordPending = false;
            recorder.sendFrameTime(System.nanoTime());
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (!rendering || !sceneInitialised || eyeWidth <= 0) return;
        updateSpiral();
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            return;
        }
        try {
            for (int eye = 0; eye < 2; eye++) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, eyeFramebuffers[eye]);
                GLES20.glViewport(0, 0, eyeWidth, eyeHeight);
                drawScene(eye);
            }
        } finally {
            semaphore.release();
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glDisable(GLES20.GL_BLEND);
        for (int eye = 0; eye < 2; eye++) {
            GLES20.glViewport(eye * eyeWidth, 0, eyeWidth, eyeHeight);
            GLES20.glUseProgram(lensProgram);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, eyeTextures[eye]);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(lensProgram, "uTexture"), 0);
            GLES20.glUniform2fv(GLES20.glGetUniformLocation(lensProgram, "uCenter"), 1, lensCenterUv[eye], 0);
            GLES20.glUniform2fv(GLES20.glGetUniformLocation(lensProgram, "uTanPerUv"), 1, tanPerUv, 0);
            GLES20.glUniform1f(GLES20.glGetUniformLocation(lensProgram, "uK1"), k1);
            GLES20.glUniform1f(GLES20.glGetUniformLocation(lensProgram, "uK2"), k2);
            drawQuad(lensProgram);
        }
    }

    private void drawScene(int eye) {
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        switch (screenName) {
            case "ganzfeld":
                drawField(eye, GANZFELD_COLORS[ganzfeldMode], 0.3f * spiralStrength, 0f);
                break;
            case "calibrate":
                drawField(eye, CALIBRATION_COLOR, 0f, 1f);
                break;
            case "estes":
                noise.brightness = 0.15f;
                noise.draw(1.0f, 0.05f, NOISE_COLORS[noiseMode]);
                break;
            default:
                noise.brightness = 0.5f;
                noise.draw(1.0f, 0.05f, NOISE_COLORS[noiseMode]);
                rightVideoRenderer.drawWithMatrices(screenModel, view[eye], projection[eye], null);
                overlayRenderer.draw(screenModel, view[eye], projection[eye]);
                break;
        }
        for (int i = 0; i < MODES.length; i++) {
            disc.draw(modeModel[i], view[eye], projection[eye], MODE_COLORS[i], 1f);
        }
    }

    private void drawField(int eye, float[] color, float spiral, float grid) {
        GLES20.glUseProgram(fieldProgram);
        GLES20.glUniform4fv(GLES20.glGetUniformLocation(fieldProgram, "uColor"), 1, color, 0);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(fieldProgram, "uSpiral"), spiral);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(fieldProgram, "uAngle"), spiralAngle);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(fieldProgram, "uGrid"), grid);
        GLES20.glUniform2fv(GLES20.glGetUniformLocation(fieldProgram, "uCenter"), 1, lensCenterUv[eye], 0);
        GLES20.glUniform2fv(GLES20.glGetUniformLocation(fieldProgram, "uTanPerUv"), 1, tanPerUv, 0);
        drawQuad(fieldProgram);
    }

    private void drawQuad(int program) {
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        quad.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 8, quad);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
    }

    private static int buildProgram(String fragmentShader) {
        return GlUtils.createProgram(VERTEX_SHADER, fragmentShader);
    }

    private static final String VERTEX_SHADER =
            "attribute vec2 aPosition;\nvarying vec2 vUv;\n"
            + "void main() { vUv = aPosition * 0.5 + 0.5; gl_Position = vec4(aPosition, 0.0, 1.0); }\n";

    /** p is the view tangent from the lens axis: grid lines every 0.2 (about 11 degrees), spiral of 2 arms. */
    private static final String FIELD_SHADER =
            "precision mediump float;\nvarying vec2 vUv;\n"
            + "uniform vec4 uColor; uniform float uSpiral; uniform float uAngle; uniform float uGrid;\n"
            + "uniform vec2 uCenter; uniform vec2 uTanPerUv;\n"
            + "void main() {\n"
            + "  vec2 p = (vUv - uCenter) * uTanPerUv;\n"
            + "  float r = length(p);\n"
            + "  float s = 0.5 + 0.5 * sin(40.0 * r - 2.0 * atan(p.y, p.x) + uAngle);\n"
            + "  vec3 c = mix(uColor.rgb, uColor.rgb * s, uSpiral);\n"
            + "  vec2 g = abs(fract(p * 5.0 + 0.5) - 0.5);\n"
            + "  float line = max(step(min(g.x, g.y), 0.01), step(r, 0.015));\n"
            + "  gl_FragColor = vec4(mix(c, vec3(1.0), uGrid * line), 1.0);\n"
            + "}\n";

    /** Barrel pre-distortion: samples the eye's picture at r * (1 + k1 r^2 + k2 r^4) around the lens centre. */
    private static final String LENS_SHADER =
            "precision mediump float;\nvarying vec2 vUv;\n"
            + "uniform sampler2D uTexture; uniform vec2 uCenter; uniform vec2 uTanPerUv; uniform float uK1; uniform float uK2;\n"
            + "void main() {\n"
            + "  vec2 p = (vUv - uCenter) * uTanPerUv;\n"
            + "  float r2 = dot(p, p);\n"
            + "  vec2 uv = uCenter + (vUv - uCenter) * (1.0 + uK1 * r2 + uK2 * r2 * r2);\n"
            + "  if (uv.x < 0.0 || uv.x > 1.0 || uv.y < 0.0 || uv.y > 1.0) gl_FragColor = vec4(0.0, 0.0, 0.0, 1.0);\n"
            + "  else gl_FragColor = texture2D(uTexture, uv);\n"
            + "}\n";
}
