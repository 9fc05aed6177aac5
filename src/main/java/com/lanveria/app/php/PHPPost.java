/*
 * Makes blocking HTTP calls over HttpURLConnection, each with a 10 s connect and read timeout and
 * always disconnected in finally.
 */
package com.lanveria.app.php;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class PHPPost {

	/**
	 * Fetches an image with HTTP GET and decodes it; null on any failure.
	 */
	public static Bitmap loadPic(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Any status other than 200 gives null without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				// decodeStream also returns null when the bytes are not an image.
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Posts api as the form field "api"; on HTTP 200 result.code is 0 and result.json holds the
	 * reply, otherwise result.code is -2.
	 */
	public static boolean post(String url, String api, PHPResult result) {
		// Set before anything else, so every failing return leaves -2.
		result.code = -2;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			// The whole body is one field, api=value, URL-encoded as UTF-8; "a b" is sent as
			// api=a+b.
			out.write(("api=" + URLEncoder.encode(api, "UTF-8")).getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// Reads until end of stream, which read() signals with -1.
			while ((n = in.read(buffer)) > 0) {
				reply.write(buffer, 0, n);
			}
			in.close();
			// Code and reply are set only after the full body was read, so an exception while
			// reading leaves -2 and no json.
			result.code = 0;
			result.json = reply.toString("UTF-8");
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
