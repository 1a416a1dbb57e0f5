package pl.bralelix.perfectacontrol.util;

import java.nio.charset.Charset;

/**
 * Reading values out of central frames. Multi-byte numbers are big-endian (most significant byte
 * first), like the frame length field.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    /**
     * The byte as an unsigned value, 0 to 255.
     */
    public static int getInt(byte b) {
        return b & 0xFF;
    }

    public static int byteArrayToInt(byte[] bytes, int from, int count) {
        int value = 0;
        for (int i = from; i < from + count; i++) {
            value = (value << 8) | getInt(bytes[i]);
        }
        return value;
    }

    public static byte[] intToByteArray(int value, int count) {
        byte[] bytes = new byte[count];
        for (int i = count - 1; i >= 0; i--) {
            bytes[i] = (byte) value;
            value >>= 8;
        }
        return bytes;
    }

    /**
     * Bit 0 is the least significant bit.
     */
    public static boolean getBit(byte b, int bit) {
        return ((b >> bit) & 0x01) != 0;
    }

    public static String toAscii(byte[] bytes, int from, int count, Charset charset) {
        return new String(bytes, from, count, charset);
    }

    /**
     * Two BCD digits: 0x12 gives 12.
     */
    public static int intFromBCD(byte b) {
        return ((b >> 4) & 0x0F) * 10 + (b & 0x0F);
    }
}
