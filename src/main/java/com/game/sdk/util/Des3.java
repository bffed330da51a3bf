/*
 * Encrypts and decrypts strings with Triple DES in CBC mode with PKCS5 padding under one fixed key
 * and IV, and carries the ciphertext as Base64 text. Both public methods build a fresh Cipher
 * through cipher() on each call, so no cipher state is shared between calls.
 */
package com.game.sdk.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * 3DES 加解密：存入数据库的帐号信息先加密再以 Base64 文本保存
 */
public class Des3 {
	// 密钥(24 字节)
	private final static String secretKey = "gamesdk-userstore-desKey";
	// 向量(8 字节)
	private final static String iv = "01234567";

	/**
	 * 加密
	 *
	 * @param plainText 明文
	 * @return Base64 密文
	 */
	public static String encode(String plainText) {
		try {
			// Padding rounds the output up to whole 8-byte blocks: 5 UTF-8 bytes become 8 bytes,
			// which NO_WRAP encodes as 12 Base64 characters with no line breaks.
			byte[] encryptData = cipher(Cipher.ENCRYPT_MODE).doFinal(plainText.getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(encryptData, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 解密。Base64 以外的字符(如密码前的 "@")在解码时跳过
	 *
	 * @param encryptText Base64 密文
	 * @return 明文
	 */
	public static String decode(String encryptText) {
		try {
			byte[] decryptData = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(encryptText, Base64.DEFAULT));
			return new String(decryptData, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			// A wrong key, corrupted text or bad padding surfaces here as an unchecked
			// IllegalArgumentException.
			throw new IllegalArgumentException(e);
		}
	}

	private static Cipher cipher(int mode) throws GeneralSecurityException {
		DESedeKeySpec spec = new DESedeKeySpec(secretKey.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		cipher.init(mode, SecretKeyFactory.getInstance("desede").generateSecret(spec),
				new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
		return cipher;
	}
}
