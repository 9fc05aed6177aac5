package com.ixvevio.pay;

/**
 * The merchant's key, sent with each request, and secret, used only to sign it.
 */
public class PayParams {
	/**
	 * Package-private: only classes in com.ixvevio.pay read them.
	 */
	final String key;
	final String secret;

	public PayParams(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}
