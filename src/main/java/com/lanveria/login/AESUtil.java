/*
 * Wraps AES in CBC mode with PKCS5 padding, so raw bytes can be turned into ciphertext and back
 * with a key and IV given as strings. Decryption only reverses encryption when it gets the same
 * two strings.
 */
package com.lanveria.login;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES帮助类
 * 
 */
public final class AESUtil {

	private static final String AES = "AES";
	private static final String AES_CBC = "AES/CBC/PKCS5Padding";

	/**
	 * 解密
	 */
	public static byte[] decrypt(String ivString, String keyString, byte[] decoded) throws Exception {
		// Key and IV are the strings' bytes in the platform charset, so the key must come to 16,
		// 24 or 32 bytes and the IV to exactly 16, or init throws.
		SecretKeySpec key = new SecretKeySpec(keyString.getBytes(), AES);
		Cipher cipher = Cipher.getInstance(AES_CBC);
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ivString.getBytes()));
		return cipher.doFinal(decoded);
	}

	/**
	 * 加密
	 */
	public static byte[] encrypt(String ivString, String keyString, byte[] encoded) throws Exception {
		SecretKeySpec key = new SecretKeySpec(keyString.getBytes(), AES);
		Cipher cipher = Cipher.getInstance(AES_CBC);
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(ivString.getBytes()));
		return cipher.doFinal(encoded);
	}

}
