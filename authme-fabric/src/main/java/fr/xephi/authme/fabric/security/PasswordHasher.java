/*
 * Hashes passwords with salted PBKDF2-HMAC-SHA256 and checks them later. hash draws a fresh salt
 * from the shared SecureRandom, derives the hash and joins tag, iteration count, salt and hash
 * with '$'. verify splits a stored string and reads that count, salt and hash length back. It
 * rederives with the same derive method and compares the bytes in constant time.
 */
package fr.xephi.authme.fabric.security;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Salted PBKDF2-HMAC-SHA256 password hashes stored as
 * {@code pbkdf2_sha256$<iterations>$<base64 salt>$<base64 hash>} (about 90 characters).
 */
public final class PasswordHasher {
    private static final String TAG = "pbkdf2_sha256";
    /**
     * Only new hashes use this count, because verify takes the count stored in each hash, so
     * changing it leaves older hashes valid.
     */
    private static final int ITERATIONS = 60_000;
    private static final int SALT_BYTES = 16;
    private static final int HASH_BYTES = 32;
    private static final SecureRandom RANDOM = new SecureRandom();

    private PasswordHasher() {
    }

    /**
     * The salt is new on each call, so two hashes of one password differ and only verify can match
     * them; a null password fails in derive at toCharArray.
     */
    public static String hash(String password) {
        byte[] salt = new byte[SALT_BYTES];
        RANDOM.nextBytes(salt);
        Base64.Encoder base64 = Base64.getEncoder();
        return TAG + '$' + ITERATIONS + '$' + base64.encodeToString(salt) + '$'
                + base64.encodeToString(derive(password, salt, ITERATIONS, HASH_BYTES));
    }

    /** False for a null password or a null, empty or malformed hash; never throws. */
    public static boolean verify(String password, String hash) {
        if (password == null || hash == null) return false;
        // The limit of -1 keeps trailing empty fields, so "a$b$c$" gives four parts with an empty
        // last one, and that empty hash is then refused in derive instead of the string being cut
        // to three parts.
        String[] parts = hash.split("\\$", -1);
        if (parts.length != 4 || !parts[0].equals(TAG)) return false;
        try {
            int iterations = Integer.parseInt(parts[1]);
            byte[] salt = Base64.getDecoder().decode(parts[2]);
            byte[] expected = Base64.getDecoder().decode(parts[3]);
            // The hash is rederived at the stored length, so a 32-byte stored hash asks derive for
            // 256 bits; isEqual takes the same time wherever the bytes differ.
            return MessageDigest.isEqual(expected, derive(password, salt, iterations, expected.length));
        } catch (IllegalArgumentException exception) {
            // A bad number, bad base64, an empty salt or hash, or a count below 1 all throw
            // IllegalArgumentException.
            return false;
        }
    }

    private static byte[] derive(String password, byte[] salt, int iterations, int bytes) {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, bytes * 8);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException("PBKDF2WithHmacSHA256 is unavailable", exception);
        } finally {
            // Runs even when getInstance fails, so the spec's copy of the password is always
            // cleared.
            spec.clearPassword();
        }
    }
}
