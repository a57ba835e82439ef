package U2;

import android.os.Build;

/** Stand-in for the consent SDK's emulator check (see a_2): true on an emulator build. */
public final class n0_2 {
    private n0_2() {}

    public static boolean a(boolean checkEmulator) {
        return checkEmulator && (Build.FINGERPRINT.startsWith("generic") || Build.PRODUCT.contains("sdk"));
    }
}
