package pl.bralelix.perfectacontrol.features.central.service.message.state;

/**
 * Bytes 7 to 64 of the system state as received.
 */
public class EntireStateMessage {

    private final byte[] bytes;

    public EntireStateMessage(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
