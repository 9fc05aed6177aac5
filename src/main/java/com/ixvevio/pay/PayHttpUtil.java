package com.ixvevio.pay;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;

final class PayHttpUtil {

	static HttpClient createClient() {
		return HttpClients.createDefault();
	}

	/**
	 * The form body of the fields plus "sign": the MD5 of the fields sorted by name, each as
	 * "name=value&", followed by the secret.
	 */
	static String buildRequestBody(Map<String, String> fields, String secret) {
		StringBuilder signText = new StringBuilder();
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		// TreeMap uses plain String order, so "B" sorts before "a".
		for (Map.Entry<String, String> field : new TreeMap<String, String>(fields).entrySet()) {
			signText.append(field.getKey()).append('=').append(field.getValue()).append('&');
			pairs.add(new BasicNameValuePair(field.getKey(), field.getValue()));
		}
		signText.append(secret);
		// Added last, after the sorted fields.
		pairs.add(new BasicNameValuePair("sign", DigestUtils.md5Hex(signText.toString())));
		return URLEncodedUtils.format(pairs, "UTF-8");
	}
}
