/*
 * Static string helpers: email validation, localization through the TorteTor singleton, and MD5
 * and SHA-256 hex digests. The hash helpers encode input as UTF-8 and return an empty string if
 * the algorithm is unavailable.
 */
package com.tortetor.utils;

import android.util.Patterns;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public abstract class StringUtilsKt {
    public static final boolean isValidEmail(CharSequence charSequence) {
        // Null or empty input is rejected before Android's EMAIL_ADDRESS pattern, which must match
        // the whole sequence.
        if (charSequence == null || charSequence.length() == 0) {
            return false;
        }
        return Patterns.EMAIL_ADDRESS.matcher(charSequence).matches();
    }

    public static final String localize(String str) {
        return localizeString(str);
    }

    public static final String localizeString(String str) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str, "<this>");
        // Looks the string up with the application context of TorteTor.getInstance(); a null
        // result fails the check below.
        String localizedString = TorteTor.getLocalizedString(TorteTor.getInstance().getApplicationContext(), str);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(localizedString, "getLocalizedString(Ghost\u2026.applicationContext,this)");
        return localizedString;
    }

    public static final String md5Hex(String str) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str, "<this>");
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] bytes = str.getBytes(kotlin.text.Charsets.UTF_8);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            messageDigest.update(bytes);
            byte[] digest = messageDigest.digest();
            StringBuilder hexString = new StringBuilder();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(digest, "messageDigest");
            for (byte b : digest) {
                // Masking with 255 turns the signed byte into 0..255, e.g. -1 becomes 255 and
                // prints ff. The loop pads a single digit such as a to 0a, so the result is always
                // 32 characters.
                StringBuilder byteHex = new StringBuilder(Integer.toHexString(b & 255));
                while (byteHex.length() < 2) {
                    byteHex.insert(0, "0");
                }
                hexString.append(byteHex);
            }
            String hex = hexString.toString();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(hex, "hexString.toString()");
            return hex;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static final String sha256Hex(String str) {
        String hex;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str, "<this>");
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            Charset charset = StandardCharsets.UTF_8;
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(charset, "UTF_8");
            byte[] bytes = str.getBytes(charset);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            byte[] digest = messageDigest.digest(bytes);
            // BigInteger with signum 1 reads the digest as positive, and %064x pads with leading
            // zeros, so a digest that starts with zero bytes still yields all 64 characters.
            hex = String.format("%064x", Arrays.copyOf(new Object[]{new BigInteger(1, digest)}, 1));
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(hex, "format(...)");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            hex = "";
        }
        return hex;
    }
}
