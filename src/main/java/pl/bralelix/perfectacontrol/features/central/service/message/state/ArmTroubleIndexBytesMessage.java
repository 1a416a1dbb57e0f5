package pl.bralelix.perfectacontrol.features.central.service.message.state;

/**
 * Read the text of one trouble: index high, index low, code high, code low.
 */
public class ArmTroubleIndexBytesMessage {

    private final byte[] bytes;

    public ArmTroubleIndexBytesMessage(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
