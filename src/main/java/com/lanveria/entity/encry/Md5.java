package com.lanveria.entity.encry;

import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Lower-case hex MD5 digests.
 */
public class Md5 {

	public static String hash(String s) {
		// The string is hashed as its UTF-8 bytes.
		return DigestUtils.md5Hex(s);
	}

	/**
	 * The digest of a file's bytes, or null when it cannot be read.
	 */
	public static String hashFile(String path) {
		try {
			InputStream in = new FileInputStream(path);
			try {
				// The whole stream is read. The finally closes it even when reading fails, and any
				// exception, a null path included, gives null.
				return DigestUtils.md5Hex(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
