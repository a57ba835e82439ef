package com.google.android.gms.internal.consent_sdk;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;

/** Stand-in for the consent SDK's test-device id (see ConsentComponent): the MD5 of ANDROID_ID, upper-case hex. */
public final class TestDeviceId {
    private TestDeviceId() {}

    public static String hashedId(Context context) {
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
