/*
 * authcode encrypts or decrypts a string with a DES key built from another string, turning
 * ciphertext into Base64 text and back. Every failure is printed and turned into "". Because of
 * that, a caller cannot tell a failed decrypt from a decrypt whose plaintext really was empty.
 */
package com.rentedex.uc.utils;

import org.apache.commons.codec.binary.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES 加解密：保存在本地的登录密码用它加密。
 * 密钥取 key 的 UTF-8 字节前 8 个字节，DES/ECB/PKCS5Padding，密文用 Base64 存成文本。
 */
public class DES {

	private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";
	private static final String CHARSET = "UTF-8";

	/**
	 * @param text
	 *            ENCODE 时为明文，DECODE 时为 Base64 密文
	 * @param operation
	 *            "ENCODE" 加密，"DECODE" 解密
	 * @param key
	 *            密钥（至少 8 个字节）
	 * @return 加密得到 Base64 密文，解密得到明文；出错（如密文损坏、密钥不对）返回 ""
	 */
	public String authcode(String text, String operation, String key) {
		try {
			// Any other value decrypts, including null or a lowercase "encode".
			boolean encode = "ENCODE".equals(operation);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(encode ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, getKey(key));
			if (encode) {
				// US-ASCII is enough here because Base64 output holds only ASCII characters.
				byte[] encrypted = cipher.doFinal(text.getBytes(CHARSET));
				return new String(Base64.encodeBase64(encrypted), "US-ASCII");
			} else {
				byte[] decrypted = cipher.doFinal(Base64.decodeBase64(text.getBytes("US-ASCII")));
				return new String(decrypted, CHARSET);
			}
		} catch (GeneralSecurityException | UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}

	private SecretKey getKey(String key) throws GeneralSecurityException, UnsupportedEncodingException {
		// A key shorter than 8 UTF-8 bytes makes DESKeySpec throw InvalidKeyException, which
		// authcode catches and turns into "".
		DESKeySpec keySpec = new DESKeySpec(key.getBytes(CHARSET));
		return SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
	}
}
