/*
 * Writes each frame's bytes as they are in one write, then flushes so the frame is sent at once.
 */
package pl.bralelix.perfectacontrol.communication;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes whole frames to a stream.
 */
public class FrameWriter {

    private final OutputStream outputStream;

    public FrameWriter(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public void write(Frame frame) throws IOException {
        outputStream.write(frame.getBytes());
        outputStream.flush();
    }
}
