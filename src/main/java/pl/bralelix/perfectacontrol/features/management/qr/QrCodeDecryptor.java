package pl.bralelix.perfectacontrol.features.management.qr;

import java.nio.charset.Charset;
import java.security.MessageDigest;

import pl.bralelix.perfectacontrol.cryptography.AesCryptographer;
import pl.bralelix.perfectacontrol.util.HexUtils;

/**
 * Class used for decoding QrCodes
 */
public class QrCodeDecryptor {

	/**
	 * Decrypts data from Qr Code.<br> Returns null if decryption fails.
	 *
	 * @param qrcodeData encrypted data from QRCode
	 * @param password   user password, which is secret for data
	 * @return Decrypted data
	 */
	public static String decryptQRCode(String qrcodeData, String password)
	{
		String result = null;
		try
		{
			byte[] data = HexUtils.toByteArray(qrcodeData);

			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(password.getBytes());
			byte[] decryptionKey = md5.digest();

			AesCryptographer decrypter = new AesCryptographer(decryptionKey);

			byte[] decryptedData = decrypter.decrypt(data);

			result = new String(decryptedData, Charset.forName("UTF-8"));
		}
		catch (Exception e)
		{
			// failure leaves the result as null
		}

		return result;
	}
}
