package com.welberen.m.authenticator;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	/**
	 * Decrypts Base64 data encrypted with AES/ECB/PKCS5Padding under the 16-character key.
	 *
	 * @return the text, or null where it can't be decrypted
	 */
	public static String decrypt(String data, String key) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			// The key must encode to 16, 24 or 32 UTF-8 bytes. Any other length fails init, and
			// the method returns null.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(UTF_8), "AES"));
			return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), UTF_8);
		} catch (Exception e) {
			return null;
		}
	}
}
