package pl.bralelix.perfectacontrol.features.management.qr;

import java.security.MessageDigest;

import pl.bralelix.perfectacontrol.cryptography.AesCryptographer;
import pl.bralelix.perfectacontrol.util.HexUtils;

/**
 * Class used to generate encrypted Qr Code.
 */
public class QrCodeEncryptor {

	/**
	 * Encrypts data into Qr Code.
	 *
	 * @param password  password for encrypting
	 * @param plainData data to be encrypted
	 * @return encrypted data
	 * @throws Exception no exceptions expected
	 */
	public static String encryptQRCode(String password, String plainData) throws Exception
	{

		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(password.getBytes());
		byte[] encryptionKey = md5.digest();

		AesCryptographer crypter = new AesCryptographer(encryptionKey);

		byte[] encryptedData = crypter.encrypt(plainData.getBytes());

		return HexUtils.fromByteArray(encryptedData);
	}
}
