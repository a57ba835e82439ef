package U2;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;

/** Stand-in for the consent SDK's test-device id (see a_2): the MD5 of ANDROID_ID, upper-case hex. */
public final class f0_2 {
    private f0_2() {}

    public static String a(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null) id = "emulator";
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(id.getBytes())) sb.append(String.format("%02X", b));
            return sb.toString();
        } catch (Exception e) {
            return id;
        }
    }
}
