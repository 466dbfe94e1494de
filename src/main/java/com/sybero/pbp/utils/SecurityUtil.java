package com.sybero.pbp.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digest helpers for passwords and request MACs.
 */
public class SecurityUtil {
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private SecurityUtil() {
	}

	/**
	 * @return the MD5 of the UTF-8 bytes of input as 32 lowercase hex digits
	 */
	public static String generateMD5(String input) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(input.getBytes(Charset.forName("UTF-8")));
			char[] out = new char[digest.length * 2];
			for (int i = 0; i < digest.length; i++) {
				out[i * 2] = HEX[(digest[i] >> 4) & 0x0f];
				out[i * 2 + 1] = HEX[digest[i] & 0x0f];
			}
			return new String(out);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("MD5 is not available", e);
		}
	}
}
