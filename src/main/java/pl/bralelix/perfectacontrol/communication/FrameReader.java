package pl.bralelix.perfectacontrol.communication;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads whole frames from a stream. Subclasses know the layout of the length field.
 */
public abstract class FrameReader {

    protected final InputStream inputStream;

    protected FrameReader(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    /**
     * Bytes that can be read without blocking, so a caller polls before calling read.
     */
    public int available() throws IOException {
        return inputStream.available();
    }

    /**
     * Blocks until one whole frame has been read.
     */
    public abstract Frame read() throws IOException;

    public abstract int getLengthBytesCount();
}
