package pl.bralelix.perfectacontrol.util;

import java.security.SecureRandom;

/**
 * Hex text (upper case, two digits a byte, most significant byte first) to and from bytes and numbers.
 */
public class HexUtils {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String fromByte(byte value) {
        return new String(new char[]{DIGITS[(value >> 4) & 0x0F], DIGITS[value & 0x0F]});
    }

    /**
     * The lowest byte of the value.
     */
    public static String fromInt(int value) {
        return fromInt(value, 1);
    }

    /**
     * The value as {@code byteCount} bytes, most significant first.
     */
    public static String fromInt(int value, int byteCount) {
        StringBuilder hex = new StringBuilder();
        for (int i = byteCount - 1; i >= 0; i--) {
            hex.append(fromByte((byte) (value >> (8 * i))));
        }
        return hex.toString();
    }

    public static String fromByteArray(byte[] bytes) {
        return fromByteArray(bytes, 0, bytes.length);
    }

    public static String fromByteArray(byte[] bytes, int from, int count) {
        StringBuilder hex = new StringBuilder(count * 2);
        for (int i = from; i < from + count; i++) {
            hex.append(fromByte(bytes[i]));
        }
        return hex.toString();
    }

    /**
     * Hex text to bytes; text of odd length gets a trailing 0 digit.
     */
    public static byte[] toByteArray(String hex) {
        if (hex.length() % 2 != 0) {
            hex = hex + "0";
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * {@code count} random bytes as hex text.
     */
    public static String randomBytes(int count) {
        byte[] bytes = new byte[count];
        RANDOM.nextBytes(bytes);
        return fromByteArray(bytes);
    }
}
