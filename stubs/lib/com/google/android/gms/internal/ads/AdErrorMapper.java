package com.google.android.gms.internal.ads;

import java.io.IOException;

import client.ErrorInfo;

/**
 * Stand-in for a Google Mobile Ads SDK internal (the SDK is not used here; ads/error calls it): maps
 * an exception to an ads error with the SDK's codes (0 internal error, 1 invalid request,
 * 2 network error).
 */
public final class AdErrorMapper {
    private AdErrorMapper() {}

    public static ErrorInfo toErrorInfo(Throwable t) {
        if (t instanceof IOException) return new ErrorInfo(2, "Network error.");
        if (t instanceof IllegalArgumentException) return new ErrorInfo(1, "Invalid request.");
        return new ErrorInfo(0, "Internal error.");
    }
}
