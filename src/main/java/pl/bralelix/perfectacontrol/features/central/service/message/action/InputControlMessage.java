package pl.bralelix.perfectacontrol.features.central.service.message.action;

import pl.bralelix.perfectacontrol.features.central.fragment.enums.InputMode;

/**
 * Lock or unlock the inputs whose bits are set (input N: byte N / 8, bit N % 8).
 */
public class InputControlMessage {

    private final byte[] bitInputList;
    private final InputMode armMode;

    public InputControlMessage(byte[] bitInputList, InputMode armMode) {
        this.bitInputList = bitInputList;
        this.armMode = armMode;
    }

    public byte[] getBitInputList() {
        return bitInputList;
    }

    public InputMode getArmMode() {
        return armMode;
    }
}
