package crypto;

import android.util.Base64;

import com.tortetor.utils.TorteTor;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashes, digests and the symmetric encryption of stored secrets (the session token). One instance,
 * reachable as INSTANCE, Companion and helper, as its callers name it.
 */
public final class CryptoHelper {
    public static final CryptoHelper INSTANCE = new CryptoHelper();
    public static final CryptoHelper Companion = INSTANCE;
    public static final CryptoHelper helper = INSTANCE;

    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private final SecureRandom random = new SecureRandom();

    private CryptoHelper() {}

    /** Lowercase hex SHA-256 of the UTF-8 text. */
    public String hash(String text) {
        return hex("SHA-256", text);
    }

    public String hashString(String text) {
        return hash(text);
    }

    /** Lowercase hex MD5 of the UTF-8 text: 32 characters. */
    public String digest(String text) {
        return hex("MD5", text);
    }

    public String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) sb.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        return sb.toString();
    }

    /** AES-CBC with TorteTor's key and salt (as IV), Base64 without line breaks. */
    public String encrypt(String text) {
        try {
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /** The reverse of encrypt; null when the text was not encrypted with the current key. */
    public String decrypt(String text) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(TorteTor.secretKey.getBytes(StandardCharsets.UTF_8));
        byte[] iv = MessageDigest.getInstance("MD5").digest(TorteTor.secretSalt.getBytes(StandardCharsets.UTF_8));
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return c;
    }

    private static String hex(String algorithm, String text) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
