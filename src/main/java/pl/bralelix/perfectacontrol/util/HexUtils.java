package pl.bralelix.perfectacontrol.util;

import java.security.SecureRandom;

/**
 * Hex text (upper-case, two digits per byte) to and from bytes and numbers.
 */
public final class HexUtils {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    private HexUtils() {
    }

    public static String fromByte(byte b) {
        return new String(new char[]{DIGITS[(b >> 4) & 0x0F], DIGITS[b & 0x0F]});
    }

    public static String fromInt(int value) {
        return fromInt(value, 1);
    }

    /**
     * The value as byteCount bytes, most significant first.
     */
    public static String fromInt(int value, int byteCount) {
        StringBuilder builder = new StringBuilder();
        for (int i = byteCount - 1; i >= 0; i--) {
            builder.append(fromByte((byte) (value >> (8 * i))));
        }
        return builder.toString();
    }

    public static String fromByteArray(byte[] bytes) {
        return fromByteArray(bytes, 0, bytes.length);
    }

    public static String fromByteArray(byte[] bytes, int from, int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = from; i < from + count; i++) {
            builder.append(fromByte(bytes[i]));
        }
        return builder.toString();
    }

    public static byte[] toByteArray(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String randomBytes(int count) {
        byte[] bytes = new byte[count];
        RANDOM.nextBytes(bytes);
        return fromByteArray(bytes);
    }
}
