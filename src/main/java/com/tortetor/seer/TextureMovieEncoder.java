/*
 * Records GL-drawn frames and PCM audio into a video file through MediaEncoderCore, with all EGL
 * and encoder work done on one dedicated looper thread. Callers on other threads post messages to
 * EncoderHandler, which dispatches them in order to private methods that own the EGL core, the
 * window surface on the encoder's input surface, and the renderers. startEncoding starts the
 * thread, waits until its handler exists and then posts the start config. Timing frames arrive
 * through sendFrameTime or sendSurfaceFrame, pixel buffers through onFrame, and audio through
 * writeAudioFrame. frameBusy keeps at most one video frame queued. stop posts a stop and then a
 * quit; the stop drains and releases the encoder and tells the UI the file is saved.
 */
package com.tortetor.seer;

import render.EglCore;
import render.EffectFilter;
import app.render.NoiseOverlay;
import render.Shape;
import render.ShaderProgram;
import render.ShapeDrawer;
import app.render.VignetteRenderer;
import app.render.WarpedBitmap;
import render.WindowSurface;
import app.render.GlConstants;

import settings.LayoutSettings;

import androidx.core.content.ContextCompat;

import encoder.MediaEncoderCore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tortetor.utils.TorteTor;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import static android.opengl.GLES20.*;

/**
 * run() is the body of the encoder thread. onFrame and onAnimationUpdate are FrameListener
 * callbacks that arrive on the view's thread and are forwarded as messages.
 */
public class TextureMovieEncoder implements Runnable, SeerVisualView.FrameListener {
    /**
     * Immutable bundle posted as the obj of the start message. handleStart unpacks it into
     * startRecording, passing quality as that method's videoSrc argument.
     */
    public static class RecordConfig {
        final String outputPath;
        final int width;
        final int height;
        final int bitRate;
        final int quality;
        final int orientation;
        final int rotation;
        final EGLContext eglContext;
        final int effectType;
        final int frameRate;
        final int duration;
        final boolean mirrored;
        /**
         * The argument order is not the field order: rotation comes before quality, and eglContext
         * is second to last. Callers must follow this signature, not the field list.
         */
        RecordConfig(String outputPath, int width, int height, int bitRate, int rotation, int quality, int orientation, int frameRate, boolean mirrored, int effectType, EGLContext eglContext, int duration) {
            this.outputPath = outputPath; this.width = width; this.height = height; this.bitRate = bitRate; this.eglContext = eglContext; this.effectType = effectType; this.rotation = rotation; this.quality = quality; this.mirrored = mirrored; this.orientation = orientation; this.frameRate = frameRate; this.duration = duration;
        }
    }
    /**
     * Zero means "not started yet". The first accepted video frame sets videoStartNs, and the
     * first accepted audio sample after that sets audioStartNs. resetState and releaseResources
     * put both back to zero. startRecording overwrites rotation, forcing it to 0 when effects are
     * off.
     */
    public long videoStartNs = 0, audioStartNs = 0; public int rotation = 90;
    /**
     * handler is volatile because run() writes it on the encoder thread while many methods read it
     * without the lock. lock guards ready and running and is the monitor startEncoding waits on.
     * setFilter writes the filter fields and applyEffect reads them.
     */
    private volatile EncoderHandler handler; private final Object lock = new Object(); private boolean ready, running; private Context context; ShaderProgram.ShaderType filterType; float[] filterMatrix; float filterParam;
    private boolean effectsEnabled;
    private boolean configured;
    private boolean mirrored;
    private boolean overlayEnabled;
    private int orientation;
    /**
     * A semaphore passed in is shared; otherwise a one-permit semaphore is made, and drawFrame
     * holds it while drawing. The layout values are defaults for a 720x1280 frame, for example
     * contentWidth 660 and aspect 660/90 ≈ 7.33, and updateLayout recomputes all of them.
     */
    TextureMovieEncoder(Semaphore semaphore) { overlayEnabled = true; orientation = 0; filterChanged = false; mirrored = false; effectsEnabled = true; viewWidth = 0; viewHeight = 0; zoom = 0; configured = false; overlayBitmap = null; lastFrameTime = 0; videoWriter = null; windowSurface = null; stopRequested = new AtomicBoolean(false); texMatrix = new float[16]; lastEncodedTime = 0; textureSent = false; effectType = 0; pendingEffectType = 0; previewMatrix = new float[16]; identityMatrix = new float[16]; landscape = true; overlay = null; frameRenderer = null; watermark = null; marginTop = 15; marginSide = 30; baseSize = 90; contentWidth = 720 - 30 * 2; aspect = contentWidth / 90; cornerRadius = 10; blurRadius = 3; aspectRatio = 0.5625f; overlayWidth = 288; overlayHeight = 288 * 0.13055556f; referenceWidth = 1280; referenceHeight = 720; bitmapWidth = 0; bitmapHeight = 0; upright = true; videoWidth = 0; videoHeight = 0; backgroundColor = new GlConstants(0, 0, 0, 255); layout = LayoutSettings.VideoLayout.DEFAULT; overlayX = 0; overlayY = 0; bannerWidth = 0; bannerHeight = 0; overlayMatrix = new float[16]; watermarkMatrix = new float[16]; viewMatrix = new float[16]; frameHeight = 0; hasError = false; errorMessage = ""; if (semaphore != null) { frameSemaphore = semaphore; } else { frameSemaphore = new Semaphore(1); } }
    /**
     * resetState zeros the timing so the next accepted frame starts at relative time 0. It leaves
     * lastFrameTime, configured and textureSent as they are. clearError clears only the flag, not
     * errorMessage.
     */
    boolean isRunning() { synchronized (lock) { return running; } } void resetState() { audioStartNs = 0; videoStartNs = 0; lastEncodedTime = 0; stopRequested.set(false); hasError = false; errorMessage = ""; } public void clearError() { hasError = false; } public void setContext(Context context) { this.context = context; }
    /**
     * One-shot: once the index has been posted, textureSent makes every later call return, even
     * with another index. If the thread is not ready yet, the call is dropped without setting
     * textureSent, so a later call can still post.
     */
    void sendTextureIndex(int textureIndex) { if (textureSent) return; synchronized (lock) { if (!ready) return; } handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_SEND_TEXTURE_INDEX, textureIndex, 0, null)); textureSent = true; }
    /**
     * Called on the caller's thread; a copy of the block is posted so that it is encoded on the
     * encoder thread, in order with stop and release. Audio is dropped until the first video
     * frame has set videoStartNs, and its timestamps are relative to the first accepted audio
     * sample.
     */
    void writeAudioFrame(byte[] data, long presentationTimeNs) {
        if (handler == null) return;
        if (videoWriter == null) return;
        if (!configured) return;
        if (stopRequested.get()) return;
        if (videoStartNs == 0) return;
        if (audioStartNs == 0) audioStartNs = presentationTimeNs;
        long relativePts = presentationTimeNs - audioStartNs;
        // Drops samples that are not ahead of the last one posted. The first sample has relative
        // time 0 and passes because lastEncodedTime is still 0; a next sample 20 ms later, at
        // 20_000_000, passes because 20_000_000 > 0.
        if (relativePts <= lastEncodedTime && lastEncodedTime != 0) return;
        // The timestamp is split into high and low ints like the video path. The data array is
        // cloned so the caller may reuse its buffer while the message waits in the queue.
        handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_WRITE_AUDIO, (int) (relativePts >> 32), (int) relativePts, data.clone()));
        lastEncodedTime = relativePts;
    }
    /**
     * Returns without posting the config if a thread is already running. The wait loop repeats
     * until run() sets ready and notifies, which also covers spurious wakeups; interrupts are
     * ignored. The start message is posted only after the lock is released.
     */
    void startEncoding(RecordConfig config) { synchronized (lock) { if (running) return; running = true; new Thread(this, "TextureMovieEncoder").start(); while (!ready) { try { lock.wait(); } catch (InterruptedException ignored) {} } } handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_START_RECORDING, config)); }
    /**
     * With no thread, the stop runs directly on the calling thread and that thread's looper is
     * quit; any exception, including a missing looper, is swallowed. Otherwise stopRequested is
     * set first so producers stop posting. Stop is queued before quit, so handleStop runs, after
     * any messages already queued, before the looper ends.
     */
    void stop() { if (handler == null) { try { handleStop(); Objects.requireNonNull(Looper.myLooper()).quit(); } catch (Exception ignored) {} return; } stopRequested.set(true); handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_STOP_RECORDING)); handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_QUIT)); }
    /**
     * Posting keeps the change in order with queued frames. Before the thread exists, the change
     * is applied at once.
     */
    void setDrawEnabled(boolean enabled) { if (handler == null) { applyDrawEnabled(enabled); return; } handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_SET_DRAW_ENABLED, enabled)); }
    void setMirrored(boolean mirrored) { if (handler == null) { applyMirrored(mirrored); return; } handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_SET_MIRRORED, mirrored)); }
    void setEffectsEnabled(boolean enabled) { if (handler == null) { applyEffectsEnabled(enabled); return; } handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_SET_EFFECTS_ENABLED, enabled)); }
    /**
     * The view size is stored even when the frame is then dropped, so the next posted buffer uses
     * the latest size. The FOV message goes first so setZoom takes effect before this buffer is
     * uploaded. The buffer is posted as is, not copied, so its contents are read later on the
     * encoder thread.
     */
    @Override public void onFrame(ByteBuffer buffer, float fov, int viewW, int viewH) { this.viewWidth = viewW; this.viewHeight = viewH; if (handler == null) return; synchronized (lock) { if (!ready) return; if (!running) return; } if (videoWriter == null) return; if (!configured) return; if (stopRequested.get()) return; handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_SEND_FOV, fov)); handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_SEND_FRAME_BUFFER, buffer)); }
    /**
     * Writes the fields straight from the caller's thread, with no message. The change takes
     * effect only when drawFrame sees that effectType differs from pendingEffectType and calls
     * applyEffect.
     */
    public void setFilter(ShaderProgram.ShaderType type, float[] kernel, float colorAdjust, int effectType) { filterMatrix = kernel; filterParam = colorAdjust; pendingEffectType = effectType; filterType = type; filterChanged = true; }
    /**
     * Before the thread exists, only the bitmap is kept, in overlayBitmap, so handleStart can
     * upload it; the offsets are discarded.
     */
    @Override public void onAnimationUpdate(Bitmap overlay, float animOffset, float timeOffset, boolean processed) { if (handler == null) { if (overlay != null) overlayBitmap = overlay; return; } handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_SET_WATERMARK_ANIM_OFFSET, animOffset)); handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_SET_WATERMARK_TIME_OFFSET, timeOffset)); if (overlay != null) handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_SET_OVERLAY, overlay)); }
    /**
     * Requires a running thread, since handler is used without a null check. initEgl then rebuilds
     * the EGL state on the encoder thread.
     */
    void sendEglContext(EGLContext eglContext) { handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_SET_EGL_CONTEXT, eglContext)); }
    private static class EncoderHandler extends Handler {
        /**
         * handleMessage dispatches on these codes, so each must stay distinct; a code with no case
         * throws.
         */
        private static final int MSG_START_RECORDING = 0, MSG_STOP_RECORDING = 1, MSG_FRAME_AVAILABLE = 2, MSG_SEND_TEXTURE_INDEX = 3, MSG_SET_EGL_CONTEXT = 4, MSG_QUIT = 5, MSG_WRITE_AUDIO = 6, MSG_SET_DRAW_ENABLED = 16, MSG_SET_MIRRORED = 23, MSG_SEND_FRAME_BUFFER = 24, MSG_SEND_FOV = 25, MSG_SET_WATERMARK_ANIM_OFFSET = 26, MSG_SET_WATERMARK_TIME_OFFSET = 27, MSG_SET_OVERLAY = 28, MSG_RESET_OVERLAY = 29, MSG_SET_EFFECT_TYPE = 9, MSG_SET_EFFECTS_ENABLED = 14;
        /**
         * The weak reference keeps queued messages from holding the encoder alive. If the encoder
         * has been collected, messages are ignored.
         */
        private final WeakReference<TextureMovieEncoder> owner;
        EncoderHandler(TextureMovieEncoder encoder, Looper looper) {
            super(looper);
            owner = new WeakReference<>(encoder);
        }
        @Override
        public void handleMessage(Message inputMessage) {
            int what = inputMessage.what;
            Object obj = inputMessage.obj;
            TextureMovieEncoder encoder = owner.get();
            if (encoder == null) {
                return;
            }
            switch (what) {
                case MSG_START_RECORDING:
                    encoder.handleStart((RecordConfig) obj);
                    break;
                case MSG_STOP_RECORDING:
                    encoder.handleStop();
                    break;
                case MSG_FRAME_AVAILABLE:
                    // 64-bit timestamp split into arg1 (high) and arg2 (low)
                    long timestamp = (((long) inputMessage.arg1) << 32) | (((long) inputMessage.arg2) & 0xffffffffL);
                    encoder.drawFrame((float[]) obj, timestamp);
                    break;
                case MSG_WRITE_AUDIO:
                    // The mask stops sign extension of the low half. Without it, arg2 = -1 (low
                    // bits 0xffffffff) would widen to all ones and wipe out the high half.
                    long audioTimestamp = (((long) inputMessage.arg1) << 32) | (((long) inputMessage.arg2) & 0xffffffffL);
                    encoder.writeAudio((byte[]) obj, audioTimestamp);
                    break;
                case MSG_SEND_TEXTURE_INDEX:
                    encoder.setTextureIndex(inputMessage.arg1);
                    break;
                case MSG_SET_EGL_CONTEXT:
                    encoder.initEgl((EGLContext) inputMessage.obj);
                    break;
                case MSG_QUIT:
                    // Ends Looper.loop() in run(), which then clears running, ready and handler.
                    // Messages posted after this are never handled.
                    Objects.requireNonNull(Looper.myLooper()).quit();
                    break;
                case MSG_RESET_OVERLAY:
                    encoder.resetWatermarkOffset();
                    break;
                case MSG_SET_OVERLAY:
                    encoder.setWatermarkBitmap((Bitmap) obj);
                    break;
                case MSG_SET_WATERMARK_ANIM_OFFSET:
                    encoder.setWatermarkAnimOffset((Float) obj);
                    break;
                case MSG_SET_WATERMARK_TIME_OFFSET:
                    encoder.setWatermarkTimeOffset((Float) obj);
                    break;
                case MSG_SEND_FOV:
                    encoder.setZoom((Float) obj);
                    break;
                case MSG_SEND_FRAME_BUFFER:
                    encoder.sendFrameBuffer((ByteBuffer) obj);
                    break;
                case MSG_SET_EFFECT_TYPE:
                    encoder.setPendingEffectType((Integer) obj);
                    break;
                case MSG_SET_DRAW_ENABLED:
                    encoder.applyDrawEnabled((Boolean) obj);
                    break;
                case MSG_SET_MIRRORED:
                    encoder.applyMirrored((Boolean) obj);
                    break;
                case MSG_SET_EFFECTS_ENABLED:
                    encoder.applyEffectsEnabled((Boolean) obj);
                    break;
                default:
                    throw new RuntimeException("Unhandled msg what=" + what);
            }
        }
    }
    /**
     * Set by the FOV message that onFrame queues just before each buffer.
     */
    public void setZoom(float zoom) { this.zoom = zoom; }
    public void sendFrameBuffer(ByteBuffer data) {
        // onFrame posts only when configured is true, and startRecording sets that after
        // setupRenderers has created frameRenderer.
        frameRenderer.uploadFrame(data, zoom, viewWidth, viewHeight);
    }
    boolean filterChanged = false;
    /**
     * Only pendingEffectType changes. drawFrame applies it on the next frame whose effectType
     * differs.
     */
    void setFilterMode(int type) {
        if (handler == null) { setPendingEffectType(type); return; }
        handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_SET_EFFECT_TYPE, type));
    }
    /**
     * Written by onFrame on the caller's thread and read by sendFrameBuffer on the encoder thread.
     */
    int viewWidth = 0, viewHeight = 0;
    float zoom = 0;
    /**
     * Does nothing until setupRenderers has created the watermark.
     */
    public void setWatermarkAnimOffset(float animOffset) { if (watermark == null) return; watermark.setAnimOffset(animOffset); }
    public void setWatermarkTimeOffset(float timeOffset) { if (watermark == null) return; watermark.setTimeOffset(timeOffset); }
    /**
     * Holds the last overlay bitmap so handleStart can upload one that arrived before recording
     * began.
     */
    Bitmap overlayBitmap = null;
    /**
     * True from when a frame message is posted until drawFrame finishes; every return path in
     * drawFrame clears it. Producers skip frames while it is set, so the queue never holds more
     * than one frame.
     */
    final AtomicBoolean frameBusy = new AtomicBoolean(false);
    /**
     * Raw timestamp of the last accepted frame, used for the 30 ms throttle. startRecording resets
     * it.
     */
    long lastFrameTime = 0;
    /**
     * Posts the current contents of texMatrix, which only sendSurfaceFrame updates, with a
     * timestamp the caller supplies.
     */
    void sendFrameTime(long timestampNs) {
        if (handler == null) return;
        synchronized (lock) { if (!ready) return; if (!running) return; }
        if (videoWriter == null) return;
        if (!configured) return;
        if (stopRequested.get()) return;
        // at most one frame every 30 ms
        if (timestampNs - lastFrameTime < 30_000_000L) return;
        // Skips this frame while the previous one is still queued or being drawn.
        if (frameBusy.get()) return;
        frameBusy.set(true);
        // Updated only for accepted frames, so dropped frames do not push the throttle window
        // forward.
        lastFrameTime = timestampNs;
        // The first accepted frame becomes time zero, and from then on writeAudioFrame stops
        // dropping audio.
        if (videoStartNs == 0) videoStartNs = timestampNs;
        long relativePts = timestampNs - videoStartNs;
        // The 64-bit relative timestamp is split into high and low ints. For example,
        // 5_000_000_000 ns becomes arg1 = 1 and arg2 = 705_032_704. Cloned because drawFrame
        // rotates its matrix in place.
        handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_FRAME_AVAILABLE, (int) (relativePts >> 32), (int) relativePts, texMatrix.clone()));
    }
    void sendSurfaceFrame(SurfaceTexture st) {
        if (handler == null) return;
        synchronized (lock) { if (!ready) return; if (!running) return; }
        if (videoWriter == null) return;
        if (!configured) return;
        if (stopRequested.get()) return;
        // Reads into the shared matrix; the clone posted below is what drawFrame rotates.
        st.getTransformMatrix(texMatrix);
        long ts = st.getTimestamp();
        // A zero timestamp is skipped, because zero is also the "unset" marker for videoStartNs.
        if (ts == 0) return;
        // At 60 fps, timestamps 0, 16.7, 33.3, 50 and 66.7 ms give accepted frames at 0, 33.3 and
        // 66.7 ms, so output is about 30 fps.
        if (ts - lastFrameTime < 30_000_000L) return;
        if (frameBusy.get()) return;
        frameBusy.set(true);
        lastFrameTime = ts;
        if (videoStartNs == 0) videoStartNs = ts;
        long relativePts = ts - videoStartNs;
        handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_FRAME_AVAILABLE, (int) (relativePts >> 32), (int) relativePts, texMatrix.clone()));
    }
    final Semaphore frameSemaphore;
    /**
     * Height given to startRecording. layoutOverlay uses it to turn top-down y into GL's bottom-up
     * y.
     */
    private int frameHeight;
    private WindowSurface windowSurface;
    final AtomicBoolean stopRequested;
    boolean hasError;
    String errorMessage;
    /**
     * Null means not recording. Producer methods check it from other threads without the lock.
     */
    private MediaEncoderCore videoWriter;
    private final Shape shape = new Shape(Shape.ShapeType.RECTANGLE);
    /**
     * Pixel-space orthographic projection over the encoder's width and height, origin at the
     * bottom left, used to draw the logo.
     */
    private final float[] projectionMatrix = new float[16];
    /**
     * External texture name drawn by the effect. It arrives once through sendTextureIndex.
     */
    private int textureIndex;
    private ShaderProgram textureProgram;
    NoiseOverlay overlay;
    VignetteRenderer frameRenderer;
    /**
     * GL texture name of the logo bitmap, created by loadWatermark.
     */
    private int overlayTexture;
    private EffectFilter effect;
    private ShapeDrawer drawer;
    private EglCore eglCore;
    final float[] texMatrix;
    long lastEncodedTime;
    boolean textureSent;
    /**
     * effectType is the effect in use; pendingEffectType is the one requested. drawFrame runs
     * applyEffect whenever they differ and effects are on.
     */
    int effectType;
    int pendingEffectType;
    float[] previewMatrix;
    final float[] identityMatrix;
    boolean landscape;
    WarpedBitmap watermark;
    /**
     * Layout metrics in video pixels, recomputed by updateLayout.
     */
    float marginTop, marginSide, baseSize, contentWidth, aspect, cornerRadius;
    int blurRadius;
    float aspectRatio, overlayWidth, overlayHeight;
    float referenceWidth, referenceHeight, bitmapWidth, bitmapHeight;
    boolean upright;
    float videoWidth, videoHeight;
    final GlConstants backgroundColor;
    LayoutSettings.VideoLayout layout;
    float overlayX, overlayY, bannerWidth, bannerHeight;
    final float[] overlayMatrix;
    final float[] watermarkMatrix;
    final float[] viewMatrix;
    /**
     * Tears down the surface, effect and EGL core, then rebuilds them on a new shared context over
     * the same encoder input surface. It needs startRecording to have succeeded, since all three
     * are used without null checks. The renderers are recreated because the effect was released.
     */
    private void initEgl(EGLContext sharedContext) {
        windowSurface.releaseEglSurface();
        effect.release(false);
        eglCore.release();
        eglCore = new EglCore(sharedContext, EglCore.FLAG_RECORDABLE);
        windowSurface.recreate(eglCore);
        windowSurface.makeCurrent();
        setupRenderers();
        glDisable(GL_DEPTH_TEST);
    }
    private void setupRenderers() {
        // For example, a 1280x720 encode with rotation 90 gives videoWidth 720 and videoHeight
        // 1280, so videoAspect is 0.5625.
        float videoAspect = videoWidth / videoHeight;
        previewMatrix = new float[16];
        // The landscape branch builds a 90° rotated projection. Otherwise a plain 0..1 projection
        // is scaled by height over width.
        if (landscape && effectsEnabled) {
            Matrix.orthoM(previewMatrix, 0, 1, -1, -videoAspect, videoAspect, -1, 1);
            Matrix.rotateM(previewMatrix, 0, 90, 0, 0, 1);
            Matrix.translateM(previewMatrix, 0, -videoAspect, -1, 0);
            Matrix.scaleM(previewMatrix, 0, 2, 2, 0);
        } else {
            Matrix.orthoM(previewMatrix, 0, 0, 1, 1, 0, -1, 1);
            Matrix.scaleM(previewMatrix, 0, videoHeight / videoWidth, 1, 0);
        }
        // Values outside 0–5 match no case and leave effect as it was.
        switch (effectType) {
            case 0:
                effect = new EffectFilter(new ShaderProgram(ShaderProgram.ShaderType.TEXTURE_EXT));
                break;
            case 1:
                effect = new EffectFilter(new ShaderProgram(ShaderProgram.ShaderType.TEXTURE_EXT_GREEN));
                break;
            case 2:
                effect = new EffectFilter(new ShaderProgram(ShaderProgram.ShaderType.TEXTURE_EXT_PURPLE));
                break;
            case 3:
                effect = new EffectFilter(new ShaderProgram(ShaderProgram.ShaderType.TEXTURE_EXT_DEPTH));
                break;
            case 4:
                effect = new EffectFilter(new ShaderProgram(ShaderProgram.ShaderType.TEXTURE_EXT_HEAT));
                break;
            case 5:
                effect = new EffectFilter(new ShaderProgram(ShaderProgram.ShaderType.TEXTURE_EXT_INVERT));
                break;
        }
        effect.setMirrored(mirrored);
        Matrix.setIdentityM(identityMatrix, 0);
        drawer = new ShapeDrawer(shape);
        textureProgram = new ShaderProgram(ShaderProgram.ShaderType.TEXTURE_2D);
        overlay = new NoiseOverlay();
        // Built at a fixed 1280x720, whatever the video size.
        frameRenderer = new VignetteRenderer(1280, 720);
        watermark = new WarpedBitmap(R.drawable.DEFAULT, GlConstants.DEFAULT_COLOR);
        loadWatermark();
        // On the first start configured is still false, so this call returns early. startRecording
        // calls updateLayout again after setting configured.
        updateLayout();
    }
    private void notifySaved() {
        // Must run on the UI thread, which handleStop arranges. If context is not a MainActivity,
        // or any step fails, the error is swallowed.
        try { ((MainActivity) context).showOverlayBanner(ContextCompat.getDrawable(context, R.drawable.icSaved), TorteTor.getTranslation(context, "Saved")); ((MainActivity) context).runPendingCallback(); ((MainActivity) context).onRecordingStopped(); } catch (Exception ignored) {}
    }
    /**
     * Needs a current GL context. It leaves the new texture bound and returns its name, with
     * linear filtering and repeat wrapping.
     */
    private static int uploadBitmapTexture(Bitmap bitmap) {
        int[] textures = new int[1]; glGenTextures(1, textures, 0);
        glBindTexture(GL_TEXTURE_2D, textures[0]);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_REPEAT);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_REPEAT);
        GLUtils.texImage2D(GL_TEXTURE_2D, 0, bitmap, 0);
        return textures[0];
    }
    /**
     * The order matters: the writer comes first because its input surface backs the window
     * surface, and the surface must be current before setupRenderers issues GL calls. A failure
     * sets hasError and errorMessage and returns before configured is set, so producers keep
     * dropping frames.
     */
    private void startRecording(EGLContext eglContext, int width, int height, int bitRate, int rotation, int videoSrc, int orientation, String outputPath, int effectType) {
        hasError = false;
        // A null context returns quietly, without setting hasError.
        if (eglContext == null) return;
        frameHeight = height;
        // With effects off the rotation is forced to 0, so the recording is laid out upright.
        if (!effectsEnabled) rotation = 0;
        this.rotation = rotation; this.orientation = orientation;
        try { videoWriter = new MediaEncoderCore(width, height, bitRate, rotation, videoSrc, outputPath); } catch (IOException e) { e.printStackTrace(); hasError = true; errorMessage = "There was an issue while trying to create a new video file."; return; }
        eglCore = new EglCore(eglContext, EglCore.FLAG_RECORDABLE);
        if (eglCore.initFailed) { hasError = true; errorMessage = eglCore.errorMessage; return; }
        windowSurface = new WindowSurface(eglCore, videoWriter.getInputSurface(), true);
        windowSurface.makeCurrent();
        this.effectType = effectType;
        // For example, width 1280, height 720 and rotation 90 give videoWidth 720, videoHeight
        // 1280 and landscape true.
        upright = rotation == 0;
        if (upright) {
            videoWidth = width;
            videoHeight = height;
        } else {
            videoWidth = height; videoHeight = width;
        }
        landscape = !upright;
        // The layout setting is read only for rotated recordings with effects on. valueOf throws
        // if the stored name is not an enum constant.
        if (!upright && effectsEnabled) layout = LayoutSettings.VideoLayout.valueOf(TorteTor.getStringSetting("videoLayout", "DEFAULT")); else layout = LayoutSettings.VideoLayout.DEFAULT;
        // Uses the encoder's own width and height, not the swapped video size.
        Matrix.orthoM(projectionMatrix, 0, 0, width, 0, height, -1, 1);
        setupRenderers();
        lastFrameTime = 0;
        // Set after setup so that producers, which check this flag, post nothing until the
        // renderers exist.
        configured = true;
        updateLayout();
    }
    private void handleStart(RecordConfig config) {
        startRecording(config.eglContext, config.width, config.height, config.bitRate, config.rotation, config.quality, config.orientation, config.outputPath, config.effectType);
        // Re-uploads a bitmap that arrived before the thread existed, now that the watermark
        // renderer exists.
        if (overlayBitmap != null) setWatermarkBitmap(overlayBitmap);
    }
    /**
     * Drains with end of stream for video and audio before releasing, and then notifies the UI.
     */
    private void handleStop() {
        if (videoWriter != null) {
            videoWriter.drainVideo(true);
            videoWriter.drainAudio(true);
        }
        releaseResources();
        try { ((MainActivity) context).runOnUiThread(this::notifySaved); } catch (Exception ignored) {}
    }
    /**
     * The effect is released before the EGL core. Timing is reset so a later recording starts at
     * zero.
     */
    private void releaseResources() {
        if (videoWriter != null) { videoWriter.release(); videoWriter = null; }
        if (windowSurface != null) { windowSurface.release(); windowSurface = null; }
        if (effect != null) { effect.release(false); effect = null; }
        if (eglCore != null) { eglCore.release(); eglCore = null; }
        videoStartNs = 0;
        audioStartNs = 0;
    }
    /**
     * applyEffect runs before the semaphore is taken. The received matrix is the clone, so
     * rotating it in place does not touch texMatrix.
     */
    private void drawFrame(float[] texMatrix, long timestampNs) {
        if (effect == null) { frameBusy.set(false); return; }
        if (videoWriter == null) { frameBusy.set(false); return; }
        if (effectType != pendingEffectType && effectsEnabled) { applyEffect(); }
        try { frameSemaphore.acquire(); } catch (Exception e) { e.printStackTrace(); frameBusy.set(false); return; }
        // For example, landscape with orientation 0 and rotation 90 gives (0 - 90 + 360) % 360 =
        // 270. Upright with orientation 0 gives 360 - 0 = 360, which applyRotation reduces to 0.
        if (effectsEnabled) { if (landscape) { applyRotation(texMatrix, (orientation - rotation + 360) % 360); } else { applyRotation(texMatrix, 360 - (orientation - rotation + 360) % 360); } }
        glDisable(GL_DEPTH_TEST); glEnable(GL_BLEND); glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        glClearColor(0, 0, 0, 1); glClear(GL_COLOR_BUFFER_BIT); glClear(GL_DEPTH_BUFFER_BIT); glClear(GL_STENCIL_BUFFER_BIT);
        // Draw order, back to front: effect frame, noise, vignette, watermark, then the logo on
        // top.
        if (effectsEnabled) effect.drawFrame(textureIndex, texMatrix);
        if (effectsEnabled) overlay.draw(1, 0.05f, GlConstants.DEFAULT_COLOR);
        frameRenderer.drawWithMatrices(overlayMatrix, identityMatrix, viewMatrix, null);
        watermark.draw(watermarkMatrix, identityMatrix, viewMatrix);
        if (overlayEnabled) drawer.draw(textureProgram, projectionMatrix);
        // The semaphore is released before the encoder work. drainVideo(false) collects encoded
        // output before this frame is submitted. The presentation time, relative ns, must be set
        // before the swap.
        frameSemaphore.release(); frameBusy.set(false); videoWriter.drainVideo(false); windowSurface.setPresentationTime(timestampNs); windowSurface.swapBuffers();
    }
    /**
     * Normalizes the angle. Angles that are not a multiple of 90 match no case and leave the
     * matrix unchanged.
     */
    private void applyRotation(float[] effectMatrix, int rotation) { switch ((rotation + 360) % 360) { case 90: rotate90(effectMatrix); break; case 180: rotate180(effectMatrix); break; case 270: rotate270(effectMatrix); break; case 0: rotate0(effectMatrix); break; } }
    private void rotate0(float[] effectMatrix) { Matrix.rotateM(effectMatrix, 0, 0, 0, 0, 1); Matrix.translateM(effectMatrix, 0, 0, 0, 0); }
    /**
     * The translation is applied first and then the rotation, keeping coordinates in 0..1: (u, v)
     * becomes (u-1, v-1) and then (1-u, 1-v).
     */
    private void rotate180(float[] effectMatrix) { Matrix.rotateM(effectMatrix, 0, 180, 0, 0, 1); Matrix.translateM(effectMatrix, 0, -1, -1, 0); }
    /**
     * (u, v) becomes (u-1, v) and then, by 270°, (v, 1-u).
     */
    private void rotate270(float[] effectMatrix) { Matrix.rotateM(effectMatrix, 0, 270, 0, 0, 1); Matrix.translateM(effectMatrix, 0, -1, 0, 0); }
    /**
     * (u, v) becomes (u, v-1) and then, by 90°, (1-v, u).
     */
    private void rotate90(float[] effectMatrix) { Matrix.rotateM(effectMatrix, 0, 90, 0, 0, 1); Matrix.translateM(effectMatrix, 0, 0, -1, 0); }
    private void setTextureIndex(int textureIndex) { this.textureIndex = textureIndex; }
    /**
     * Drains pending audio output first, then converts ns to the µs that MediaCodec uses:
     * 20_000_000 ns becomes 20_000 µs.
     */
    private void writeAudio(byte[] data, long relativePtsNs) { if (videoWriter != null) { videoWriter.drainAudio(false); videoWriter.encodeAudio(data, relativePtsNs / 1000); } }
    /**
     * x and y give the top-left corner in top-down pixels, and the drawer is positioned by its
     * center. Upright, with frameHeight 1280, y 30 and h 37.6, the center y is 1280 - 30 - 18.8 =
     * 1231.2. Rotated, the axes are swapped and the drawer is turned 90°. A textureId of 0 or less
     * keeps the drawer's current texture.
     */
    private void layoutOverlay(ShapeDrawer drawer, int textureId, boolean upright, float x, float y, float w, float h) {
        if (textureId > 0) drawer.setTexture(textureId);
        drawer.setScale(w, h);
        if (upright) {
            drawer.setPosition(x + w / 2, (frameHeight - y) - h / 2); return;
        }
        drawer.setRotation(90); drawer.setPosition(y + h / 2, x + w / 2);
    }
    /**
     * Needs setContext first and a current GL context. inScaled false keeps the file's pixel size,
     * which sets the logo's aspect for updateLayout. The bitmap is recycled once uploaded.
     */
    private void loadWatermark() {
        this.upright = rotation == 0;
        this.landscape = !upright;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        Bitmap original = BitmapFactory.decodeResource(context.getResources(), R.drawable.watermarkLogo, options);
        bitmapWidth = original.getWidth(); bitmapHeight = original.getHeight();
        overlayTexture = uploadBitmapTexture(original);
        original.recycle();
    }
    private void updateLayout() {
        if (!configured) return;
        if (handler == null) return;
        backgroundColor.set(0, 0, 0, 1);
        // Resets to the base values for a 720x1280 frame, with the logo height taken from the
        // bitmap's aspect, so repeated calls do not compound the scaling below.
        marginTop = 15; marginSide = 30; baseSize = 90; contentWidth = 720 - 30 * 2; aspect = contentWidth / 90; cornerRadius = 10; aspectRatio = 0.5625f; overlayWidth = 288; overlayHeight = bitmapHeight / bitmapWidth * 288; referenceWidth = 1280; referenceHeight = 720;
        // For TIKTOK, baseSize = 420 / 7.33 ≈ 57.3 and marginSide = 30 / 660 × 420 ≈ 19.1.
        if (layout == LayoutSettings.VideoLayout.TIKTOK) { contentWidth = 420; baseSize = contentWidth / aspect; marginSide = 30f / (720f - 30f * 2f) * 420f; marginTop = 0.16666667f * baseSize; cornerRadius = 0.11111111f * baseSize; overlayWidth = 288 * 0.6f; overlayHeight = overlayHeight * 0.6f; } else if (layout == LayoutSettings.VideoLayout.INSTA_REELS) { contentWidth = 550; baseSize = contentWidth / aspect; marginSide = 30f / (720f - 30f * 2f) * 550f; marginTop = 0.16666667f * baseSize; cornerRadius = 0.11111111f * baseSize; overlayWidth = 288 * 0.6f; overlayHeight = overlayHeight * 0.6f; }
        if (videoWidth != 720 || videoHeight != 1280) {
            // Landscape sizes scale by 0.5625 / 720 × videoHeight, for example 0.5625 for
            // 1280x720. Portrait sizes scale by videoHeight / 1280, for example 0.75 for 540x960.
            if (videoWidth > videoHeight) { marginSide = marginSide * 0.5625f / 720 * videoHeight; marginTop = marginTop * 0.5625f / 720 * videoHeight; baseSize = baseSize * 0.5625f / 720 * videoHeight; contentWidth = baseSize * aspect; cornerRadius = cornerRadius * 0.5625f / 720 * videoHeight; overlayWidth = overlayWidth * 0.5625f / 720 * videoHeight; overlayHeight = overlayHeight * 0.5625f / 720 * videoHeight; } else { marginSide = marginSide / 1280 * videoHeight; marginTop = marginTop / 1280 * videoHeight; baseSize = baseSize / 1280 * videoHeight; contentWidth = baseSize * aspect; cornerRadius = cornerRadius / 1280 * videoHeight; overlayWidth = overlayWidth / 1280 * videoHeight; overlayHeight = overlayHeight / 1280 * videoHeight; }
        }
        // With baseSize 90 this gives 4; it never goes below 1.
        blurRadius = Math.max(1, (int)(baseSize * 0.044444446f));
        float finalOverlayX = marginSide, finalOverlayY = marginSide;
        if (layout == LayoutSettings.VideoLayout.TIKTOK) { finalOverlayX = videoWidth / 2 - overlayWidth / 2; finalOverlayY = videoHeight * 0.1125f; } else if (layout == LayoutSettings.VideoLayout.INSTA_REELS) { finalOverlayX = videoWidth / 2 - overlayWidth / 2; finalOverlayY = videoHeight * 0.13203125f; }
        layoutOverlay(drawer, overlayTexture, upright, finalOverlayX, finalOverlayY, overlayWidth, overlayHeight);
        // Default layout at 720x1280: bannerX 30, bannerY 1250, banner 660 x 371.25, so overlayY =
        // 878.75.
        float bannerX = marginSide, bannerY = videoHeight - bannerX;
        if (layout == LayoutSettings.VideoLayout.TIKTOK) { bannerX = videoWidth * 0.11111111f + (videoWidth * 0.6666667f / 2 - contentWidth / 2); bannerY = videoHeight - videoHeight * 0.3328125f; } else if (layout == LayoutSettings.VideoLayout.INSTA_REELS) { bannerX = videoWidth / 2 - contentWidth / 2; bannerY = videoHeight - videoHeight * 0.21875f; }
        bannerWidth = contentWidth; bannerHeight = bannerWidth * 0.5625f; overlayX = bannerX; overlayY = bannerY - bannerHeight;
        if (landscape && effectsEnabled) {
            Matrix.setIdentityM(viewMatrix, 0);
            Matrix.setIdentityM(overlayMatrix, 0);
            Matrix.rotateM(overlayMatrix, 0, 90, 0, 0, 1);
            // Maps the banner center to clip space: x = -1 + 2(30 + 330)/720 = 0, y = 1 - 2(878.75
            // + 185.625)/1280 ≈ -0.663.
            Matrix.translateM(overlayMatrix, 0, -1 + overlayX / videoWidth * 2 + bannerWidth / videoWidth / 2 * 2, 1 - overlayY / videoHeight * 2 - bannerHeight / videoHeight / 2 * 2, 0);
            // Only the overlay matrix flips y; the watermark matrix does not.
            Matrix.scaleM(overlayMatrix, 0, 1, -1, 1);
            Matrix.scaleM(overlayMatrix, 0, bannerWidth / videoWidth, bannerHeight / videoHeight, 1);
            Matrix.setIdentityM(watermarkMatrix, 0);
            Matrix.rotateM(watermarkMatrix, 0, 90, 0, 0, 1);
            Matrix.translateM(watermarkMatrix, 0, -1 + overlayX / videoWidth * 2 + bannerWidth / videoWidth / 2 * 2, 1 - overlayY / videoHeight * 2 - bannerHeight / videoHeight / 2 * 2, 0);
            Matrix.scaleM(watermarkMatrix, 0, bannerWidth / videoWidth, bannerHeight / videoHeight, 1);
        } else if (upright && effectsEnabled) {
            Matrix.setIdentityM(viewMatrix, 0);
            Matrix.setIdentityM(overlayMatrix, 0);
            Matrix.translateM(overlayMatrix, 0, -1 + overlayX / videoWidth * 2 + bannerWidth / videoWidth / 2 * 2, 1 - overlayY / videoHeight * 2 - bannerHeight / videoHeight / 2 * 2, 0);
            Matrix.scaleM(overlayMatrix, 0, 1, -1, 1);
            Matrix.scaleM(overlayMatrix, 0, bannerWidth / videoWidth, bannerHeight / videoHeight, 1);
            Matrix.setIdentityM(watermarkMatrix, 0);
            Matrix.translateM(watermarkMatrix, 0, -1 + overlayX / videoWidth * 2 + bannerWidth / videoWidth / 2 * 2, 1 - overlayY / videoHeight * 2 - bannerHeight / videoHeight / 2 * 2, 0);
            Matrix.scaleM(watermarkMatrix, 0, bannerWidth / videoWidth, bannerHeight / videoHeight, 1);
        } else {
            Matrix.setIdentityM(viewMatrix, 0);
            Matrix.setIdentityM(overlayMatrix, 0);
            Matrix.scaleM(overlayMatrix, 0, 1, -1, 1);
            Matrix.setIdentityM(watermarkMatrix, 0);
        }
        // These matrices go to the renderers here. drawFrame also passes overlayMatrix to
        // frameRenderer directly.
        overlay.setMatrices(overlayMatrix, viewMatrix);
        frameRenderer.setMatrices(overlayMatrix, viewMatrix);
    }
    public void resetWatermarkOffset() {
        if (watermark == null) return;
        watermark.setAnimOffset(0); watermark.setTimeOffset(0);
    }
    /**
     * The handler is published and ready signalled under the lock, and notify wakes startEncoding.
     * Once the loop ends, the state is cleared so a later startEncoding can start a new thread.
     */
    @Override public void run() { Looper.prepare(); synchronized (lock) { handler = new EncoderHandler(this, Looper.myLooper()); ready = true; lock.notify(); } Looper.loop(); synchronized (lock) { running = false; ready = false; handler = null; } }
    void applyEffect() {
        if (effect == null) return;
        if (filterChanged) {
            filterChanged = false;
        }
        // The program is swapped only when a type was set and differs from the current one.
        if (filterType != effect.getProgram().getShaderType() && filterType != null) {
            effect.changeProgram(new ShaderProgram(filterType));
            effect.setMirrored(mirrored);
        }
        effect.setMirrored(mirrored);
        // Kernel and parameter go to whichever program is current after any swap.
        if (filterMatrix != null) effect.getProgram().setFilterParams(filterMatrix, filterParam);
        // Making the two equal stops drawFrame from calling this again on the next frame.
        effectType = pendingEffectType;
    }
    void applyDrawEnabled(boolean enabled) {overlayEnabled = enabled;}
    void applyMirrored(boolean mirrored) {
        this.mirrored = mirrored;
        if (effect != null) effect.setMirrored(mirrored);
    }
    /**
     * The projection and layout matrices built from this flag are not rebuilt here. They change on
     * the next setupRenderers or updateLayout.
     */
    void applyEffectsEnabled(boolean enabled) {effectsEnabled = enabled;}
    /**
     * overlayBitmap is stored only after a successful upload path; before the watermark exists,
     * the call does nothing.
     */
    public void setWatermarkBitmap(Bitmap overlay) {
        if (watermark == null) return;
        watermark.uploadBitmap(overlay);
        overlayBitmap = overlay;
    }
    void setPendingEffectType(int type) { pendingEffectType = type; }
}
