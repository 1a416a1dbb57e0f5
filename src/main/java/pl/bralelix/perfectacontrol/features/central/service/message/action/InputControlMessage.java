package pl.bralelix.perfectacontrol.features.central.service.message.action;

import pl.bralelix.perfectacontrol.features.central.fragment.enums.InputMode;

/**
 * Lock or unlock the inputs whose bits are set (input N: byte N / 8, bit N % 8).
 */
public class InputControlMessage {

    private final byte[] bitInputList;
    private final InputMode inputMode;

    public InputControlMessage(byte[] bitInputList, InputMode inputMode) {
        this.bitInputList = bitInputList;
        this.inputMode = inputMode;
    }

    public byte[] getBitInputList() {
        return bitInputList;
    }

    public InputMode getInputMode() {
        return inputMode;
    }
}
