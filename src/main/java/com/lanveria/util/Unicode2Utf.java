package com.lanveria.util;

/**
 * Turns Java-style escapes such as "\u5fb7" into the characters they stand for.
 */
public class Unicode2Utf {

	/**
	 * Every backslash-u followed by four hex digits becomes its character; everything else,
	 * including a malformed escape, is kept as it is.
	 */
	public static String conver2utf(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		int i = 0;
		while (i < s.length()) {
			int code = -1;
			if (s.startsWith("\\u", i) && i + 6 <= s.length()) {
				code = 0;
				for (int j = i + 2; j < i + 6 && code >= 0; j++) {
					int digit = Character.digit(s.charAt(j), 16);
					// A non-hex digit sets code to -1, which stops the loop. For example, "5fb7"
					// gives 0x5fb7.
					code = digit < 0 ? -1 : code * 16 + digit;
				}
			}
			if (code >= 0) {
				// Each escape yields one char, so a surrogate pair written as two escapes joins
				// back into one character.
				sb.append((char) code);
				i += 6;
			} else {
				sb.append(s.charAt(i));
				i++;
			}
		}
		return sb.toString();
	}
}
