package pl.bralelix.perfectacontrol.cryptography;

import java.io.IOException;

/**
 * Two-way cipher used on a connection.
 */
public interface Cryptographer {

    byte[] encrypt(byte[] data);

    byte[] decrypt(byte[] data) throws IOException;
}
