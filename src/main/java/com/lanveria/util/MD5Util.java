package com.lanveria.util;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.entity.encry.Md5;
import com.lanveria.made.AppActivity;

import java.util.TreeMap;

public class MD5Util {

	/**
	 * Checks the merged APK at "patchUpdate"/"newApkPath" against the MD5 Lua put in
	 * "patchUpdate"/"md5"; event VerifyMD5 gets {"result":1} on a match and {"result":0}
	 * otherwise, an unreadable file included.
	 */
	public static void startVerify() {
		String newApkPath = AppActivity.dict_get_string("patchUpdate", "newApkPath");
		String md5 = AppActivity.dict_get_string("patchUpdate", "md5");
		// An unset path or an unreadable file gives null, and therefore result 0.
		String fileMd5 = Md5.hashFile(newApkPath);
		TreeMap<String, Object> map = new TreeMap<String, Object>();
		// The comparison ignores case because hashFile gives lower-case hex and Lua's value may be
		// upper-case. A null md5 never matches.
		map.put("result", fileMd5 != null && fileMd5.equalsIgnoreCase(md5) ? 1 : 0);
		HandlerManager.getHandlerManager().luaCallEvent("VerifyMD5", new JsonUtil(map).toString());
	}
}
