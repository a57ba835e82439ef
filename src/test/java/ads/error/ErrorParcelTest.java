package ads.error;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;

/** An ads error parcel made from an exception survives a Parcel round trip. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ErrorParcelTest {
    @Test
    public void errorFromThrowableIsWrittenAndReadBack() {
        Parcel parcel = Parcel.obtain();
        ErrorParcel.fromThrowable(new IOException("timeout")).writeToParcel(parcel, 0);
        ErrorParcel.fromThrowable(new IllegalStateException()).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);

        ErrorParcel network = ErrorParcel.CREATOR.createFromParcel(parcel);
        ErrorParcel internal = ErrorParcel.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals("timeout", network.message);
        assertEquals(2, network.code);
        // No message of its own: the mapped error's message is used.
        assertEquals("Internal error.", internal.toDetails().message);
        assertEquals(0, internal.toDetails().code);
    }
}
