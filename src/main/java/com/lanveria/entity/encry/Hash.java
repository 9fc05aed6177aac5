package com.lanveria.entity.encry;

import com.lanveria.common.LanveriaApp;

/**
 * Fingerprint of the installed package.
 */
public class Hash {

	/**
	 * MD5 of the installed APK file, or null when it cannot be read.
	 */
	public String giveHash() {
		// sourceDir is the installed APK's path; this needs LanveriaApp.onCreate to have run.
		return Md5.hashFile(LanveriaApp.getApplication().getApplicationInfo().sourceDir);
	}
}
