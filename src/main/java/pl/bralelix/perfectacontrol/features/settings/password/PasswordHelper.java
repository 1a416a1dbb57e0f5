/*
 * generateSalt makes a fresh random salt as hex text. generateHash digests the UTF-8 salt followed
 * by the UTF-8 password into 64 hex digits. The same password and salt always give the same text,
 * which is how a typed password is compared with the stored hash.
 */
package pl.bralelix.perfectacontrol.features.settings.password;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import pl.bralelix.perfectacontrol.util.HexUtils;

/**
 * The app password is stored as a salted SHA-256 hash, never in plain text.
 */
public class PasswordHelper {

    /**
     * 16 bytes give a salt of 32 hex digits.
     */
    private static final int SALT_BYTES = 16;

    public static String generateSalt() {
        byte[] salt = new byte[SALT_BYTES];
        new SecureRandom().nextBytes(salt);
        return HexUtils.fromByteArray(salt);
    }

    public static String generateHash(String password, String salt) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt.getBytes(StandardCharsets.UTF_8));
            return HexUtils.fromByteArray(digest.digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this turns an unexpected lookup failure
            // into an unchecked error.
            throw new IllegalStateException(e);
        }
    }
}
