/*
 * Holds a central command's type code and payload, and turns them into the bytes that follow the
 * type byte in a frame. For types 3 and 6–10, once setPlainPassword has run, getBytes puts four
 * password bytes before the payload. setPlainPassword pads the text with 'F' to eight characters,
 * converts it through HexUtils and keeps the bitwise complement of the first four bytes. The
 * remaining getters read single bytes, bits, integers, text or hex from the payload through
 * ByteUtils and HexUtils.
 */
package pl.bralelix.perfectacontrol.features.central.communication;

import java.nio.charset.Charset;

import pl.bralelix.perfectacontrol.communication.Command;
import pl.bralelix.perfectacontrol.util.ByteUtils;
import pl.bralelix.perfectacontrol.util.HexUtils;

public class CentralCommand extends Command {

    public static final int NUMBER_OF_BITS = 8;

    public static final int POSITION_OF_SRC_ARRAY = 0;
    public static final int POSITION_OF_DEST_ARRAY = 0;
    public static final int POSITION_OF_DEST_ARRAY_TO_DATA = 4;

    private int type;
    /**
     * Starts empty and setData rejects null, so getBytes and the getters can always read
     * data.length.
     */
    private byte[] data = new byte[0];
    /**
     * Null until setPlainPassword runs; while it is null, even the password types are sent without
     * the prefix.
     */
    private byte[] encryptedPassword;

    public static final int USER_CHECK = 3;
    public static final int TROUBLE_LIST = 6;
    public static final int ARM = 7;
    public static final int BYPASS = 8;
    public static final int OUTS_CTRL = 9;
    public static final int CLR_TROUBLE_MEM = 10;

    public int getCommandType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public byte[] getBytes() {
        // Example: an ARM command with a 2-byte payload and a password gives 6 bytes, with the
        // password at 0–3 and the payload at 4–5. Without a password it gives just the 2 payload
        // bytes.
        int size = data.length;
        if (isPasswordNeeded() && encryptedPassword != null) {
            size += 4;
        }
        byte[] bytes = new byte[size];
        if (isPasswordNeeded() && encryptedPassword != null) {
            System.arraycopy(encryptedPassword, POSITION_OF_SRC_ARRAY, bytes, POSITION_OF_DEST_ARRAY, encryptedPassword.length);
            System.arraycopy(data, POSITION_OF_SRC_ARRAY, bytes, POSITION_OF_DEST_ARRAY_TO_DATA, data.length);
        } else {
            System.arraycopy(data, POSITION_OF_SRC_ARRAY, bytes, POSITION_OF_DEST_ARRAY, data.length);
        }
        return bytes;
    }

    public void setPlainPassword(String plainPassword) {
        String password = plainPassword;
        // Example: "1234" becomes "1234FFFF", eight characters for four bytes. Longer text is not
        // cut, and only its first four converted bytes are kept.
        while (password.length() < 8) {
            password = password + "F";
        }
        byte[] passwordBytes = HexUtils.toByteArray(password);
        encryptedPassword = new byte[4];
        for (int i = 0; i < encryptedPassword.length; i++) {
            // Each byte is inverted, e.g. 0x12 becomes 0xED.
            encryptedPassword[i] = (byte) ~passwordBytes[i];
        }
    }

    /**
     * These are codes 3 and 6 to 10, the same values as USER_CHECK to CLR_TROUBLE_MEM in
     * CentralCommandEnum; codes 1, 2, 4, 5 and 11 get no prefix.
     */
    private boolean isPasswordNeeded() {
        switch (type) {
            case USER_CHECK:
            case TROUBLE_LIST:
            case ARM:
            case BYPASS:
            case OUTS_CTRL:
            case CLR_TROUBLE_MEM:
                return true;
            default:
                return false;
        }
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        if (data == null) {
            throw new IllegalArgumentException("Data cannot be null");
        }
        // The array is kept by reference, not copied, so later writes by the caller change what
        // getBytes sends.
        this.data = data;
    }

    public int getDataLength() {
        return getData().length;
    }

    public byte getByte(int byteNumber) {
        return getData()[byteNumber];
    }

    public int getInt(int byteNumber) {
        return ByteUtils.getInt(getData()[byteNumber]);
    }

    public int getInt(int byteFrom, int bytesCount) {
        return ByteUtils.byteArrayToInt(getData(), byteFrom, bytesCount);
    }

    public boolean getBit(int byteNumber, int bit) {
        return ByteUtils.getBit(getData()[byteNumber], bit);
    }

    public String getAscii(int currentByteFrom, int bytesCount, Charset charset) {
        return ByteUtils.toAscii(getData(), currentByteFrom, bytesCount, charset);
    }

    public String getHex(int currentByteFrom, int bytesCount) {
        return HexUtils.fromByteArray(getData(), currentByteFrom, bytesCount);
    }
}
