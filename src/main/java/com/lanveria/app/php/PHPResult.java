package com.lanveria.app.php;

/**
 * Outcome of a server call: code 0 with the reply in json, or a negative error code.
 */
public class PHPResult {
	public int code;
	/**
	 * Set only on success; otherwise it keeps its earlier value.
	 */
	public String json;
}
