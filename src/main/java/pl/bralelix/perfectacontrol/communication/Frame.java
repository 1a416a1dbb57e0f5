package pl.bralelix.perfectacontrol.communication;

/**
 * Bytes of one whole frame as they go over the wire: the length field followed by the body.
 */
public class Frame {

    private byte[] bytes;

    public Frame(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    /**
     * Used by the decoding reader, which decrypts the body of the frame it was given in place.
     */
    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }
}
