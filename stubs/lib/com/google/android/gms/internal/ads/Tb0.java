package com.google.android.gms.internal.ads;

/** Stand-in for a Google Mobile Ads SDK string helper (see B40): null-or-empty test. */
public final class Tb0 {
    private Tb0() {}

    public static boolean d(String s) {
        return s == null || s.isEmpty();
    }
}
