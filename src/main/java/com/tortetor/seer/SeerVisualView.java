/*
 * Turns sensor readings into word indexes, fetches a media file for each word, and shows it in an
 * OpenGL view over a noise layer. handleSensorEvent derives an index from the reading's digits,
 * requestWordVideo downloads the file or fails, and startFileProcessing hands the file to a worker
 * thread. That thread either decodes an .mp4 through MediaCodec into an offscreen OutputSurface or
 * loads a .png and steps a timed animation. The busy flag keeps one word in flight at a time, and
 * stopped, set by stop and cleared by start, refuses new work. The worker threads and onDrawFrame
 * share frame state under glSemaphore, and frames and animation steps are reported to the
 * FrameListener delegate.
 */
package com.tortetor.seer;

import crypto.CryptoHelper;

import app.render.GlBaseView;
import app.render.GlConstants;
import app.render.MatrixUtils;
import app.render.NoiseOverlay;
import app.render.WarpedBitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;

import com.tortetor.utils.BitmapUtils;
import com.tortetor.utils.TorteTor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONObject;

public final class SeerVisualView extends GlBaseView {
    public static final SeerVisualView.Companion Companion = new SeerVisualView.Companion();
    /**
     * Alpha change per decoded frame, reset to 0.031 by every decodeFrames call; it is static, so
     * all views share one value.
     */
    private static float frameStep;
    private boolean tutorialMode;
    /**
     * The word and wordIndex pair names the current request; wordIndex -1 means none, and an index
     * of 0 or more wins over the word when the cache file is named.
     */
    private String word;
    private int wordIndex;
    /**
     * Count of indexes in wordsIndex; handleSensorEvent takes floor(log10) of it as the digit
     * count of an index, so 1000 gives three digits, 0 to 999.
     */
    private int totalWordsInDictionary;
    /**
     * RGBA pixels of the loaded PNG; while non-null, onDrawFrame draws imageRectangle.
     * updateAnimation nulls it when the 45 s animation ends.
     */
    private ByteBuffer imageTexture;
    /**
     * Requests counted since startFileProcessing last reset it; requestWordVideo refuses further
     * requests once it reaches 15.
     */
    private int numAttempts;
    private Bitmap image;
    /**
     * Set by loadImageFile so the next onDrawFrame uploads image to imageRectangle once, on the GL
     * thread.
     */
    private boolean imageNeedsUpdating;
    private NoiseOverlay renderer;
    private boolean videoOn;
    /**
     * EGL context of the view's GL thread, captured in onSurfaceCreated; each OutputSurface shares
     * it so the frame texture filled on the decode thread can be drawn by onDrawFrame. While it is
     * null, startFileProcessing only clears busy.
     */
    private EGLContext sharedContext;
    /**
     * Supplied through setGlSemaphore; decodeFrames and onDrawFrame each hold one permit around
     * their GL work, so a frame is not captured and drawn at the same time. While it is null
     * nothing is drawn and decoding returns at the first rendered frame.
     */
    private Semaphore glSemaphore;
    private final float[] viewMatrix;
    private MediaExtractor extractor;
    private MediaCodec decoder;
    private SeerVisualView.OutputSurface outputSurface;
    /**
     * True from the start of a request until its file has played, failed or been rejected;
     * handleSensorEvent and requestWordVideo refuse new work while it is set.
     */
    private boolean busy;
    /**
     * Starts true; stop sets it and start clears it.
     */
    private boolean stopped;
    private boolean showingImage;
    private boolean showingVideo;
    private WarpedBitmap imageRectangle;
    /**
     * Animation state for PNG files, advanced by updateAnimation: progress rises from 0 to 1, then
     * loops between 0.9 and 1, then falls in the fade.
     */
    private float animProgress;
    private boolean animReversing;
    private int animKeypoint;
    private long animBeginTime;
    private long animProgressLastUpdated;
    /**
     * Start of the current rise, or of the latest turn of the 0.9 to 1 loop; the fade also
     * measures from it.
     */
    private long animKeypointBeginTime;
    private long totalAnimTime;
    /**
     * A shuffled permutation of 0 to totalWordsInDictionary - 1; handleSensorEvent maps a derived
     * index through it before requesting.
     */
    private final ArrayList<Integer> wordsIndex;
    /**
     * Width of the accepted bands at both ends of the 0 to 9999 sample range; start sets it to the
     * preference plus one, 11 by default.
     */
    private int sensitivity;
    private int saveWidth;
    private int saveHeight;
    /**
     * Pause of 0 to 240 s after an accepted reading, drawn anew at each one; lastSensorTime marks
     * its start.
     */
    private int randomDelaySeconds;
    private long lastSensorTime;
    private FrameListener delegate;
    private final float[] mProjectionMatrix;

    /**
     * Runs on the worker thread with outputSurface's EGL context current. Each rendered output
     * frame raises alpha by frameStep, is drawn into the pbuffer, captured into outputSurface's
     * frame list, uploaded as the 2D texture and sent to the delegate, all while holding
     * glSemaphore. After end of stream the newest frame is saved as a JPEG unless in tutorial
     * mode, the kept frames play back and forth for 300 steps of 100 ms while fading out, and busy
     * is cleared.
     */
    private final void decodeFrames(MediaExtractor extractor, File file, int trackIndex, MediaCodec decoder, SeerVisualView.OutputSurface outputSurface, Semaphore glSemaphore) throws IOException {
        boolean outputDone = false;
        long last = 0L;
        boolean inputDone = false;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Alpha starts at 0 so the first frames fade in.
        outputSurface.getTextureRenderer().setAlpha(0.0F);
        // Full alpha after ceil(1 / 0.031) = 33 rendered frames: 32 steps give 0.992 and the 33rd
        // is clamped to 1.
        frameStep = 0.031F;

        while (!outputDone) {
            // Step the decoder at most once every 100 ms
            if (System.currentTimeMillis() - last <= 100L) {
                continue;
            }
            // last is also used by the playback loop below, so its first step waits 100 ms after
            // the final decode step.
            last = System.currentTimeMillis();
            if (!inputDone) {
                // MediaCodec timeouts are in microseconds, so each dequeue waits at most 10 ms.
                long TIMEOUT_USEC = 10000L;
                int inputBufIndex;
                try {
                    inputBufIndex = decoder.dequeueInputBuffer(TIMEOUT_USEC);
                } catch (IllegalStateException e) {
                    // A codec in the wrong state skips this tick, the output side included, and is
                    // polled again on the next one.
                    continue;
                }
                // A negative index means no input buffer came free within the timeout; output is
                // still drained below.
                if (inputBufIndex >= 0) {
                    ByteBuffer inputBuf = decoder.getInputBuffer(inputBufIndex);
                    int chunkSize = extractor.readSampleData(inputBuf, 0);
                    // A negative size means the extractor has no more samples. The empty buffer
                    // queued below carries BUFFER_FLAG_END_OF_STREAM so the decoder drains its output.
                    if (chunkSize < 0) {
                        // End of stream
                        decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        // From here on only output is drained until the end-of-stream flag comes
                        // back.
                        inputDone = true;
                    } else {
                        // The sample's time becomes the presentation time of the queued buffer.
                        decoder.queueInputBuffer(inputBufIndex, 0, chunkSize, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                }
            }

            long TIMEOUT_USEC = 10000L;
            int decoderStatus;
            try {
                decoderStatus = decoder.dequeueOutputBuffer(info, TIMEOUT_USEC);
            } catch (IllegalStateException e) {
                continue;
            }
            // There is no output yet, so poll again.
            if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                continue;
            }

            // Changed output buffers need no action when output goes to a Surface.
            if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                continue;
            }

            // The new format is not read, because frames arrive through the Surface.
            if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                continue;
            }

            if (decoderStatus < 0) {
                // Ends decoding; decodeVideo's finally block releases codec, extractor and
                // surface, and runFileProcessing catches the exception and clears busy.
                throw new RuntimeException("unexpected result from decoder.dequeueOutputBuffer: " + decoderStatus);
            }

            // The buffer flagged as end of stream can still carry a frame, so it is rendered below
            // before the loop exits.
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                outputDone = true;
            }

            boolean doRender;
            if (info.size != 0) {
                doRender = true;
            } else {
                doRender = false;
            }

            // With doRender true the frame goes to outputSurface's Surface, whose SurfaceTexture
            // then calls onFrameAvailable; an empty buffer is dropped.
            decoder.releaseOutputBuffer(decoderStatus, doRender);
            if (doRender) {
                try {
                    // Blocks until onFrameAvailable fires, then latches the frame into the
                    // external texture.
                    outputSurface.awaitNewImage();
                    outputSurface.getTextureRenderer().incrementAlpha(frameStep);
                    if (glSemaphore == null) {
                        // This return and the one on interrupt skip the saved image and the
                        // fade-out, and leave busy set.
                        return;
                    }

                    glSemaphore.acquire();
                    try {
                        // Draws the external texture into the cleared pbuffer; captureFrame reads
                        // it back, and loadTexture copies the newest kept frame into the 2D
                        // texture that onDrawFrame shows.
                        outputSurface.drawImage(outputSurface.getSurfaceTexture(), false, true);
                        outputSurface.captureFrame();
                        outputSurface.loadTexture(outputSurface.getFrames().size() - 1);
                        FrameListener listener = this.delegate;
                        if (listener != null) {
                            // The listener gets the kept buffer itself, not a copy, with the alpha
                            // already raised for this frame.
                            ByteBuffer frame = (ByteBuffer) outputSurface.getFrames().get(outputSurface.getFrames().size() - 1);
                            listener.onFrame(frame, outputSurface.getTextureRenderer().getAlpha(), outputSurface.getWidth(), outputSurface.getHeight());
                        }
                    } finally {
                        // Given back even when the frame fails, or onDrawFrame would wait forever.
                        glSemaphore.release();
                    }
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    // A frame that fails to render is skipped
                }
            }
        }

        if (!this.tutorialMode) {
            // nextInt(1000001) gives 0 to 1000000, so saves of the same file rarely share a name.
            int randomSuffix = (new Random()).nextInt(1000001);
            String fileNameWithoutExtension = file.getName().replace(".mp4", "");
            File imageFile = new File(TorteTor.getPicturesDir(TorteTor.getInstance()), "seerimage_" + fileNameWithoutExtension + "_" + randomSuffix + ".jpg");
            // duplicate shares the pixels but has its own position, so saveFrame's rewind leaves
            // the kept buffer's position alone.
            ByteBuffer b = ((ByteBuffer) outputSurface.getFrames().get(outputSurface.getFrames().size() - 1)).duplicate();
            outputSurface.saveFrame(b, imageFile.toString());
            SeerGalleryFragment.trimmer.trim(this.getContext());
        }

        // Playback starts at the newest frame; at most frameLimit frames, 10 by default, are kept.
        int frameIndex = outputSurface.getFrames().size() - 1;
        int FRAMES_TO_FADEOUT = 300;
        // The fade takes ceil(1 / frameStep) steps at the end: with 0.031 that is 33, so fading
        // starts at step 300 - 33 = 267, about 26.7 s in, and alpha reaches 0 by the last step.
        int START_FADE_AT_FRAME = FRAMES_TO_FADEOUT - (int) Math.ceil(1.0D / frameStep);

        boolean forward;
        // Only when a full fade needs more than 300 steps; the step then becomes 1/300, so fading
        // from step 0 takes alpha from 1 to 0 over exactly 300 steps.
        if (START_FADE_AT_FRAME < 0) {
            frameStep = 1.0F / FRAMES_TO_FADEOUT;
            forward = true;
            START_FADE_AT_FRAME = 0;
        } else {
            forward = true;
        }

        // Play the captured frames back and forth while fading out
        for (int i = 0; i < FRAMES_TO_FADEOUT; ++i) {
            while (true) {
                // Each step waits until more than 100 ms have passed since the last, so the 300
                // steps take at least 30 s.
                if (System.currentTimeMillis() - last > 100L) {
                    last = System.currentTimeMillis();
                    if (i >= START_FADE_AT_FRAME) {
                        outputSurface.getTextureRenderer().decrementAlpha(frameStep);
                    }

                    // Uploads the frame at frameIndex into the 2D texture for onDrawFrame.
                    outputSurface.loadTexture(frameIndex);
                    FrameListener listener = this.delegate;
                    if (listener != null) {
                        ByteBuffer frame = (ByteBuffer) outputSurface.getFrames().get(frameIndex);
                        listener.onFrame(frame, outputSurface.getTextureRenderer().getAlpha(), outputSurface.getWidth(), outputSurface.getHeight());
                    }

                    // forward walks toward older frames (lower index). The turns below bounce
                    // without showing an end frame twice, e.g. with 10 frames: 9, 8, …, 0, 1, …,
                    // 9, 8, …; a single frame stays at 0.
                    if (forward) {
                        --frameIndex;
                    } else {
                        ++frameIndex;
                    }

                    if (frameIndex < 0) {
                        frameIndex = 1;
                        forward = false;
                    }

                    if (frameIndex >= outputSurface.getFrames().size()) {
                        frameIndex = Math.max(outputSurface.getFrames().size() - 2, 0);
                        forward = true;
                    }
                    break;
                }
            }
        }

        // busy is cleared here, before decodeVideo's finally releases the surface; until then
        // onDrawFrame keeps drawing the last uploaded frame.
        this.busy = false;
    }

    /**
     * Opens the cached video for the current word and builds the decoder on a fresh OutputSurface
     * that shares sharedContext. The opened file is named from the word hash; sourceFile only names
     * the saved image. The finally block always releases surface, codec and extractor and nulls
     * them, which is how onDrawFrame stops drawing the video.
     */
    private final void decodeVideo(EGLContext sharedContext, File sourceFile) throws IOException {
        try {
            File file;
            // An index of 0 or more takes precedence over word. With neither, nothing is decoded.
            if (this.wordIndex >= 0) {
                // The cache file is the hash of the index's decimal string, the same name
                // requestWordVideo checks before fetching.
                file = new File(TorteTor.getInstance().getCacheDir(), CryptoHelper.Companion.hash("" + this.wordIndex) + ".mp4");
            } else if (this.word != null) {
                file = new File(TorteTor.getInstance().getCacheDir(), CryptoHelper.Companion.hash("" + this.word) + ".mp4");
            } else {
                return;
            }

            if (!file.canRead()) {
                throw new FileNotFoundException("Unable to read " + file);
            }
            this.extractor = new MediaExtractor();
            this.extractor.setDataSource(file.toString());
            int trackIndex = this.findVideoTrack(this.extractor);
            if (trackIndex < 0) {
                throw new RuntimeException("No video track found in " + file);
            }
            this.extractor.selectTrack(trackIndex);
            MediaFormat format = this.extractor.getTrackFormat(trackIndex);
            // The constructor makes the new pbuffer context current on this worker thread, so the
            // GL calls in decodeFrames act on it; it throws IllegalArgumentException unless the
            // save size is positive.
            this.outputSurface = new SeerVisualView.OutputSurface(this.saveWidth, this.saveHeight, sharedContext);
            String mime = format.getString("mime");
            this.decoder = MediaCodec.createDecoderByType(mime);
            // Output goes to the Surface rather than to byte buffers, so frames reach GL as
            // textures.
            this.decoder.configure(format, this.outputSurface.getSurface(), null, 0);
            this.decoder.start();
            // sourceFile is used only to name the saved JPEG.
            this.decodeFrames(this.extractor, sourceFile, trackIndex, this.decoder, this.outputSurface, this.glSemaphore);
        } finally {
            // Fields are read here because an exception may come before some were created; each
            // null check skips what was never made, and each ignored failure lets the later
            // releases still run.
            SeerVisualView.OutputSurface surface = this.outputSurface;
            if (surface != null) {
                try {
                    surface.release();
                } catch (Exception e) {
                    // Ignore cleanup failures
                }

                this.outputSurface = null;
            }

            MediaCodec codec = this.decoder;
            if (codec != null) {
                try {
                    // The codec is stopped before it is released.
                    codec.stop();
                    this.decoder.release();
                } catch (Exception e) {
                    // Ignore cleanup failures
                }

                this.decoder = null;
            }

            MediaExtractor mediaExtractor = this.extractor;
            if (mediaExtractor != null) {
                try {
                    mediaExtractor.release();
                } catch (Exception e) {
                    // Ignore cleanup failures
                }

                this.extractor = null;
            }
        }
    }

    /**
     * Returns the first track whose MIME type starts with video/, or -1 when there is none, which
     * decodeVideo turns into an exception.
     */
    private final int findVideoTrack(MediaExtractor extractor) {
        int numTracks = extractor.getTrackCount();

        for (int i = 0; i < numTracks; ++i) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString("mime");
            if (mime.startsWith("video/")) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Starts the download of the media for a word, named by index when it is 0 or more and by text
     * otherwise, unless stopped or busy; a stopped view only forgets its word. Attempts 1 to 15 go
     * out; the 16th call finds numAttempts at 15, reports onFailure(404) and resets the count and
     * the word. The result arrives through a RetryCallback, which on code 409 calls this method
     * again after 10 s.
     */
    public final void requestWordVideo(final int wordIndex, String word, final TorteTor.FileCallback callback) {
        if (this.stopped) {
            this.word = null;
            this.wordIndex = -1;
        } else if (!this.busy) {
            if (word != null || wordIndex >= 0) {
                if (this.numAttempts == 15) {
                    callback.onFailure(404);
                    this.busy = false;
                    this.numAttempts = 0;
                    this.word = null;
                    this.wordIndex = -1;
                } else {
                    ++this.numAttempts;
                    this.busy = true;
                    this.word = word;
                    this.wordIndex = wordIndex;

                    try {
                        JSONObject data = new JSONObject();
                        if (wordIndex >= 0) {
                            // The hash of the decimal index string names both the request and the
                            // cache file; a word request also sends the word itself.
                            data.put("wordhash", CryptoHelper.Companion.hash("" + wordIndex));
                        } else {
                            data.put("wordhash", CryptoHelper.Companion.hash("" + word));
                            data.put("words", word);
                        }
                        String filename = data.getString("wordhash");

                        File file = new File(TorteTor.getInstance().getCacheDir(), filename + ".mp4");
                        // Only a file missing from the cache is fetched, and the check looks for
                        // the .mp4 name; the remote seerImagen flag picks between the media
                        // endpoint with a .png name and the plain endpoint with a .mp4 name.
                        if (!file.exists()) {
                            String pathname = TorteTor.getRemoteBoolean("seerImagen", false) ? "/seer/request/media" : "/seer/request";
                            // The RetryCallback's onLoaded reaches the caller's callback; busy
                            // stays set until processing of the file ends.
                            TorteTor.fetchFile(pathname, "POST", data, filename + (TorteTor.getRemoteBoolean("seerImagen", false) ? ".png" : ".mp4"), new RetryCallback(callback, this));
                        } else {
                            this.busy = false;
                            callback.onFailure(0);
                        }
                    } catch (Exception e) {
                        // Any failure while building the request or starting the fetch clears busy
                        // and reports code 0.
                        this.busy = false;
                        e.printStackTrace();
                        callback.onFailure(0);
                    }
                }
            }
        }
    }

    /**
     * Only new requests, file processing, sensor events and drawing check the flag; a decode or
     * animation already running continues.
     */
    public final void stop() {
        this.stopped = true;
    }

    /**
     * Processes a downloaded file on a new thread and resets numAttempts. While stopped, with a
     * null file, or before onSurfaceCreated has set sharedContext, it only clears busy.
     */
    public final void startFileProcessing(final File file) {
        if (this.stopped) {
            this.busy = false;
        } else if (file == null) {
            this.busy = false;
        } else {
            this.numAttempts = 0;
            final SeerVisualView view = this;
            if (this.sharedContext == null) {
                this.busy = false;
            } else {
                (new Thread((new Runnable() {
                    @Override
                    public final void run() {
                        SeerVisualView.runFileProcessing(file, view);
                    }
                }))).start();
            }
        }
    }

    /**
     * Dispatches on the extension: .mp4 is decoded as video and .png is shown as an animated
     * image. Any other extension only clears busy.
     */
    private static final void runFileProcessing(File file, SeerVisualView view) {
        String fileName = file.getName();
        if (fileName.endsWith(".mp4")) {
            try {
                view.decodeVideo(view.sharedContext, file);
            } catch (IOException | RuntimeException e) {
                view.busy = false;
                e.printStackTrace();
            }
        } else {
            fileName = file.getName();
            if (fileName.endsWith(".png")) {
                // Cleared so that, if the new file fails to decode, the previous image is neither
                // drawn nor saved again.
                view.imageTexture = null;
                view.loadImageFile(file);
                view.saveImageToGallery(file);
                view.animProgress = 0.0F;
                view.animReversing = false;
                view.animKeypoint = 0;
                // One timestamp restarts every clock, so the animation begins at keypoint 0 with
                // zero progress.
                long now = System.currentTimeMillis();
                view.animProgressLastUpdated = now;
                view.animKeypointBeginTime = now;
                view.animBeginTime = now;
                view.totalAnimTime = 0L;
                // Only this first update carries the bitmap; updateAnimation passes null while
                // running and when finished.
                view.delegate.onAnimationUpdate(view.image, view.animProgress, (float) view.totalAnimTime / (float) TextureRenderer.Companion.getTimeout(), false);

                // Each updateAnimation call schedules the next on a new thread, so this starts a
                // chain of steps that lasts the 45 s animation.
                view.updateAnimation();
            } else {
                view.busy = false;
            }
        }
    }

    /**
     * Reads the preference on each start, so a change takes effect at the next start; the default
     * 10 gives 11.
     */
    public final void start() {
        this.sensitivity = TorteTor.getIntPref("dictionarySensitivity", 10) + 1;
        this.stopped = false;
    }

    /**
     * Writes image as a quality-100 JPEG named seerimage_<name without .png>_<0 to 1000000>.jpg in
     * the pictures directory, then calls the gallery trimmer. Without both a loaded image and
     * texture it logs and returns; an IOException is rethrown unchecked through sneakyThrow.
     */
    public final void saveImageToGallery(final File file) {
        try {
            if (this.imageTexture == null || this.image == null) {
                Log.e("SeerVisualView", "No image texture. Can't dave image to gallery");
                return;
            }

            int randomSuffix = (new Random()).nextInt(1000001);
            String fileNameWithoutExtension = file.getName().replace(".png", "");
            File imageFile = new File(TorteTor.getPicturesDir(TorteTor.getInstance()), "seerimage_" + fileNameWithoutExtension + "_" + randomSuffix + ".jpg");
            ByteBuffer b = this.imageTexture.duplicate();
            if (this.image != null) {
                try (BufferedOutputStream stream = new BufferedOutputStream(Files.newOutputStream(Paths.get(imageFile.toString())))) {
                    this.image.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                }
            } else if (this.imageTexture != null) {
                try (BufferedOutputStream stream = new BufferedOutputStream(Files.newOutputStream(Paths.get(imageFile.toString())))) {
                    Bitmap b2 = Bitmap.createBitmap(this.image.getWidth(), this.image.getHeight(), Bitmap.Config.ARGB_8888);
                    ((Buffer) b).rewind();
                    b2.copyPixelsFromBuffer(b);
                    Bitmap flipped = BitmapUtils.Companion.flipHorizontal(b2);
                    if (flipped != null) {
                        flipped.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        flipped.recycle();
                    }

                    this.image = flipped;
                }
            }

            SeerGalleryFragment.trimmer.trim(this.getContext());
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Fills wordsIndex with 0 to n - 1 and shuffles it, n being the remote SeerWords value, 1000
     * by default and also when it is 0. Each constructor calls it once.
     */
    public final void initWordsIndex() {
        this.totalWordsInDictionary = TorteTor.getRemoteInt("SeerWords", 1000);
        if (this.totalWordsInDictionary == 0) {
            this.totalWordsInDictionary = 1000;
        }

        for (int i = 0; i < this.totalWordsInDictionary; ++i) {
            this.wordsIndex.add(i);
        }

        Collections.shuffle(this.wordsIndex);
    }

    /**
     * Computes one animation step from the time since animBeginTime as a fraction of the 45000 ms
     * timeout: keypoint 0 rises, keypoint 1 from fraction 0.3 loops between 0.9 and 1, keypoint 2
     * from 0.9 fades, and at 1.0 the animation ends. Every step reports progress to the delegate
     * and starts a thread that calls this again 33 ms later, about 30 steps a second.
     */
    public final void updateAnimation() {
        long timeNow = System.currentTimeMillis();
        // Elapsed time since the first step, also read by onDrawFrame for the rectangle's time
        // fraction.
        this.totalAnimTime = timeNow - this.animBeginTime;
        float decayRate1 = 0.1F;
        float riseFraction = 0.3F;
        if ((float) this.totalAnimTime / (float) TextureRenderer.Companion.getTimeout() >= 1.0F) {
            Log.e("updateAnimation", "keypoint 3 - Finished animating");
            this.showingImage = false;
            // Nulling the texture stops onDrawFrame drawing the image, and clearing busy lets the
            // next sensor event through.
            this.imageTexture = null;
            this.busy = false;
            FrameListener listener = this.delegate;
            if (listener != null) {
                listener.onAnimationUpdate(null, 0.0F, 0.0F, true);
            }

        } else {
            float timePercentage = (float) this.totalAnimTime / (float) TextureRenderer.Companion.getTimeout();
            // Keypoint 2 is tested first and keypoint 1 never overrides it, so the phases only
            // move forward.
            if (timePercentage >= 0.9F) {
                if (this.animKeypoint != 2) {
                    Log.e("updateAnimation", "keypoint 2 - begin fade out");
                    this.animKeypoint = 2;
                }
            } else if (timePercentage > 0.3F && this.animKeypoint != 1 && this.animKeypoint != 2) {
                Log.e("updateAnimation", "keypoint 1 - begin looping video");
                this.animKeypoint = 1;
                // animKeypointBeginTime still marks the rise's start, so the first looping step
                // gives 1 - 13.5 × 0.1 = -0.35, which is clamped to 0.9 and restarts the clock
                // upward.
                this.animReversing = true;
            }

            if (this.animKeypoint == 0) {
                // Rise over 30% of the timeout, 13500 ms: after 6750 ms progress is 0.5, and it
                // reaches 1 as keypoint 1 takes over.
                this.animProgress = (float) (timeNow - this.animKeypointBeginTime) / ((float) TextureRenderer.Companion.getTimeout() * riseFraction);
            } else if (this.animKeypoint == 1) {
                // Oscillate the progress between 0.9 and 1.0
                float elapsedSeconds = (float) (timeNow - this.animKeypointBeginTime) / 1000.0F;
                if (this.animReversing) {
                    // At 0.1 per second each half of the loop lasts 1 s.
                    this.animProgress = 1.0F - elapsedSeconds * decayRate1;
                    if (this.animProgress <= 0.9F) {
                        this.animKeypointBeginTime = timeNow;
                        this.animProgress = 0.9F;
                        this.animReversing = false;
                    }
                } else {
                    this.animProgress = elapsedSeconds * decayRate1 + 0.9F;
                    if (this.animProgress >= 1.0F) {
                        this.animKeypointBeginTime = timeNow;
                        this.animProgress = 1.0F;
                        this.animReversing = true;
                    }
                }
            } else if (this.animKeypoint == 2) {
                // Falls by 0.2 per second measured from the last loop turn: a turn at 40 s gives
                // 0.9 at 40.5 s, when the fade starts, and 0 at 45 s.
                this.animProgress = 1.0F - (float) (timeNow - this.animKeypointBeginTime) / 5000.0F;
            }

            FrameListener listener = this.delegate;
            if (listener != null) {
                listener.onAnimationUpdate(null, this.animProgress, (float) this.totalAnimTime / (float) TextureRenderer.Companion.getTimeout(), false);
            }

            final SeerVisualView view = this;
            (new Thread((new Runnable() {
                @Override
                public final void run() {
                    SeerVisualView.scheduleAnimationTick(view);
                }
            }))).start();
        }
    }

    /**
     * Runs on its own short-lived thread: waits 33 ms, then computes the next step, which starts
     * the next thread. An interrupt is rethrown unchecked and ends the chain.
     */
    private static final void scheduleAnimationTick(SeerVisualView view) {
        try {
            Thread.sleep(33L);
        } catch (InterruptedException e) {
            throw sneakyThrow(e);
        }

        view.updateAnimation();
    }

    /**
     * Decodes at the file's own pixel size (inScaled off) as ARGB_8888 and copies the pixels into
     * a buffer. If decoding fails, image becomes null while imageTexture and the update flag stay
     * as they were.
     */
    public final void loadImageFile(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        this.image = bitmap;
        if (bitmap != null) {
            // A heap buffer of getByteCount bytes, width × height × 4 for ARGB_8888.
            ByteBuffer texture = ByteBuffer.allocate(bitmap.getByteCount());
            this.image.copyPixelsToBuffer(texture);
            this.imageTexture = texture;
            this.imageNeedsUpdating = true;
        }
    }

    /**
     * Turns one sensor reading into a word request, answering false on rejection. Readings are
     * refused while stopped, busy, or within randomDelaySeconds of the last accepted one. A
     * 20-digit string is built from the reading's fractional digits; digits 1 to 4 give a sample,
     * accepted only when it is 1 to sensitivity or at least 10000 - sensitivity, and the next
     * digits give the index. A sample of 0, or a value whose plain form has no decimal point
     * (1.0E10 prints as 10000000000), returns without calling callback.
     */
    public final void handleSensorEvent(final SensorEvent event, final ResultCallback callback) {
        if (this.stopped) {
            callback.onResult(false);
        } else if (this.busy) {
            callback.onResult(false);
        } else if (System.currentTimeMillis() - this.lastSensorTime < this.randomDelaySeconds * 1000L) {
            // The delay is compared in milliseconds: with 120 s, a reading 90 s after the last
            // accepted one is refused.
            callback.onResult(false);
        } else {
            double sensorVal;
            // The calibrated and uncalibrated magnetic field sensors use the magnitude.
            // Other sensors use the sum of squares without the root.
            if (event.sensor.getType() != Sensor.TYPE_MAGNETIC_FIELD && event.sensor.getType() != Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED) {
                float val = 0.0F;

                // Sum of squares of the three axes, kept as a float.
                for (int i = 0; i < 3; ++i) {
                    val += event.values[i] * event.values[i];
                }

                sensorVal = val;
            } else {
                // Magnitude of the field vector: axes 3, 4 and 0 give 5.
                sensorVal = Math.sqrt(event.values[0] * event.values[0] + event.values[1] * event.values[1] + event.values[2] * event.values[2]);
            }

            // Build a 20 digit string from the fractional digits of the reading
            // Plain notation, so a tiny reading such as 9.765625E-4 gives 0.0009765625.
            String sensorStr = BigDecimal.valueOf(sensorVal).toPlainString();
            try {
                sensorStr = sensorStr.substring(sensorStr.indexOf("."));
                sensorStr = sensorStr.replace(".", "");

                while (sensorStr.length() < 20) {
                    // Doubling repeats the digits: the ten digits 0000923456 become
                    // 00009234560000923456, exactly 20.
                    sensorStr = (sensorStr + sensorStr).replace(".", "");
                }

                // Cut to exactly 20 digits; a longer fraction loses its tail.
                sensorStr = sensorStr.substring(0, 20);
                if (event.sensor.getType() != Sensor.TYPE_MAGNETIC_FIELD && event.sensor.getType() != Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED) {
                    // These sensors rotate the string left by three digits, so the sample comes
                    // from the original digits 4 to 7.
                    String tail = sensorStr.substring(3, 20);
                    String head = sensorStr.substring(0, 3);
                    sensorStr = tail + head;
                }
            } catch (IndexOutOfBoundsException e) {
                return;
            }

            // Worked example for a magnetic sensor with sensitivity 11: digits
            // 00009234560000923456 give sample 0009 = 9, which is accepted, and the index from
            // digits 5 to 7 is 234. A sample of 71 would be refused, lying between 11 and 9989.
            int sample = Integer.parseInt(sensorStr.substring(1, 5));
            if (sample > this.sensitivity && sample < 10000 - this.sensitivity) {
                callback.onResult(false);
            } else if (sample != 0) {
                // The index has floor(log10(n)) digits, n being totalWordsInDictionary: 1000 gives
                // 3 digits and indexes 0 to 999.
                int currentInt = Integer.parseInt(sensorStr.substring(5, (int) Math.log10(this.totalWordsInDictionary) + 5));
                if (currentInt < this.totalWordsInDictionary) {
                    this.lastSensorTime = System.currentTimeMillis();
                    // The raw index is stored first; requestWordVideo replaces it with the mapped
                    // index when the request goes out.
                    this.wordIndex = currentInt;
                    this.word = null;
                    currentInt = this.wordsIndex.get(currentInt);
                    // The next accepted reading must wait a new random 0 to 240 s.
                    this.randomDelaySeconds = (new Random()).nextInt(241);
                    if (event.sensor.getType() != Sensor.TYPE_MAGNETIC_FIELD && event.sensor.getType() != Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED) {
                        // Only non-magnetic sensors reshuffle the mapping, so for magnetic sensors
                        // the same digits keep naming the same index.
                        Collections.shuffle(this.wordsIndex);
                    }

                    // word was just set to null, so the request is by index; WordFileCallback
                    // reports the outcome and starts processing the file.
                    this.requestWordVideo(currentInt, this.word, new WordFileCallback(callback, this));
                }
            }
        }
    }

    /**
     * Starts stopped until start is called. The save size defaults to 768×432 until
     * onSurfaceChanged supplies the real size.
     */
    public SeerVisualView(Context context) {
        super(context);
        this.videoOn = true;
        this.viewMatrix = new float[16];
        this.stopped = true;
        this.sensitivity = 10;
        this.wordIndex = -1;
        // lastSensorTime starts at 0, so the first reading is not held back by this delay.
        this.randomDelaySeconds = new Random().nextInt(241);
        this.mProjectionMatrix = new float[16];
        this.animProgressLastUpdated = System.currentTimeMillis();
        this.animKeypointBeginTime = this.animProgressLastUpdated;
        this.animBeginTime = this.animProgressLastUpdated;
        this.totalAnimTime = System.currentTimeMillis();
        this.wordsIndex = new ArrayList<>();
        this.saveWidth = 768;
        this.saveHeight = 432;
        this.initWordsIndex();
    }

    /**
     * Same setup as the one-argument constructor, for inflation with layout attributes.
     */
    public SeerVisualView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.videoOn = true;
        this.viewMatrix = new float[16];
        this.stopped = true;
        this.sensitivity = 10;
        this.wordIndex = -1;
        this.randomDelaySeconds = new Random().nextInt(241);
        this.mProjectionMatrix = new float[16];
        this.animProgressLastUpdated = System.currentTimeMillis();
        this.animKeypointBeginTime = this.animProgressLastUpdated;
        this.animBeginTime = this.animProgressLastUpdated;
        this.totalAnimTime = System.currentTimeMillis();
        this.wordsIndex = new ArrayList<>();
        this.saveWidth = 768;
        this.saveHeight = 432;
        this.initWordsIndex();
    }

    public final ByteBuffer getImageTexture() {
        return this.imageTexture;
    }

    public final void setImageTexture(ByteBuffer imageTexture) {
        this.imageTexture = imageTexture;
    }

    public final int getNumAttempts() {
        return this.numAttempts;
    }

    public final void setNumAttempts(int numAttempts) {
        this.numAttempts = numAttempts;
    }

    public final Bitmap getImage() {
        return this.image;
    }

    public final void setImage(Bitmap image) {
        this.image = image;
    }

    public final boolean getImageNeedsUpdating() {
        return this.imageNeedsUpdating;
    }

    public final void setImageNeedsUpdating(boolean imageNeedsUpdating) {
        this.imageNeedsUpdating = imageNeedsUpdating;
    }

    public final boolean getVideoOn() {
        return this.videoOn;
    }

    public final void setVideoOn(boolean videoOn) {
        this.videoOn = videoOn;
    }

    public final EGLContext getSharedContext() {
        return this.sharedContext;
    }

    public final void setSharedContext(EGLContext sharedContext) {
        this.sharedContext = sharedContext;
    }

    public final Semaphore getGlSemaphore() {
        return this.glSemaphore;
    }

    public final void setGlSemaphore(Semaphore glSemaphore) {
        this.glSemaphore = glSemaphore;
    }

    public final MediaExtractor getExtractor() {
        return this.extractor;
    }

    public final void setExtractor(MediaExtractor extractor) {
        this.extractor = extractor;
    }

    public final MediaCodec getDecoder() {
        return this.decoder;
    }

    public final void setDecoder(MediaCodec decoder) {
        this.decoder = decoder;
    }

    public final SeerVisualView.OutputSurface getOutputSurface() {
        return this.outputSurface;
    }

    public final void setOutputSurface(SeerVisualView.OutputSurface outputSurface) {
        this.outputSurface = outputSurface;
    }

    /**
     * RetryCallback clears busy through this before a retry and when it passes a failure on.
     */
    public final void setBusy(boolean busy) {
        this.busy = busy;
    }

    public final void setShowingImage(boolean showingImage) {
        this.showingImage = showingImage;
    }

    public final void setShowingVideo(boolean showingVideo) {
        this.showingVideo = showingVideo;
    }

    public final WarpedBitmap getImageRectangle() {
        return this.imageRectangle;
    }

    public final void setImageRectangle(WarpedBitmap imageRectangle) {
        this.imageRectangle = imageRectangle;
    }

    public final float getAnimProgress() {
        return this.animProgress;
    }

    public final void setAnimProgress(float animProgress) {
        this.animProgress = animProgress;
    }

    public final boolean getAnimReversing() {
        return this.animReversing;
    }

    public final void setAnimReversing(boolean animReversing) {
        this.animReversing = animReversing;
    }

    public final long getAnimBeginTime() {
        return this.animBeginTime;
    }

    public final void setAnimBeginTime(long animBeginTime) {
        this.animBeginTime = animBeginTime;
    }

    public final long getAnimProgressLastUpdated() {
        return this.animProgressLastUpdated;
    }

    public final void setAnimProgressLastUpdated(long animProgressLastUpdated) {
        this.animProgressLastUpdated = animProgressLastUpdated;
    }

    public final long getAnimKeypointBeginTime() {
        return this.animKeypointBeginTime;
    }

    public final void setAnimKeypointBeginTime(long animKeypointBeginTime) {
        this.animKeypointBeginTime = animKeypointBeginTime;
    }

    public final long getTotalAnimTime() {
        return this.totalAnimTime;
    }

    public final void setTotalAnimTime(long totalAnimTime) {
        this.totalAnimTime = totalAnimTime;
    }

    public final int getAnimKeypoint() {
        return this.animKeypoint;
    }

    public final void setAnimKeypoint(int animKeypoint) {
        this.animKeypoint = animKeypoint;
    }

    public final int getTotalWordsInDictionary() {
        return this.totalWordsInDictionary;
    }

    public final void setTotalWordsInDictionary(int totalWordsInDictionary) {
        this.totalWordsInDictionary = totalWordsInDictionary;
    }

    /**
     * Returns the live list, so changes alter the index mapping used by handleSensorEvent.
     */
    public final ArrayList<Integer> getWordsIndex() {
        return this.wordsIndex;
    }

    public final boolean getTutorialMode() {
        return this.tutorialMode;
    }

    public final int getSaveWidth() {
        return this.saveWidth;
    }

    public final void setSaveWidth(int saveWidth) {
        this.saveWidth = saveWidth;
    }

    public final int getSaveHeight() {
        return this.saveHeight;
    }

    public final void setSaveHeight(int saveHeight) {
        this.saveHeight = saveHeight;
    }

    public final int getRandomDelaySeconds() {
        return this.randomDelaySeconds;
    }

    public final void setRandomDelaySeconds(int randomDelaySeconds) {
        this.randomDelaySeconds = randomDelaySeconds;
    }

    public final FrameListener getDelegate() {
        return this.delegate;
    }

    public final void setDelegate(FrameListener delegate) {
        this.delegate = delegate;
    }

    public final float[] getMProjectionMatrix() {
        return this.mProjectionMatrix;
    }

    /**
     * Runs on the GL thread each frame while not stopped and a semaphore is set, holding one
     * permit for the whole frame. Layers in order: the noise overlay, the newest decoded frame
     * from the OutputSurface's 2D texture while one exists, and the PNG rectangle while
     * imageTexture is set.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        super.onDrawFrame(gl);
        if (!this.stopped) {
            Semaphore semaphore = this.glSemaphore;
            if (semaphore != null) {
                try {
                    semaphore.acquire();
                } catch (InterruptedException e) {
                    return;
                }

                // The viewport is the save size, which onSurfaceChanged sets to the surface size;
                // before that it is 768×432.
                GLES20.glViewport(0, 0, this.saveWidth, this.saveHeight);
                GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                // The noise is dimmer, 0.1, while video is on, and 0.5 otherwise.
                this.renderer.brightness = this.videoOn ? 0.1F : 0.5F;
                this.renderer.draw(1.0F, 0.05F, GlConstants.NOISE_COLOR);
                SeerVisualView.OutputSurface surface = this.outputSurface;
                if (surface != null) {
                    // A null SurfaceTexture selects the 2D program with its alpha, drawing the
                    // texture filled by loadTexture.
                    surface.drawImage(null, true, false);
                }

                if (this.imageTexture != null) {
                    if (this.imageNeedsUpdating) {
                        WarpedBitmap rectangle = this.imageRectangle;
                        if (rectangle != null) {
                            // The bitmap is uploaded here because GL calls need this thread's
                            // context; clearing the flag keeps it to one upload per image.
                            rectangle.uploadBitmap(this.image);
                        }

                        this.imageNeedsUpdating = false;
                    }

                    WarpedBitmap rectangle = this.imageRectangle;
                    if (rectangle != null) {
                        float[] identity = MatrixUtils.identity;
                        // The rectangle gets identity matrices, the current progress and the
                        // elapsed fraction of the 45 s timeout.
                        rectangle.drawFrame(identity, identity, identity, this.animProgress, (float) this.totalAnimTime / (float) TextureRenderer.Companion.getTimeout());
                    }
                }

                this.glSemaphore.release();
            }
        }
    }

    /**
     * Records the new size as the save size, so later OutputSurfaces capture at it, and resets the
     * projection and the noise renderer's matrices.
     */
    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        super.onSurfaceChanged(gl10, width, height);
        GLES20.glViewport(0, 0, width, height);
        // Maps x from 0 to 1 left to right and y from 0 at the top to 1 at the bottom; the y scale
        // of 1.7777778 is 16 / 9.
        Matrix.orthoM(this.mProjectionMatrix, 0, 0.0F, 1.0F, 1.0F, 0.0F, -1.0F, 1.0F);
        Matrix.scaleM(this.mProjectionMatrix, 0, 1.0F, 1.7777778F, 1.0F);
        Matrix.setIdentityM(this.viewMatrix, 0);
        this.renderer.setMatrices(this.viewMatrix, this.viewMatrix);
        this.saveWidth = width;
        this.saveHeight = height;
    }

    /**
     * Captures the GL thread's current EGL context as sharedContext, which startFileProcessing
     * needs, and builds the noise renderer and image rectangle with that context current.
     */
    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig config) {
        super.onSurfaceCreated(gl10, config);
        this.sharedContext = EGL14.eglGetCurrentContext();
        this.renderer = new NoiseOverlay();
        this.imageRectangle = new WarpedBitmap(R.drawable.IMAGE_RECTANGLE, this.getContext());
        Matrix.setIdentityM(this.mProjectionMatrix, 0);
    }

    /**
     * Static accessors used by RetryCallback to repeat the current request.
     */
    public static final String getWord(SeerVisualView view) {
        return view.word;
    }

    public static final int getWordIndex(SeerVisualView view) {
        return view.wordIndex;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At call sites T is inferred as an unchecked type, so the cast is not checked and the
        // original exception propagates unchanged; the return type only lets callers write throw.
        throw (T) thrown;
    }

    /**
     * WordFileCallback answers true on a download and false on a failure; handleSensorEvent
     * answers false when it refuses a reading.
     */
    public interface ResultCallback {
        void onResult(boolean success);
    }

    /**
     * onFrame gets each video frame as it is shown, as RGBA bytes with its alpha and size;
     * onAnimationUpdate gets the bitmap on the first PNG step only, the progress, the elapsed
     * fraction of the timeout, and finished true at the end.
     */
    public interface FrameListener {
        void onFrame(ByteBuffer frame, float alpha, int width, int height);

        void onAnimationUpdate(Bitmap image, float progress, float timeFraction, boolean finished);
    }

    /**
     * Draws a full-viewport quad with one of two programs: an external-texture program for the
     * decoder's SurfaceTexture and a 2D program that adds a vignette and the alpha value.
     * createPrograms must run with a GL context current before drawFrame.
     */
    public static final class TextureRenderer {
        /**
         * Kept between 0 and 1 by the alpha setters; only the 2D program uses it.
         */
        private float alpha;
        private final FloatBuffer vertexBuffer;
        private final float[] quadVertices;
        private final float[] mvpMatrix;
        private final float[] stMatrix;
        private int oesProgram;
        private int program2d;
        private int oesTextureId;
        private int textureId;
        private int oesMvpHandle;
        private int mvpHandle;
        private int oesStHandle;
        private int stHandle;
        private int oesPositionHandle;
        private int positionHandle;
        private int oesTexCoordHandle;
        private int texCoordHandle;
        private int alphaHandle;
        public static final TextureRenderer.TextureRendererCompanion Companion;
        /**
         * 45000 ms, the length of the PNG animation.
         */
        private static final int timeoutMs;

        public final void createPrograms() {
            String vertexShader = "uniform mat4 uMVPMatrix;\nuniform mat4 uSTMatrix;\nattribute vec4 aPosition;\nattribute vec4 aTextureCoord;\nvarying vec2 vTextureCoord;\nvoid main() {\n    gl_Position = uMVPMatrix * aPosition;\n    vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n}\n";
            String fragmentShader = "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\nvarying vec2 vTextureCoord;\nuniform samplerExternalOES sTexture;\nvoid main() {\n   gl_FragColor = texture2D(sTexture, vTextureCoord);\n}\n";
            this.oesProgram = this.createProgram(vertexShader, fragmentShader);
            vertexShader = "uniform mat4 uMVPMatrix;\nuniform mat4 uSTMatrix;\nattribute vec4 aPosition;\nattribute vec4 aTextureCoord;\nvarying vec2 vTextureCoord;\nvoid main() {\n    gl_Position = uMVPMatrix * aPosition;\n    vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n}\n";
            // uv times (1 - uv.yx) multiplies out to x(1-x)·y(1-y); times 50 and raised to 0.7
            // this is about 2.22 at the center and 0 on the edges. Colour is forced opaque and
            // scaled by that factor, and the output alpha becomes alpha times the factor.
            fragmentShader = "precision mediump float;\nvarying vec2 vTextureCoord;\nuniform sampler2D sTexture;\nuniform float alpha;\nvoid main() {\n    gl_FragColor = texture2D(sTexture, vTextureCoord);\n   vec2 uv = vTextureCoord;\n   uv *= 1.0 - uv.yx;\n   float vig = uv.x*uv.y * 50.0;\n   vig = pow(vig, 0.70); \n   gl_FragColor = vec4(gl_FragColor.r, gl_FragColor.g, gl_FragColor.b, 1.0);\n   gl_FragColor = gl_FragColor*vig;\n   gl_FragColor.a = alpha * gl_FragColor.a;\n}\n";
            this.program2d = this.createProgram(vertexShader, fragmentShader);
            // A failed program is 0, and either failure aborts with an exception.
            if (this.oesProgram != 0 && this.program2d != 0) {
                this.initLocations();
            } else {
                throw new RuntimeException("failed creating program");
            }
        }

        /**
         * Returns 0 if either shader fails to compile or if linking fails.
         */
        private final int createProgram(String vertexSource, String fragmentSource) {
            int vs = this.loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
            if (vs == 0) {
                return 0;
            } else {
                int fs = this.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
                if (fs == 0) {
                    return 0;
                } else {
                    int program = GLES20.glCreateProgram();
                    GLES20.glAttachShader(program, vs);
                    this.checkGlError("glAttachShader");
                    GLES20.glAttachShader(program, fs);
                    this.checkGlError("glAttachShader");
                    GLES20.glLinkProgram(program);
                    int[] linkStatus = new int[1];
                    GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
                    if (linkStatus[0] != 1) {
                        GLES20.glDeleteProgram(program);
                        program = 0;
                    }

                    return program;
                }
            }
        }

        /**
         * Returns 0 on compile failure.
         */
        private final int loadShader(int shaderType, String source) {
            int shader = GLES20.glCreateShader(shaderType);
            this.checkGlError("glCreateShader type=" + shaderType);
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            if (compiled[0] == 0) {
                GLES20.glDeleteShader(shader);
                shader = 0;
            }

            return shader;
        }

        /**
         * Looks up every attribute and uniform in both programs, throwing on any missing name,
         * then creates the external texture that setupSurfaceTexture attaches the SurfaceTexture
         * to.
         */
        public final void initLocations() {
            this.oesPositionHandle = GLES20.glGetAttribLocation(this.oesProgram, "aPosition");
            Companion.checkLocation(this.oesPositionHandle, "aPosition");
            this.positionHandle = GLES20.glGetAttribLocation(this.program2d, "aPosition");
            Companion.checkLocation(this.positionHandle, "aPosition");
            this.oesTexCoordHandle = GLES20.glGetAttribLocation(this.oesProgram, "aTextureCoord");
            Companion.checkLocation(this.oesTexCoordHandle, "aTextureCoord");
            this.texCoordHandle = GLES20.glGetAttribLocation(this.program2d, "aTextureCoord");
            Companion.checkLocation(this.texCoordHandle, "aTextureCoord");
            this.oesMvpHandle = GLES20.glGetUniformLocation(this.oesProgram, "uMVPMatrix");
            Companion.checkLocation(this.oesMvpHandle, "uMVPMatrix");
            this.mvpHandle = GLES20.glGetUniformLocation(this.program2d, "uMVPMatrix");
            Companion.checkLocation(this.mvpHandle, "uMVPMatrix");
            this.oesStHandle = GLES20.glGetUniformLocation(this.oesProgram, "uSTMatrix");
            Companion.checkLocation(this.oesStHandle, "uSTMatrix");
            this.stHandle = GLES20.glGetUniformLocation(this.program2d, "uSTMatrix");
            Companion.checkLocation(this.stHandle, "uSTMatrix");
            this.alphaHandle = GLES20.glGetUniformLocation(this.program2d, "alpha");
            Companion.checkLocation(this.alphaHandle, "alpha");
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            // This id is what setupSurfaceTexture wraps in a SurfaceTexture and release deletes.
            this.oesTextureId = textures[0];
            // Minification is nearest, magnification linear, and both axes clamp to edge.
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this.oesTextureId);
            this.checkGlError("glBindTexture mTextureID");
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            this.checkGlError("glTexParameter");
        }

        /**
         * With a SurfaceTexture, draws its external texture using the texture's own transform;
         * without one, draws the 2D texture with the identity transform and the alpha uniform.
         */
        public final void drawFrame(SurfaceTexture st, boolean invert, boolean clear) {
            this.checkGlError("onDrawFrame start");
            if (st != null) {
                st.getTransformMatrix(this.stMatrix);
                // Flips vertically: with an identity transform, element 5 becomes -1 and element
                // 13 becomes 1, so t maps to 1 - t.
                if (invert) {
                    float[] matrix = this.stMatrix;
                    matrix[5] = -matrix[5];
                    matrix[13] = 1.0F - matrix[13];
                }
            } else {
                Matrix.setIdentityM(this.stMatrix, 0);
            }

            if (clear) {
                GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }

            int handle = st != null ? this.oesProgram : this.program2d;
            GLES20.glUseProgram(handle);

            try {
                // A GL error after selecting the program skips this draw.
                this.checkGlError("glUseProgram");
            } catch (Exception e) {
                return;
            }

            // Blending by source alpha lets a fading frame show the noise drawn beneath it.
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            if (st != null) {
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this.oesTextureId);
            } else {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId);
            }

            ((Buffer) this.vertexBuffer).position(0);
            // Vertices are 5 floats, 20 bytes: x, y, z then u, v; the buffer starts at 0 for
            // positions and at 3 floats for texture coordinates.
            handle = st != null ? this.oesPositionHandle : this.positionHandle;
            GLES20.glVertexAttribPointer(handle, 3, GLES20.GL_FLOAT, false, 20, this.vertexBuffer);
            this.checkGlError("glVertexAttribPointer maPosition");
            handle = st != null ? this.oesPositionHandle : this.positionHandle;
            GLES20.glEnableVertexAttribArray(handle);
            this.checkGlError("glEnableVertexAttribArray maPositionHandle");
            ((Buffer) this.vertexBuffer).position(3);
            handle = st != null ? this.oesTexCoordHandle : this.texCoordHandle;
            GLES20.glVertexAttribPointer(handle, 2, GLES20.GL_FLOAT, false, 20, this.vertexBuffer);
            this.checkGlError("glVertexAttribPointer maTextureHandle");
            handle = st != null ? this.oesTexCoordHandle : this.texCoordHandle;
            GLES20.glEnableVertexAttribArray(handle);
            this.checkGlError("glEnableVertexAttribArray maTextureHandle");
            // An identity MVP leaves the quad at clip-space -1 to 1, covering the viewport.
            Matrix.setIdentityM(this.mvpMatrix, 0);
            handle = st != null ? this.oesMvpHandle : this.mvpHandle;
            float[] matrix = this.mvpMatrix;
            GLES20.glUniformMatrix4fv(handle, 1, false, matrix, 0);
            this.checkGlError("glUniformMatrix4fv");
            handle = st != null ? this.oesStHandle : this.stHandle;
            matrix = this.stMatrix;
            GLES20.glUniformMatrix4fv(handle, 1, false, matrix, 0);
            this.checkGlError("glUniformMatrix4fv");
            if (st == null) {
                GLES20.glUniform1f(this.alphaHandle, this.alpha);
                this.checkGlError("glUniform1f");
            }

            // The 4 vertices form the full-screen quad as a triangle strip.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            this.checkGlError("glDrawArrays");
            if (st != null) {
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
            } else {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            }
        }

        /**
         * Returns at exactly 1, otherwise adds and clamps: from 0.992 a step of 0.031 gives 1.
         */
        public final void incrementAlpha(final float val) {
            if (this.alpha == 1.0F) {
                return;
            } else {
                this.alpha += val;
                if (this.alpha > 1.0F) {
                    this.alpha = 1.0F;
                }
            }
        }

        /**
         * Subtracts and clamps at 0, so the last fade step ends at 0 rather than below it.
         */
        public final void decrementAlpha(final float val) {
            if (this.alpha == 0.0F) {
                return;
            }
            this.alpha -= val;

            if (this.alpha < 0.0F) {
                this.alpha = 0.0F;
            }
        }

        /**
         * Clamps to 0 to 1; a value equal to the current one is ignored.
         */
        public final void setAlpha(final float alphaVal) {
            if (alphaVal == this.alpha) {
                return;
            }
            this.alpha = alphaVal;

            if (alphaVal > 1.0) {
                this.alpha = 1.0F;
            }

            if (this.alpha < 0.0) {
                this.alpha = 0.0F;
            }
        }

        public final float getAlpha() {
            return this.alpha;
        }

        public final int getTextureId() {
            return this.textureId;
        }

        public final void setTextureId(int textureId) {
            this.textureId = textureId;
        }

        public final int getOesTextureId() {
            return this.oesTextureId;
        }

        /**
         * glGetError returns one error per call; any pending error throws, naming op.
         */
        public final void checkGlError(String op) {
            int error = GLES20.glGetError();
            if (error != 0) {
                throw new RuntimeException(op + ": glError " + error);
            }
        }

        public TextureRenderer() {
            // Four vertices of x, y, z, u, v: corners (-1,-1), (1,-1), (-1,1), (1,1) with texture
            // coordinates of 0 or 1, in triangle-strip order.
            this.quadVertices = new float[]{-1.0F, -1.0F, 0.0F, 0.0F, 0.0F, 1.0F, -1.0F, 0.0F, 1.0F, 0.0F, -1.0F, 1.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F, 0.0F, 1.0F, 1.0F};
            this.mvpMatrix = new float[16];
            this.stMatrix = new float[16];
            this.oesTextureId = -12345;
            this.textureId = -12345;
            // GL reads vertex data from native memory, so the buffer is direct and in native byte
            // order.
            this.vertexBuffer = ByteBuffer.allocateDirect(this.quadVertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            ((Buffer) this.vertexBuffer.put(this.quadVertices)).position(0);
            // The texture transform starts as identity until drawFrame reads one from a
            // SurfaceTexture.
            Matrix.setIdentityM(this.stMatrix, 0);
        }

        public static final int getTimeout() {
            return timeoutMs;
        }

        static {
            Companion = new TextureRenderer.TextureRendererCompanion();
            timeoutMs = 45000;
        }

        public static final class TextureRendererCompanion {
            public final int getTimeout() {
                return TextureRenderer.getTimeout();
            }

            /**
             * GL returns -1 for a name it cannot find.
             */
            public final void checkLocation(int location, String label) {
                if (location < 0) {
                    throw new RuntimeException("Unable to locate '" + label + "' in program");
                }
            }

            private TextureRendererCompanion() {
            }
        }
    }

    /**
     * Offscreen EGL pbuffer of width × height whose context shares textures with the view's, plus
     * a SurfaceTexture and Surface that receive the decoder's frames. Captured frames are kept as
     * RGBA buffers, oldest first, up to frameLimit; loadTexture uploads one into the 2D texture.
     * Its GL methods act on whatever context is current on the calling thread, and the constructor
     * makes this one current on its thread.
     */
    public static final class OutputSurface implements SurfaceTexture.OnFrameAvailableListener {
        private EGLDisplay eglDisplay;
        private EGLContext eglContext;
        private EGLSurface eglSurface;
        private final Object frameLock;
        /**
         * Set by onFrameAvailable and cleared by awaitNewImage, both under frameLock.
         */
        private boolean frameAvailable;
        private int frameLimit;
        private final ArrayList frames;
        private final int[] textureIds;
        /**
         * The first loadTexture allocates the texture; later ones only replace its pixels.
         */
        private boolean textureLoaded;
        private int width;
        private int height;
        private TextureRenderer textureRenderer;
        private Surface surface;
        private SurfaceTexture surfaceTexture;
        private ByteBuffer pixelBuffer;

        /**
         * The JPEG is written to path. glReadPixels rows start at the bottom, and rotating 180° then
         * flipping horizontally amounts to a vertical flip, giving an upright JPEG at quality 100.
         */
        public final void saveFrame(ByteBuffer pixelBuf, String path) throws IOException {
            try (BufferedOutputStream stream = new BufferedOutputStream(Files.newOutputStream(Paths.get(path)))) {
                // pixelBuf must hold width × height × 4 bytes; ARGB_8888 keeps them in memory as
                // R, G, B, A, the order glReadPixels wrote.
                Bitmap b = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
                ((Buffer) pixelBuf).rewind();
                b.copyPixelsFromBuffer(pixelBuf);
                Bitmap rotated = BitmapUtils.Companion.rotate(b, 180.0F);
                Bitmap flipped = BitmapUtils.Companion.flipHorizontal(rotated);
                if (flipped != null) {
                    flipped.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    flipped.recycle();
                }
            }
        }

        /**
         * Waits until onFrameAvailable has flagged a frame, clears the flag, then latches the
         * frame into the external texture with updateTexImage on the calling thread's current
         * context.
         */
        public final void awaitNewImage() {
            synchronized (this.frameLock) {
                while (!this.frameAvailable) {
                    try {
                        this.frameLock.wait();
                        if (!this.frameAvailable) {
                            throw new RuntimeException("frame wait timed out");
                        }
                    } catch (InterruptedException ie) {
                        throw new RuntimeException(ie);
                    }
                }

                // Cleared before the next frame can be flagged, since onFrameAvailable throws
                // while it is still set.
                this.frameAvailable = false;
            }

            this.textureRenderer.checkGlError("before updateTexImage");
            SurfaceTexture texture = this.surfaceTexture;
            if (texture != null) {
                texture.updateTexImage();
            }
        }

        public final void drawImage(SurfaceTexture st, boolean invert, boolean clear) {
            try {
                // Any exception from drawFrame, GL errors included, is dropped.
                this.textureRenderer.drawFrame(st, invert, clear);
            } catch (Exception e) {
                // Drawing errors are ignored
            }
        }

        private final void checkEglError(String msg) {
            int error = EGL14.eglGetError();
            if (error != EGL14.EGL_SUCCESS) {
                throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
            }
        }

        /**
         * Chooses the first RGBA 8888 ES 2 config that supports pbuffers, creates a context
         * sharing textures with shared when given, and a pbuffer of width × height.
         */
        private final void eglSetup(EGLContext shared) {
            this.eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            if (this.eglDisplay == EGL14.EGL_NO_DISPLAY) {
                throw new RuntimeException("unable to get EGL14 display");
            } else {
                int[] version = new int[2];
                if (!EGL14.eglInitialize(this.eglDisplay, version, 0, version, 1)) {
                    this.eglDisplay = null;
                    throw new RuntimeException("unable to initialize EGL14");
                } else {
                    int[] attribList = new int[]{EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
                    android.opengl.EGLConfig[] configs = new android.opengl.EGLConfig[1];
                    int[] numConfigs = new int[1];
                    if (!EGL14.eglChooseConfig(this.eglDisplay, attribList, 0, configs, 0, configs.length, numConfigs, 0)) {
                        throw new RuntimeException("unable to find RGB888+recordable ES2 EGL config");
                    } else {
                        int[] contextAttribs = new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
                        // Sharing with the view's context is what lets onDrawFrame draw the 2D
                        // texture filled here.
                        this.eglContext = EGL14.eglCreateContext(this.eglDisplay, configs[0], shared != null ? shared : EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
                        this.checkEglError("eglCreateContext");
                        if (this.eglContext == null) {
                            throw new RuntimeException("null context");
                        } else {
                            int[] surfaceAttribs = new int[]{EGL14.EGL_WIDTH, this.width, EGL14.EGL_HEIGHT, this.height, EGL14.EGL_NONE};
                            // The pbuffer is the offscreen target that drawImage renders into and
                            // captureFrame reads from.
                            this.eglSurface = EGL14.eglCreatePbufferSurface(this.eglDisplay, configs[0], surfaceAttribs, 0);
                            this.checkEglError("eglCreatePbufferSurface");
                            if (this.eglSurface == null) {
                                throw new RuntimeException("surface was null");
                            }
                        }
                    }
                }
            }
        }

        /**
         * Tears down EGL, the Surface with its SurfaceTexture, and the textures. Afterwards this
         * object can neither draw nor capture.
         */
        public final void release() {
            if (this.eglDisplay != EGL14.EGL_NO_DISPLAY) {
                // The textures belong to the share group, so destroying this context alone would
                // keep them.
                GLES20.glDeleteTextures(1, this.textureIds, 0);
                GLES20.glDeleteTextures(1, new int[]{this.textureRenderer.getOesTextureId()}, 0);
                EGL14.eglDestroySurface(this.eglDisplay, this.eglSurface);
                EGL14.eglDestroyContext(this.eglDisplay, this.eglContext);
                EGLSurface noSurface = EGL14.EGL_NO_SURFACE;
                // EGL defers destroying a current context until it is released, which this call
                // does.
                EGL14.eglMakeCurrent(this.eglDisplay, noSurface, noSurface, EGL14.EGL_NO_CONTEXT);
                EGL14.eglTerminate(this.eglDisplay);
            }

            // The handles are reset even when setup never reached a display.
            this.eglDisplay = EGL14.EGL_NO_DISPLAY;
            this.eglContext = EGL14.EGL_NO_CONTEXT;
            this.eglSurface = EGL14.EGL_NO_SURFACE;
            this.surface.release();
            this.surfaceTexture.release();
            this.textureRenderer = null;
            this.surface = null;
            this.surfaceTexture = null;
        }

        /**
         * The programs come first because they create the external texture the SurfaceTexture
         * wraps; the Surface made from it is what decodeVideo hands to the decoder.
         */
        private final void setupSurfaceTexture() {
            this.textureRenderer = new TextureRenderer();
            this.textureRenderer.createPrograms();
            this.surfaceTexture = new SurfaceTexture(this.textureRenderer.getOesTextureId());
            this.surfaceTexture.setOnFrameAvailableListener(this);
            this.surface = new Surface(this.surfaceTexture);
            this.pixelBuffer = ByteBuffer.allocateDirect(this.width * this.height * 4);
            this.pixelBuffer.order(ByteOrder.LITTLE_ENDIAN);
        }

        public final TextureRenderer getTextureRenderer() {
            return this.textureRenderer;
        }

        public final SurfaceTexture getSurfaceTexture() {
            return this.surfaceTexture;
        }

        public final Surface getSurface() {
            return this.surface;
        }

        public final void makeCurrent() {
            // Binds this pbuffer and context to the calling thread.
            if (!EGL14.eglMakeCurrent(this.eglDisplay, this.eglSurface, this.eglSurface, this.eglContext)) {
                throw new RuntimeException("eglMakeCurrent failed");
            }
        }

        public final int getWidth() {
            return this.width;
        }

        public final int getHeight() {
            return this.height;
        }

        public final ArrayList getFrames() {
            return this.frames;
        }

        /**
         * index must be a valid position in frames. The texture is created on first use with
         * linear filtering and clamped edges, and its id is given to textureRenderer for the 2D
         * draw.
         */
        public final void loadTexture(int index) {
            if (!this.textureLoaded) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glGenTextures(1, this.textureIds, 0);
                this.textureRenderer.setTextureId(this.textureIds[0]);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureRenderer.getTextureId());
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, this.width, this.height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, (Buffer) this.frames.get(index));
                this.textureLoaded = true;
            } else {
                // Reuses the texture at the same size; glTexSubImage2D replaces the pixels without
                // reallocating.
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureRenderer.getTextureId());
                GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, this.width, this.height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, (Buffer) this.frames.get(index));
            }
        }

        public final void captureFrame() {
            // Each call reads the whole current framebuffer into a new direct buffer of width ×
            // height × 4 bytes.
            int frameIndex = this.frames.size();
            this.frames.add(ByteBuffer.allocateDirect(this.width * this.height * 4));
            ((ByteBuffer) this.frames.get(frameIndex)).order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) this.frames.get(frameIndex)).rewind();
            // RGBA bytes, 4 per pixel, matching the allocation.
            GLES20.glReadPixels(0, 0, this.width, this.height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, (Buffer) this.frames.get(frameIndex));
            // Keep only the most recent frames
            if (this.frames.size() > this.frameLimit) {
                // With the default limit of 10, the 11th capture drops frame 0, so the list holds
                // the last 10.
                this.frames.remove(0);
            }
        }

        /**
         * Checked only at the next capture, which removes one frame, so a lowered limit is reached
         * one capture at a time.
         */
        public final void setFrameLimit(int frameLimit) {
            this.frameLimit = frameLimit;
        }

        /**
         * May be called on a different thread from the waiting one, hence the lock; a second frame
         * before the first was consumed throws.
         */
        @Override
        public void onFrameAvailable(SurfaceTexture st) {
            synchronized (this.frameLock) {
                if (this.frameAvailable) {
                    throw new RuntimeException("mFrameAvailable already set, frame could be dropped");
                }

                this.frameAvailable = true;
                this.frameLock.notifyAll();
            }
        }

        public OutputSurface(int width, int height, EGLContext shared) {
            // Both sizes must be positive. EGL setup, making the context current, then creating
            // programs and textures run in this order because GL objects need a current context.
            if (width > 0 && height > 0) {
                this.width = width;
                this.height = height;
                this.eglDisplay = EGL14.EGL_NO_DISPLAY;
                this.eglContext = EGL14.EGL_NO_CONTEXT;
                this.eglSurface = EGL14.EGL_NO_SURFACE;
                this.frameLock = new Object();
                this.frameLimit = 10;
                this.frames = new ArrayList();
                this.textureIds = new int[1];
                this.eglSetup(shared);
                this.makeCurrent();
                this.setupSurfaceTexture();
            } else {
                throw new IllegalArgumentException("Failed requirement.");
            }
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
