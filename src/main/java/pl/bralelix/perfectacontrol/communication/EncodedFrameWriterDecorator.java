package pl.bralelix.perfectacontrol.communication;

import java.io.IOException;
import java.util.Arrays;

import pl.bralelix.perfectacontrol.cryptography.Cryptographer;

/**
 * Encrypts frames before the wrapped writer sends them. The length field (the first
 * lengthBytesCount bytes) stays in clear; the body after it is encrypted. The cipher keeps the
 * body's length, so the length field stays right.
 */
public class EncodedFrameWriterDecorator extends FrameWriter {

    private final FrameWriter writer;
    private final Cryptographer cryptographer;
    private final int lengthBytesCount;

    public EncodedFrameWriterDecorator(FrameWriter writer, Cryptographer cryptographer, int lengthBytesCount) {
        super(null);
        this.writer = writer;
        this.cryptographer = cryptographer;
        this.lengthBytesCount = lengthBytesCount;
    }

    @Override
    public void write(Frame frame) throws IOException {
        byte[] bytes = frame.getBytes();
        byte[] body = cryptographer.encrypt(Arrays.copyOfRange(bytes, lengthBytesCount, bytes.length));
        byte[] encoded = Arrays.copyOf(bytes, lengthBytesCount + body.length);
        System.arraycopy(body, 0, encoded, lengthBytesCount, body.length);
        writer.write(new Frame(encoded));
    }
}
