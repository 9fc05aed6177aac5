/*
 * Answers requests carried in Android Message objects about installed apps and APK files: each
 * handler reads a JSON string under the bundle key "data", looks up the named package or archive
 * through PackageManager, and then either launches the app or reports its details. The two info
 * handlers build a string map holding package_exist and, when the package is found, its version
 * code, version name and package name. They deliver that map as JSON to Lua on the Lua thread
 * under the events getInstalledAppInfo or getUninstallApkInfo. Failed lookups come back as null or
 * false rather than as exceptions.
 */
package com.lanveria.downloader.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Message;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.made.AppActivity;
import com.lanveria.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 应用相关事件检测工具类
 */
public class AppCheckHelper {
	/**
	 * 使用指定的应用包名打开应用
	 * 
	 * @param context
	 * @param msg
	 *            data中带有应用包名package_name
	 */
	public static void startNewApp(Context context, Message msg) {

		try {
			// The bundle value must be a JSON object string such as
			// {"package_name":"com.example.app"}; a missing key or bad JSON throws and lands in
			// the catch below, so nothing is launched.
			String str = msg.getData().getString("data");
			JSONObject json = new JSONObject(str);
			String packageName = json.getString("package_name");
			// The installed check guards the launch; an app that is absent is ignored and no
			// callback is made.
			if (AppCheckHelper.isAppInstalled(context, packageName)) {
				Intent intent = context.getPackageManager()
						.getLaunchIntentForPackage(packageName);
				context.startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 获得应用信息
	 * 
	 * @param context
	 * @param msg
	 *            data中带有应用包名package_name
	 */
	public static void getAppInfo(Context context, Message msg) {
		try {
			String str = msg.getData().getString("data");
			JSONObject json = new JSONObject(str);
			final String packageName = json.getString("package_name");
			// Resolves to the String overload below, which returns null instead of throwing when
			// the package is not installed.
			PackageInfo info = AppCheckHelper.getAppInfo(context, packageName);
			final Map<String, String> map = new HashMap<String, String>();
			if (info != null) {
				map.put("package_exist", "true");
				// versionCode is an int, so it is concatenated with an empty string to fit the
				// string map; for example 42 becomes "42".
				map.put("package_version_code", info.versionCode + "");
				map.put("package_version_name", info.versionName);
				map.put("package_name", info.packageName);
			} else {
				map.put("package_exist", "false");
			}
			final JsonUtil util = new JsonUtil(map);
			// The Lua event is posted to the Lua thread instead of being raised on the calling
			// thread; util is final so the anonymous Runnable can capture it.
			AppActivity.mActivity.runOnLuaThread(new Runnable() {
				@Override
				public void run() {
					HandlerManager.getHandlerManager().luaCallEvent("getInstalledAppInfo",
							util.toString());
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获得指定apk安装包的应用信息
	 * 
	 * @param context
	 * @param msg
	 *            data中带有apk安装包路径apk_path
	 */
	public static void getApkInfo(Context context, Message msg) {
		try {
			String str = msg.getData().getString("data");
			JSONObject json = new JSONObject(str);
			// apk_path is a file system path to the archive, passed unchanged to
			// getPackageArchiveInfo.
			String apk = json.getString("apk_path");
			PackageInfo info = AppCheckHelper.getUninstalledApkInfo(context,
					apk);
			final Map<String, String> map = new HashMap<String, String>();
			if (info != null) {
				map.put("package_exist", "true");
				map.put("package_version_code", info.versionCode + "");
				map.put("package_version_name", info.versionName);
				map.put("package_name", info.packageName);
			} else {
				map.put("package_exist", "false");
			}
			final JsonUtil util = new JsonUtil(map);
			AppActivity.mActivity.runOnLuaThread(new Runnable() {
				@Override
				public void run() {
					HandlerManager.getHandlerManager().luaCallEvent("getUninstallApkInfo",
							util.toString());
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 判断应用是否已经安装
	 * 
	 * @param context
	 *            上下文
	 * @param packagename
	 *            要判断的应用包名
	 * @return 已安装返回true
	 */
	public static boolean isAppInstalled(Context context, String packagename) {
		PackageManager packageManager = context.getPackageManager();
		try {
			// GET_ACTIVITIES also requests activity details, though only whether a result exists
			// is used here.
			PackageInfo packageInfo = packageManager.getPackageInfo(packagename,
					PackageManager.GET_ACTIVITIES);
			if (packageInfo != null) {
				return true;
			} else {
				return false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 获得已经安装的应用信息，如果应用没安装则返回null，可以安装通过PackageInfo的成员获得应用的信息， 如应用版本，包名等
	 * 
	 * @param context
	 *            上下文
	 * @param packagename
	 *            要获得信息的应用包名
	 * @return 应用信息，未安装时为null
	 */
	public static PackageInfo getAppInfo(Context context, String packagename) {
		PackageInfo packageInfo = null;

		PackageManager pm = context.getPackageManager();
		try {
			packageInfo = pm.getPackageInfo(packagename,
					PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return packageInfo;
	}

	/**
	 * 获得未安装的一个apk信息
	 * 
	 * @param context
	 * @param apk
	 *            安装包文件路径
	 * @return null 表示apk不合法
	 */
	public static PackageInfo getUninstalledApkInfo(Context context, String apk) {
		PackageManager pm = context.getPackageManager();
		// Parses the archive without installing it; PackageManager returns null when the file
		// cannot be parsed as a package, which the caller reports as package_exist false.
		PackageInfo info = pm.getPackageArchiveInfo(apk,
				PackageManager.GET_ACTIVITIES);
		return info;
	}
}
