package dorlaren.android.ontime.bauers.remote;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Makes the key that every request carries after the time handshake: the user name encrypted with
 * AES under a key drawn from the server's date key, in URL-safe Base64 so that it can be appended
 * to a query as it is.
 */
public class AESEncryptor {

	public static String getEncryptedKey(String tdsUser, String dateKey) throws GeneralSecurityException, IOException {
		byte[] keyBytes = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
				.digest(dateKey.getBytes("UTF-8")), 16);
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
		byte[] encrypted = cipher.doFinal((tdsUser + "|" + dateKey).getBytes("UTF-8"));
		return Base64.getUrlEncoder().withoutPadding().encodeToString(encrypted);
	}
}
