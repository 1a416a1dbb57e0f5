package pl.bralelix.perfectacontrol.communication;

import java.io.IOException;
import java.util.Arrays;

import pl.bralelix.perfectacontrol.cryptography.Cryptographer;

/**
 * Decrypts the frames of the reader it wraps. The length field (the first lengthBytesCount
 * bytes) travels in clear; everything after it is decrypted. The frame the wrapped reader made is
 * returned, now holding the clear bytes, so it keeps its own type.
 */
public class EncodedFrameReaderDecorator extends FrameReader {

    private final FrameReader reader;
    private final Cryptographer cryptographer;
    private final int lengthBytesCount;

    public EncodedFrameReaderDecorator(FrameReader reader, Cryptographer cryptographer, int lengthBytesCount) {
        super(null);
        this.reader = reader;
        this.cryptographer = cryptographer;
        this.lengthBytesCount = lengthBytesCount;
    }

    @Override
    public int available() throws IOException {
        return reader.available();
    }

    @Override
    public Frame read() throws IOException {
        Frame frame = reader.read();
        byte[] bytes = frame.getBytes();
        byte[] body = cryptographer.decrypt(Arrays.copyOfRange(bytes, lengthBytesCount, bytes.length));
        byte[] clear = Arrays.copyOf(bytes, lengthBytesCount + body.length);
        System.arraycopy(body, 0, clear, lengthBytesCount, body.length);
        frame.setBytes(clear);
        return frame;
    }

    @Override
    public int getLengthBytesCount() {
        return lengthBytesCount;
    }
}
