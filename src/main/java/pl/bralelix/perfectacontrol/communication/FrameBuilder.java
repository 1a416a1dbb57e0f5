package pl.bralelix.perfectacontrol.communication;

import pl.bralelix.perfectacontrol.util.HexUtils;

/**
 * Base of the frame builders. A frame body is assembled as hex text, padded to whole 16-byte
 * cipher blocks and preceded by its length.
 */
public abstract class FrameBuilder {

    public static final int BLOCK_SIZE = 16;

    private Command command;

    public FrameBuilder setCommand(Command command) {
        this.command = command;
        return this;
    }

    public Command getCommand() {
        return command;
    }

    /**
     * Pads as PKCS#7 does: n bytes of value n are appended (1 to 16), so the body ends on a
     * 16-byte block boundary and a body already on a boundary gets one whole block of 0x10. The
     * reader strips the padding by its last byte, which gives the exact payload length back.
     */
    public String fillTo16Bytes(String hex) {
        int length = hex.length() / 2;
        int padding = BLOCK_SIZE - length % BLOCK_SIZE;
        StringBuilder builder = new StringBuilder(hex);
        for (int i = 0; i < padding; i++) {
            builder.append(HexUtils.fromInt(padding, 1));
        }
        return builder.toString();
    }

    /**
     * The byte count of the given hex text as lengthBytesCount bytes, most significant first
     * (big-endian). The length field itself is not counted.
     */
    public String calculateBytesLength(String hex, int lengthBytesCount) {
        return HexUtils.fromInt(hex.length() / 2, lengthBytesCount);
    }

    public abstract Frame build();
}
