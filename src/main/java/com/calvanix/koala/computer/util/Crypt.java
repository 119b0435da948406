/*
 * Static crypto helpers. md5 gives a hex digest, desEncrypt and desDecrypt run a single-DES cipher
 * keyed from the key string's UTF-8 bytes, and makeMsgKey draws a random 8-character key.
 * desDecrypt reverses desEncrypt only with the same key, and any failure in either surfaces as
 * DESCryptException.
 */
package com.calvanix.koala.computer.util;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Digest and DES helpers of the push protocol. DES text is Base64 of the UTF-8 bytes.
 */
public class Crypt {
	/**
	 * 62 letters and digits; makeMsgKey picks each key character from these with equal chance.
	 */
	private static final String KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	/** Lower-case hex MD5 of the UTF-8 bytes */
	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// The & 0xff turns the signed byte into 0 to 255, so -1 prints as "ff"; every
				// digest gives 32 hex characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// The platform always supplies MD5 and UTF-8, so checked exceptions are only rewrapped
			// as unchecked ones.
			throw new RuntimeException(e);
		}
	}

	public static String desEncrypt(String text, String key) throws DESCryptException {
		try {
			return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new DESCryptException(e);
		}
	}

	public static String desDecrypt(String text, String key) throws DESCryptException {
		try {
			return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
		} catch (Exception e) {
			throw new DESCryptException(e);
		}
	}

	/** A random 8-character key for one connection's messages */
	public static String makeMsgKey() {
		SecureRandom random = new SecureRandom();
		StringBuilder sb = new StringBuilder();
		// Eight ASCII characters encode to exactly 8 UTF-8 bytes, which is the DES key length.
		for (int i = 0; i < 8; i++) {
			sb.append(KEY_CHARS.charAt(random.nextInt(KEY_CHARS.length())));
		}
		return sb.toString();
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		// DESKeySpec takes the first 8 bytes of the key; a key shorter than 8 bytes throws
		// InvalidKeyException, which the callers wrap as DESCryptException.
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8"))));
		return cipher;
	}
}
