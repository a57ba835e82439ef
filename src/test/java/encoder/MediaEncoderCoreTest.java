package encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MediaEncoderCoreTest {

    /**
     * Recording without audio (no microphone): the video is muxed on its own. Robolectric's
     * encoder has no input surface, so the frame and the end of stream are queued as its input.
     */
    @Test
    public void videoIsMuxedWithoutAudio() throws Exception {
        File movie = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Investigation0.mp4");
        MediaEncoderCore core = new MediaEncoderCore(1280, 720, 4_000_000, 90, 0, movie.getPath());
        Field field = MediaEncoderCore.class.getDeclaredField("videoEncoder");
        field.setAccessible(true);
        MediaCodec encoder = (MediaCodec) field.get(core);
        int index = encoder.dequeueInputBuffer(10_000);
        encoder.getInputBuffer(index).put(new byte[16]);
        encoder.queueInputBuffer(index, 0, 16, 0, 0);
        core.drainVideo(false);
        assertTrue(core.sampleWritten.get());

        index = encoder.dequeueInputBuffer(10_000);
        encoder.queueInputBuffer(index, 0, 0, 33_000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        core.drainVideo(true);
        core.drainAudio(true);
        core.release();
        assertEquals(16, movie.length());
    }
}
