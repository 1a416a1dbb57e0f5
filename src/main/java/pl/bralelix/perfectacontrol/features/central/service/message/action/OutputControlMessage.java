package pl.bralelix.perfectacontrol.features.central.service.message.action;

import pl.bralelix.perfectacontrol.features.central.fragment.enums.OutputMode;

/**
 * Switch the outputs whose bits are set (output N: byte N / 8, bit N % 8).
 */
public class OutputControlMessage {

    private final byte[] bitOutputList;
    private final OutputMode outputMode;

    public OutputControlMessage(byte[] bitOutputList, OutputMode outputMode) {
        this.bitOutputList = bitOutputList;
        this.outputMode = outputMode;
    }

    public byte[] getBitOutputList() {
        return bitOutputList;
    }

    public OutputMode getOutputMode() {
        return outputMode;
    }
}
