package com.google.android.gms.internal.consent_sdk;

import android.os.Build;

/** Stand-in for the consent SDK's emulator check (see ConsentComponent): true on an emulator build. */
public final class EmulatorCheck {
    private EmulatorCheck() {}

    public static boolean isEmulator(boolean checkEmulator) {
        return checkEmulator && (Build.FINGERPRINT.startsWith("generic") || Build.PRODUCT.contains("sdk"));
    }
}
