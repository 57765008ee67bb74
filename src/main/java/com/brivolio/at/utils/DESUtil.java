/*
 * Encrypts and decrypts strings with DES under a key built from a fixed password string, carrying
 * the ciphertext as Base64 text. encryptString turns UTF-8 bytes into Base64 through desCrypto,
 * and decodString reverses this through decrypt. A round trip works only when both sides use the
 * same password. Cipher.getInstance("DES") takes the provider's default mode and padding.
 */
package com.brivolio.at.utils;

import com.brivolio.at.encoder.BASE64Decoder;
import com.brivolio.at.encoder.BASE64Encoder;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DESUtil {
	private final static String TAG = DESUtil.class.getSimpleName();
	public static byte[] desCrypto(byte[] datasource, String password) {
		try {
			SecureRandom random = new SecureRandom();
			// DESKeySpec uses only the first 8 bytes of the password. Fewer than 8 bytes throws
			// InvalidKeyException, which is caught here and turned into a null return.
			DESKeySpec desKey = new DESKeySpec(password.getBytes());
			// create a key factory
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			// Key object
			SecretKey securekey = keyFactory.generateSecret(desKey);
			// Encryption object
			Cipher cipher = Cipher.getInstance("DES");
			// initialization, set to encrypted mode
			cipher.init(Cipher.ENCRYPT_MODE, securekey, random);
			// Encrypt data
			return cipher.doFinal(datasource);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	// Decoding
	private static byte[] decrypt(byte[] src, String password) throws Exception {
		// DES algorithm requires a trusted random number source
		SecureRandom random = new SecureRandom();

		// rely on the original password to create a DESKeySpec (object),
		DESKeySpec desKey = new DESKeySpec(password.getBytes());
		// create a key factory,
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		// convert DESKeySpec object to a SecretKey object
		SecretKey securekey = keyFactory.generateSecret(desKey);
		// Cipher object to actually decipher
		Cipher cipher = Cipher.getInstance("DES");
		// initialization, set to decrypted mode
		cipher.init(Cipher.DECRYPT_MODE, securekey, random);

		// Unlike desCrypto, failures here are thrown to the caller. A wrong password or damaged
		// input makes doFinal throw.
		return cipher.doFinal(src);
	}

	public static String encryptString(String str) throws Exception {
		 String password = "DES_KEY_PLACEHOLDER";
		String strEn = "";
		// A null or empty input returns "" without encrypting.
		if (str != null && str.length() > 0) {
			byte[] sb = str.getBytes("utf-8");
			byte[] nsb = desCrypto(sb, password);
			strEn = new BASE64Encoder().encode(nsb);
		}
		return strEn;
	}

	public static String decodString(String str) throws Exception {
		String password = "DES_KEY_PLACEHOLDER";
		BASE64Decoder base64De = new BASE64Decoder();
		byte[] byteMi = base64De.decodeBuffer(str);
		byte[] byteMing = decrypt(byteMi, password);
		return new String(byteMing,"utf-8");
	}
	
	 /**
	  * Standalone entry point: decodes a fixed Base64 string with the same steps as decodString
	  * and logs the plain text.
	  */
	 public static void main(String[] args) throws Exception{
	 String password = "DES_KEY_PLACEHOLDER";
	 String strMi = "p2AkZdmhUJ1YwUXeJIoCINGqRUeiiQamOzrjgqp6vYezfAqojh+LUw==";
	 BASE64Decoder base64De = new BASE64Decoder();
	 byte[] byteMi = base64De.decodeBuffer(strMi);
	 byte[] byteMing = decrypt(byteMi, password);
	 XLog.d(TAG, new String(byteMing, "utf-8"));
	 }
}
