/*
 * Collects total and available device memory in megabytes and reports both to a Lua callback as
 * JSON. The total comes from the first line of the kernel's meminfo file and the available amount
 * from the activity manager. Both are read on the calling thread before the report is posted to
 * the Lua thread.
 */
package com.lanveria.util;

import android.app.ActivityManager;
import android.content.Context;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.enginetexas.Game;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.TreeMap;

public class MemoryUtil {
	private final static String MEMINFO_Path = "/proc/meminfo";
	private final static String LOG_TAG = "MemoryUtil";

	/**
	 * 获取内存信息（总内存 可用内存）
	 * @param mstrDicName 回调lua端函数名
	 */
	public static void getMemory(String mstrDicName) {
		final String strDicName = mstrDicName;
		// Read here on the caller's thread and captured as finals for the posted task.
		final String totalMem = getTotalMemory();
		final String availMem = getAvailMemory();

		Game.mActivity.runOnLuaThread(new Runnable() {
			@Override
			public void run() {
				// 封装json格式
				TreeMap<String, Object> memoryInfo = new TreeMap<String, Object>();
				memoryInfo.put("totalMem", totalMem);
				memoryInfo.put("availMem", availMem);
				JsonUtil infoJson = new JsonUtil(memoryInfo);
				String str = infoJson.toString();

				Log.i(LOG_TAG, "getMemory()--" + str);
				HandlerManager.getHandlerManager().luaCallEvent(strDicName, str);
			}
		});

	}

	/**
	 * 获取设备总内存大小
	 * @return 内存大小 （单位兆）
	 */
	public static String getTotalMemory() {
		// Stays 0 if the file can't be read, so the result is "0" rather than an error.
		long totalSize = 0;
		String memInfoLine[];
		try {
			FileReader localFileReader = new FileReader(MEMINFO_Path);
			BufferedReader localBufferedReader = new BufferedReader(localFileReader, 8192);
			// 读取meminfo第一行，系统总内存
			memInfoLine = localBufferedReader.readLine().split("\\s+");
			// A first line such as "MemTotal: 3891234 kB" splits to the kilobyte count at index 1,
			// and 3891234 / 1024 gives 3800 MB.
			totalSize = Integer.valueOf(memInfoLine[1]).intValue() / 1024;
			localBufferedReader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		Log.i(LOG_TAG, "getTotalMemory()--" + totalSize);
		return String.valueOf(totalSize);
	}

	/**
	 * 获取设备当前可用内存大小
	 * @return 以M为单位的容量
	 */
	public static String getAvailMemory() {// 获取android当前可用内存大小
		ActivityManager am = (ActivityManager) Game.mActivity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		// availMem is in bytes, so the division by 1024*1024 turns 2147483648 into 2048 MB.
		am.getMemoryInfo(mi);
		// 当前系统的可用内存
		long availSize = mi.availMem / (1024 * 1024);
		Log.i(LOG_TAG, "getAvailMemory()--" + availSize);
		return String.valueOf(availSize);
	}

}
