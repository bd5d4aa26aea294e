/*
 * Hashes a password together with a user name and returns the digest as Base64 text, using SHA-1
 * unless another algorithm name is given. Each instance keeps one MessageDigest and locks it while
 * encoding, so concurrent calls on the same encoder do not interleave.
 */
package com.rentedex.uc.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Base64;

public class NewMessageEncoder {

	MessageDigest digester;

	public NewMessageEncoder() throws NoSuchAlgorithmException {
		this("SHA-1");
	}

	public NewMessageEncoder(String digesterName)
			throws NoSuchAlgorithmException {
		// An unknown algorithm name throws NoSuchAlgorithmException from the constructor.
		digester = MessageDigest.getInstance(digesterName);
	}

	public String getAlgorithm() {
		return digester.getAlgorithm();
	}

	public String encode(String userName, String clearTextPassword)
			throws SecurityException, UnsupportedEncodingException {
		synchronized (digester) {
			digester.reset();
			// 第一次对密码明文做摘要
			byte[] digestedPassword = digester.digest(clearTextPassword
					.getBytes("GBK"));
			// 再次摘要：用户名在前，上次的摘要结果在后
			digester.update(userName.getBytes("GBK"));
			// The second digest covers the GBK user-name bytes followed by the first digest.
			// Calling digest also resets the digester for the next call.
			digestedPassword = digester.digest(digestedPassword);
			return new String(Base64.encodeBase64(digestedPassword));
		}
	}
}
