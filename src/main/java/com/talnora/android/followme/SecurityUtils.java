package com.talnora.android.followme;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashing and decryption for data the server encrypts (registrants, encrypted show rows).
 * Encrypted data is AES/CBC/PKCS5Padding with the 16-byte IV in front of the cipher text; the key
 * is normally SHAHash of a shared string (SHA-256, so AES-256).
 */
public class SecurityUtils {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final int IV_LENGTH = 16;

	/**
	 * @return the lower-case hex MD5 of the UTF-8 text
	 */
	public static String md5(String s) {
		return toHex(digest("MD5", s));
	}

	/**
	 * @return the SHA-256 of the UTF-8 text (32 bytes, an AES-256 key)
	 */
	public static byte[] SHAHash(String s) {
		return digest("SHA-256", s);
	}

	/**
	 * @param data IV (16 bytes) followed by the AES/CBC/PKCS5Padding cipher text
	 * @return the clear bytes; throws IllegalArgumentException when the data cannot be decrypted
	 */
	public static byte[] decrypt(byte[] key, byte[] data) {
		if (key == null || data == null || data.length <= IV_LENGTH) {
			throw new IllegalArgumentException("nothing to decrypt");
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
					new IvParameterSpec(Arrays.copyOfRange(data, 0, IV_LENGTH)));
			return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		} catch (Exception e) {
			throw new IllegalArgumentException("decryption failed", e);
		}
	}

	private static byte[] digest(String algorithm, String s) {
		try {
			return MessageDigest.getInstance(algorithm).digest(s.getBytes(UTF8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return hex.toString();
	}
}
