/*
 * Reads one central frame for each call to read: first the fixed-size length field, then exactly
 * as many body bytes as it states. The frame it returns keeps the length bytes at its start, which
 * matches the byte positions CentralFrame reads from.
 */
package pl.bralelix.perfectacontrol.features.central.communication;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import pl.bralelix.perfectacontrol.communication.Frame;
import pl.bralelix.perfectacontrol.communication.FrameReader;
import pl.bralelix.perfectacontrol.util.ByteUtils;

/**
 * Reads central frames: a 4-byte big-endian length, then that many body bytes.
 */
public class CentralFrameReader extends FrameReader {

    /**
     * Wraps the stream passed to the superclass, for readFully, which blocks until every byte has
     * come or throws EOFException.
     */
    private final DataInputStream dataInputStream;

    public CentralFrameReader(InputStream inputStream) {
        super(inputStream);
        dataInputStream = new DataInputStream(inputStream);
    }

    @Override
    public Frame read() throws IOException {
        byte[] length = new byte[getLengthBytesCount()];
        dataInputStream.readFully(length);
        // A length field holding 32 gives a 36-byte array: the 4 length bytes plus 32 body bytes.
        byte[] bytes = new byte[length.length + ByteUtils.byteArrayToInt(length, 0, length.length)];
        // The length bytes are copied to the front because CentralFrame's positions start after
        // LENGTH_BYTES_COUNT.
        System.arraycopy(length, 0, bytes, 0, length.length);
        // If the stream ends in the middle of a frame, EOFException is thrown and no partial frame
        // is returned.
        dataInputStream.readFully(bytes, length.length, bytes.length - length.length);
        return new CentralFrame(bytes);
    }

    @Override
    public int getLengthBytesCount() {
        return CentralFrameBuilder.LENGTH_BYTES_COUNT;
    }
}
