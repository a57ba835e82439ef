/*
 * Renders camera frames from a SurfaceTexture through a swappable effect shader on the GL thread,
 * and feeds the same texture to a TextureMovieEncoder while recording. onSurfaceCreated builds the
 * filter, the external texture and the SurfaceTexture, then posts the SurfaceTexture to the
 * handler. Each onDrawFrame first advances the encoder state from the recording flag. Then, once a
 * surface size is set and resume has been called, it applies any pending filter mode, latches the
 * newest frame, builds the orientation matrix and draws while holding frameLock. Setters only
 * store fields, so their effect appears on the next frame or the next encoder start.
 */
package com.tortetor.seer;

import render.EffectFilter;
import render.ShaderProgram;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.tortetor.utils.TorteTor;

import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * An implementation of {@link GLSurfaceView.Renderer} that draws the camera SurfaceTexture through the selected
 * effect shader and passes the frames to the video encoder while recording.
 */
class PreviewRenderer implements GLSurfaceView.Renderer {

    /**
     * Encoder states held in state; TRYSTOP marks an encoder already running when the GL surface
     * was created, which still needs the new EGL context.
     */
    private static final int STATUS_RECORDING = 1;
    private static final int STATUS_STOPPED = 0;
    private static final int STATUS_TRYSTOP = 2;
    /**
     * Null before onSurfaceCreated and after release; onDrawFrame uses it only after checking
     * surfaceTexture, which is created and released along with it.
     */
    private EffectFilter filter;
    private final MainActivity.SurfaceHandler handler;
    private final Context context;
    /**
     * Mode whose shader is installed; onDrawFrame compares it with filterMode to detect a pending
     * change.
     */
    public int lastFilterMode;
    private final int extraFlags;
    private boolean flipped = false;
    /**
     * Encoder frame size, read only when startEncoding is called.
     */
    public int recordWidth, recordHeight;
    private int quality, duration, bitRate, frameRate, rotation;
    private String outputPath;
    private boolean recording, needsUpdate;
    private TextureMovieEncoder recorder;
    /**
     * state is -1 until onSurfaceCreated sets it, and onDrawFrame throws on that value while a
     * recorder is set; surface sizes of -1 make frames skip until setSurfaceSize.
     */
    private int textureId, state, surfaceWidth, surfaceHeight;
    public int filterMode;
    private SurfaceTexture surfaceTexture;
    private final float[] transformMatrix = new float[16];
    boolean displayOn = true, mirrored = false;
    /**
     * Shared with the caller; each frame is drawn while holding a permit, so holding one elsewhere
     * pauses drawing.
     */
    final Semaphore frameLock;
    private final float[] projectionMatrix = new float[16];

    /**
     * Drawing is skipped until resume() sets this.
     */
    Boolean resumed = false;

    PreviewRenderer(MainActivity.SurfaceHandler handler, TextureMovieEncoder recorder, String outputPath, int recordWidth, int bitRate, int quality, int duration, Context context, int filterMode, Semaphore frameLock) {
        this.recordWidth = recordWidth;
        // Height 720 and frame rate 90 stay in use until setConfig replaces them; rotation starts
        // at 0.
        recordHeight = 720;
        this.bitRate = bitRate;
        frameRate = 90;
        this.quality = quality;
        this.duration = duration;
        this.context = context;
        extraFlags = 0;
        this.frameLock = frameLock;
        this.handler = handler;
        this.recorder = recorder;
        this.outputPath = outputPath;
        textureId = -1;
        state = -1;
        recording = false;
        needsUpdate = false;
        surfaceWidth = -1;
        surfaceHeight = -1;
        lastFilterMode = 0;
        this.filterMode = filterMode;
    }

    /**
     * Maps texture y to 1 - y within the unit square: a point is first translated to (x, y - 1),
     * then the 180 degree turn about x gives (x, 1 - y), so (0, 0) goes to (0, 1).
     */
    private void flipVertical(float matrix[]) {
        Matrix.rotateM(matrix, 0, 180, 1f, 0f, 0f);
        Matrix.translateM(matrix, 0, 0, -1f, 0);
    }

    /**
     * Rotation and translation by zero, so the matrix is left unchanged.
     */
    private void orient000(float matrix[]) {
        Matrix.rotateM(matrix, 0, 0, 0f, 0f, 1f);
        Matrix.translateM(matrix, 0, 0, 0, 0);
    }

    /**
     * Maps (x, y) to (1 - x, 1 - y): translate by (-1, -1), then turn 180 about z, so (0, 0) lands
     * on (1, 1).
     */
    private void orient180(float matrix[]) {
        Matrix.rotateM(matrix, 0, 180, 0f, 0f, 1f);
        Matrix.translateM(matrix, 0, -1f, -1f, 0f);
    }

    /**
     * Maps (x, y) to (y, 1 - x): translate by (-1, 0), then turn 270 about z, so (0, 0) lands on
     * (0, 1) and (1, 1) on (1, 0).
     */
    private void orient270(float matrix[]) {
        Matrix.rotateM(matrix, 0, 270, 0f, 0f, 1f);
        Matrix.translateM(matrix, 0, -1f, 0, 0);
    }

    /**
     * Maps (x, y) to (1 - y, x): translate by (0, -1), then turn 90 about z, so (0, 0) lands on
     * (1, 0).
     */
    private void orient90(float matrix[]) {
        Matrix.rotateM(matrix, 0, 90, 0f, 0f, 1f);
        Matrix.translateM(matrix, 0, 0, -1f, 0);
    }

    /**
     * Called from onDrawFrame on the GL thread whenever filterMode differs from lastFilterMode.
     */
    private void applyFilterMode() {
        ShaderProgram.ShaderType effect;

        switch(filterMode) {
            case 0:
                effect = ShaderProgram.ShaderType.TEXTURE_EXT;
                break;
            case 1:
                effect = ShaderProgram.ShaderType.TEXTURE_EXT_GREEN;
                break;
            case 2:
                effect = ShaderProgram.ShaderType.TEXTURE_EXT_PURPLE;
                break;
            case 3:
                effect = ShaderProgram.ShaderType.TEXTURE_EXT_DEPTH;
                break;
            case 4:
                effect = ShaderProgram.ShaderType.TEXTURE_EXT_HEAT;
                break;
            case 5:
                effect = ShaderProgram.ShaderType.TEXTURE_EXT_INVERT;
                break;
            default:
                // A mode outside 0 to 5 throws out of onDrawFrame on the GL thread.
                throw new RuntimeException("Unknown filter mode " + filterMode);
        }

        // Only a different shader triggers a rebuild; the new program gets the stored mirroring
        // and a pending texture-size update, and the encoder is told the new effect and mode.
        if (effect != filter.getProgram().getShaderType()) {
            try {
                filter.changeProgram(new ShaderProgram(effect));
                filter.setMirrored(mirrored);
                needsUpdate = true;
                recorder.setFilter(effect, null, 0.0f, filterMode);
            } catch (Exception e) {
            }
        }

        // Set even when the swap threw, so a failed mode is not tried again until filterMode
        // changes.
        lastFilterMode = filterMode;

    }

    /**
     * Only stores the mode; the next drawn frame applies it.
     */
    public void setFilterMode(int mode) {
        filterMode = mode;
    }

    void setRecording(boolean state) {
        recording = state;
    }

    /**
     * Resetting the size to -1 makes onDrawFrame skip frames until setSurfaceSize is called again.
     */
    void release() {
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (filter != null) {
            filter.release(false);
            filter = null;
        }
        surfaceHeight = -1;
        surfaceWidth = -1;
    }

    public void pause() {
        resumed = false;
    }

    public void resume() { resumed = true; }

    void setSurfaceSize(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        // Makes the next drawn frame pass the new size to the shader program.
        needsUpdate = true;
    }

    void setRecorder(TextureMovieEncoder encoder) {
        recorder = encoder;
    }

    void setMirrored(boolean mirror) {
        if (filter != null)
            filter.setMirrored(mirror);

        // Kept as well so applyFilterMode can apply it to a newly swapped program.
        mirrored = mirror;
    }

    void setDisplayOn(boolean on) {
        displayOn = on;
        // Also persisted under the videoOn preference.
        TorteTor.setBooleanPref("videoOn", displayOn);
    }

    /**
     * Handles incoming frame of data from the camera.
     */
    @Override
    public void onDrawFrame(GL10 unused) {
        // Encoder handling runs before the readiness checks below, so recording starts and stops
        // even on frames that draw nothing.
        if (recorder != null) {
            if (!recording || recorder.hasError) {
                // An encoder error is reported through MainActivity, so context must be that
                // activity; clearing it reports it once, and the encoder is then stopped as for a
                // normal stop.
                if (recorder.hasError) {
                    ((MainActivity)context).setCameraError(recorder.errorMessage);
                    recorder.clearError();
                }
                switch (state) {
                    case STATUS_RECORDING:
                    case STATUS_TRYSTOP:
                        if (recorder != null) {
                            recorder.stop();
                        }
                        state = STATUS_STOPPED;
                        break;
                    case STATUS_STOPPED:
                        break;
                    default:
                        throw new RuntimeException("unknown status " + state);
                }
            } else {
                switch (state) {
                    case STATUS_RECORDING:
                        break;
                    case STATUS_TRYSTOP:
                        // The surface was recreated while encoding, so the running encoder is
                        // handed this thread's new EGL context.
                        recorder.sendEglContext(EGL14.eglGetCurrentContext());
                        state = STATUS_RECORDING;
                        break;
                    case STATUS_STOPPED:
                        // Starts with the current config and this thread's EGL context; settings
                        // changed later apply only to the next start.
                        recorder.startEncoding(new TextureMovieEncoder.RecordConfig(outputPath, recordWidth, recordHeight, bitRate, frameRate, rotation, quality, duration, flipped, lastFilterMode, EGL14.eglGetCurrentContext(), extraFlags));
                        state = STATUS_RECORDING;
                        break;
                    default:
                        throw new RuntimeException("unknown status " + state);
                }
            }
        }

        // Frames are skipped until the texture exists, setSurfaceSize has given a positive size
        // and resume has been called; onSurfaceChanged does not set this size.
        if (surfaceTexture == null)
            return;

        if (surfaceWidth <= 0 || surfaceHeight <= 0)
            return;

        if (!resumed)
            return;

        if (lastFilterMode != filterMode) {
            applyFilterMode();
        }

        // Latch the latest frame.  If there isn't anything new, we'll just re-use whatever
        // was there before.

        if (needsUpdate) {
            filter.getProgram().setTextureSize(surfaceWidth, surfaceHeight);
            needsUpdate = false;
        }

        try {
            // A failed latch skips the frame before frameLock is taken, so no permit is held.
            surfaceTexture.updateTexImage();
        } catch (Exception e) {
            return;
        }
        try {
            // Blocks the GL thread until a permit is free; if interrupted, the frame is dropped
            // without drawing.
            frameLock.acquire();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        surfaceTexture.getTransformMatrix(transformMatrix);

        // The matrix just read is replaced by identity, so the result depends only on rotation and
        // flipped; a rotation other than 0, 90, 180 or 270 leaves identity.
        Matrix.setIdentityM(transformMatrix, 0);

        if (rotation == 270)
            orient270(transformMatrix);
        else if (rotation == 90)
            orient90(transformMatrix);
        else if (rotation == 0)
            orient000(transformMatrix);
        else if (rotation == 180)
            orient180(transformMatrix);

        // Without flipped, each point is mirrored first, then rotated: with rotation 90, (0, 0)
        // becomes (0, 1), then (0, 0).
        if (!flipped)
            flipVertical(transformMatrix);

        // With the display off, the view is cleared to opaque black, but the frame is still
        // latched and still sent to the encoder.
        if (displayOn) {
            filter.drawFrame(textureId, transformMatrix);
        } else {
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        frameLock.release();
        // Frames go to the encoder only after drawing and releasing frameLock.
        if (recorder != null && recording) {
            // Set the video encoder's texture name.
            recorder.sendTextureIndex(this.textureId);

            if (displayOn)
                recorder.sendSurfaceFrame(surfaceTexture);
            else {
                // Timestamps come from wall-clock gaps: frames at 1000 ms and 1033 ms add 33 ms,
                // that is 33000000 ns. The first such frame only records its time, and
                // elapsedNanos keeps growing across recordings, since only this sum changes it.
                long timestamp = System.currentTimeMillis();
                long delta = timestamp - lastFrameTime;
                if (lastFrameTime != 0) {
                    elapsedNanos += delta * 1000000L;
                    recorder.sendFrameTime(elapsedNanos);
                }
                lastFrameTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Clock for frames sent while the display is off: elapsedNanos in nanoseconds, lastFrameTime
     * in milliseconds, with 0 meaning no earlier frame.
     */
    long elapsedNanos = 0, lastFrameTime = 0;

    /**
     * Called when the surface size changes.
     */
    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        // Viewport covers the whole surface; the projection maps pixel coordinates with the origin
        // at bottom left.
        GLES20.glViewport(0, 0, width, height);
        Matrix.orthoM(projectionMatrix, 0, 0, width, 0, height, -1, 1);
    }

    /**
     * Called when the surface is created or recreated.
     */
    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        // recorder is dereferenced here, so it must be set. If it is already running, state
        // becomes TRYSTOP so the next frame hands it the new EGL context.
        recording = recorder.isRunning();

        if (recording)
            state = STATUS_TRYSTOP;
        else
            state = STATUS_STOPPED;

        ShaderProgram defaultShader = new ShaderProgram(ShaderProgram.ShaderType.TEXTURE_EXT);
        filter = new EffectFilter(defaultShader);

        // The SurfaceTexture is bound to this texture name, which is also the one sent to the
        // encoder each frame.
        textureId = filter.createTexture();
        GLES20.glDisable(GL10.GL_DEPTH_TEST);
        surfaceTexture = new SurfaceTexture(textureId);
        // Posted as message what 0 with the SurfaceTexture as obj; the receiver runs on the
        // handler's thread.
        handler.sendMessage(handler.obtainMessage(0, surfaceTexture));
        // The new drawer starts with the mode 0 shader. Resetting lastFilterMode to 0 makes the
        // next frame apply the requested mode again.
        int mode = filterMode;
        lastFilterMode = 0;
        setFilterMode(mode);
    }

    void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    /**
     * Size, bit rate, frame rate, quality and duration take effect at the next encoder start;
     * rotation and flip change the preview transform from the next frame.
     */
    void setConfig(int screenWidth, int screenHeight, int bitRate, int frameRate, int deviceRotation, int quality, int duration, boolean flip) {
        recordWidth = screenWidth;
        recordHeight = screenHeight;
        this.bitRate = bitRate;
        this.frameRate = frameRate;
        rotation = deviceRotation;
        this.quality = quality;
        flipped = flip;
        this.duration = duration;
    }
}
