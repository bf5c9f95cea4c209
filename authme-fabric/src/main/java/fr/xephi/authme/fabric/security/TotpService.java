package fr.xephi.authme.fabric.security;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * RFC 6238 time-based codes (HMAC-SHA1, 30-second steps, 6 digits), as authenticator apps
 * compute them. Secrets are 20 random bytes in unpadded RFC 4648 Base32 (32 characters).
 */
public final class TotpService {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    private static final int SECRET_BYTES = 20;
    private static final long STEP_SECONDS = 30;
    private static final SecureRandom RANDOM = new SecureRandom();

    private TotpService() {
    }

    public static String newSecret() {
        byte[] key = new byte[SECRET_BYTES];
        RANDOM.nextBytes(key);
        return encode(key);
    }

    /**
     * Accepts the code of the previous, current or next step. False for a null or undecodable
     * secret, or a code that is not exactly six ASCII digits.
     */
    public static boolean verify(String secret, String code) {
        if (secret == null || code == null || !code.matches("[0-9]{6}")) return false;
        byte[] key = decode(secret);
        if (key == null) return false;
        long step = System.currentTimeMillis() / 1000 / STEP_SECONDS;
        byte[] given = code.getBytes(StandardCharsets.US_ASCII);
        boolean match = false;
        for (long offset = -1; offset <= 1; offset++) {
            match |= MessageDigest.isEqual(given, code(key, step + offset).getBytes(StandardCharsets.US_ASCII));
        }
        return match;
    }

    /** The code of a Base32 secret for a time step; throws for a secret that does not decode. */
    static String code(String secret, long step) {
        byte[] key = decode(secret);
        if (key == null) throw new IllegalArgumentException("Not a Base32 secret");
        return code(key, step);
    }

    /** The six-digit code of a key for a time step (RFC 4226 dynamic truncation). */
    private static String code(byte[] key, long step) {
        byte[] hmac;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            hmac = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException("HmacSHA1 is unavailable", exception);
        }
        int offset = hmac[hmac.length - 1] & 0x0f;
        int binary = ((hmac[offset] & 0x7f) << 24) | ((hmac[offset + 1] & 0xff) << 16)
                | ((hmac[offset + 2] & 0xff) << 8) | (hmac[offset + 3] & 0xff);
        return String.format("%06d", binary % 1_000_000);
    }

    private static String encode(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        int buffer = 0;
        int bits = 0;
        for (byte b : bytes) {
            buffer = (buffer << 8) | (b & 0xff);
            bits += 8;
            while (bits >= 5) {
                out.append(ALPHABET.charAt((buffer >> (bits - 5)) & 31));
                bits -= 5;
            }
        }
        if (bits > 0) out.append(ALPHABET.charAt((buffer << (5 - bits)) & 31));
        return out.toString();
    }

    /** Decodes unpadded uppercase Base32; null for an empty string or a foreign character. */
    private static byte[] decode(String text) {
        if (text.isEmpty()) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0;
        int bits = 0;
        for (char c : text.toCharArray()) {
            int value = ALPHABET.indexOf(c);
            if (value < 0) return null;
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                out.write((buffer >> (bits - 8)) & 0xff);
                bits -= 8;
            }
        }
        return out.size() == 0 ? null : out.toByteArray();
    }
}
