package com.lanveria.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * gzip for text handed between Lua and Java. The compressed bytes travel as text in outCharset
 * (zipString) or srcCharset (unzipString); ISO-8859-1 keeps one char per byte, so the two are
 * exact inverses.
 */
public class GZIPUtil {

	/**
	 * gzips content encoded in srcCharset. outCharset is the charset the caller writes the
	 * bytes in; the bytes do not depend on it.
	 */
	public static byte[] zipString(String content, String srcCharset, String outCharset)
			throws UnsupportedEncodingException {
		// outCharset plays no part in the compressed bytes.
		byte[] src = content.getBytes(srcCharset);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			GZIPOutputStream gzip = new GZIPOutputStream(out);
			gzip.write(src);
			// close() writes the gzip trailer; toByteArray before it would give truncated data.
			gzip.close();
		} catch (IOException e) {
			// Writing to a ByteArrayOutputStream does not throw IOException, so this is wrapped as
			// unchecked.
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	/**
	 * Takes the compressed bytes back from text in srcCharset and returns the gunzipped text
	 * decoded as outCharset.
	 */
	public static String unzipString(String text, String srcCharset, String outCharset)
			throws UnsupportedEncodingException {
		// Only a one-byte-per-char charset such as ISO-8859-1 gives back the exact compressed
		// bytes.
		byte[] zipped = text.getBytes(srcCharset);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			GZIPInputStream gunzip = new GZIPInputStream(new ByteArrayInputStream(zipped));
			byte[] buffer = new byte[4096];
			int n;
			// read returns -1 at end of stream; the buffer holds 4096 bytes at a time.
			while ((n = gunzip.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			gunzip.close();
		} catch (IOException e) {
			// Text that is not gzip data ends up here.
			throw new IllegalArgumentException(e);
		}
		return new String(out.toByteArray(), outCharset);
	}
}
