/*
 * Keeps the running Application in a static field set in onCreate, registers the crash handler,
 * and offers a seeded one-byte XOR plus Base64 encoder and an MD5 hex digest.
 */
package com.lanveria.common;

import android.app.Application;
import android.util.Base64;

import com.lanveria.app.debug.CrashHandler;

import org.apache.commons.codec.digest.DigestUtils;

public class LanveriaApp extends Application {
	private static LanveriaApp application;
	/** 随机游客：每次生成新的macID */
	public static boolean isDebug = false;

	public static LanveriaApp getApplication() {
		return application;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		application = this;
		new CrashHandler(this).register();
	}

	/**
	 * Each byte XOR the seed, then Base64 without line breaks.
	 */
	public String encode1(byte[] data, int seed) {
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			// Only the seed's low 8 bits matter after the byte cast: seed 0x1FF gives the same
			// output as 0xFF.
			out[i] = (byte) (data[i] ^ seed);
		}
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	/**
	 * Lower-case hex MD5 of the bytes.
	 */
	public String encode2(byte[] data) {
		return DigestUtils.md5Hex(data);
	}
}
