package pl.bralelix.perfectacontrol.features.central.communication;

import java.util.Arrays;

import pl.bralelix.perfectacontrol.communication.Frame;

/**
 * One central frame in clear, the same layout in both directions: the 4-byte length field, then
 * control hi, control lo, 0x4F, protocol major, protocol minor, 4 random bytes, the command code,
 * the payload and the padding (see FrameBuilder.fillTo16Bytes).
 */
public class CentralFrame extends Frame {

    private static final int CONTROL_HI_INDEX = CentralFrameBuilder.LENGTH_BYTES_COUNT;
    private static final int CONTROL_LO_INDEX = CONTROL_HI_INDEX + 1;
    private static final int MAJOR_INDEX = CONTROL_HI_INDEX + 3;
    private static final int MINOR_INDEX = CONTROL_HI_INDEX + 4;
    private static final int CODE_INDEX = CONTROL_HI_INDEX + 9;
    private static final int DATA_INDEX = CODE_INDEX + 1;

    public CentralFrame(byte[] fullFrameBytes) {
        super(fullFrameBytes);
    }

    public byte getControlByteHi() {
        return getBytes()[CONTROL_HI_INDEX];
    }

    public byte getControlByteLo() {
        return getBytes()[CONTROL_LO_INDEX];
    }

    public byte getMajorByte() {
        return getBytes()[MAJOR_INDEX];
    }

    public byte getMinorByte() {
        return getBytes()[MINOR_INDEX];
    }

    public byte getCode() {
        return getBytes()[CODE_INDEX];
    }

    /**
     * The payload after the command code, without the padding: the last byte tells how many
     * padding bytes there are.
     */
    public byte[] getData() {
        byte[] bytes = getBytes();
        int padding = bytes[bytes.length - 1] & 0xFF;
        return Arrays.copyOfRange(bytes, DATA_INDEX, Math.max(DATA_INDEX, bytes.length - padding));
    }
}
