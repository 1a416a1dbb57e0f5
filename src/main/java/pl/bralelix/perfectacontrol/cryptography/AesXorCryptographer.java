package pl.bralelix.perfectacontrol.cryptography;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with each block XORed with the previous cipher block before it is enciphered (CBC). The
 * choices both ends of a central connection share:
 * <ul>
 * <li>the key bytes are used as given, so 16, 24 or 32 bytes (code + device id + code is 24
 * bytes, AES-192);</li>
 * <li>every call starts a new chain from a zero block, no state is kept between calls, so one
 * instance serves both directions; the random bytes at the start of every frame and of the
 * authorization block keep equal plaintexts from giving equal ciphertexts;</li>
 * <li>no padding: the data must be whole 16-byte blocks (the frame builder pads) and keeps its
 * length.</li>
 * </ul>
 */
public class AesXorCryptographer implements Cryptographer {

    private static final String TRANSFORMATION = "AES/CBC/NoPadding";
    private static final int BLOCK_SIZE = 16;

    private final SecretKeySpec key;

    public AesXorCryptographer(byte[] key) {
        this.key = new SecretKeySpec(key, "AES");
    }

    @Override
    public byte[] encrypt(byte[] data) {
        try {
            return cipher(Cipher.ENCRYPT_MODE).doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Cannot encrypt " + data.length + " bytes", e);
        }
    }

    @Override
    public byte[] decrypt(byte[] data) throws IOException {
        try {
            return cipher(Cipher.DECRYPT_MODE).doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot decrypt " + data.length + " bytes", e);
        }
    }

    private Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, key, new IvParameterSpec(new byte[BLOCK_SIZE]));
        return cipher;
    }
}
