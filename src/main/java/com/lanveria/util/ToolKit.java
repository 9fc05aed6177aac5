/*
 * Static helpers that report network state to Lua as JSON strings, open the system wireless
 * settings, and produce device identifiers. getUUID keeps one random UUID in two stores: the
 * private preferences file uuid_file and a properties file on external storage. It copies a value
 * into whichever store lacks it or differs, and the preference value takes precedence. The network
 * and settings helpers go through Game.mActivity, while getUUID uses the context passed to it.
 */
package com.lanveria.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.enginetexas.Game;
import com.lanveria.made.APNUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.UUID;

public class ToolKit {
	private Context ctx;

	public ToolKit(Context ctx) {
		super();
		this.ctx = ctx;
	}

	public static void GetNetworkAvailability() {

		boolean result = APNUtil.isNetworkAvailable(Game.mActivity);

		String callBack = "";
		if (result) {
			// An available network maps to 0 and an unavailable one to 1, so a connected device
			// sends {"isNetwork":0}. GetNetworkActivity encodes its result the same way.
			callBack = "{\"isNetwork\":0}";
		} else {
			callBack = "{\"isNetwork\":1}";
		}
		HandlerManager.getHandlerManager().luaCallEvent("GetNetworkAvailability", callBack);
	}

	public static void GetNetworkActivity() {
		boolean result = APNUtil.isActiveNetworkAvailable(Game.mActivity);
		String callBack = "";
		if (result) {
			callBack = "{\"isActiveNetwork\":0}";
		} else {
			callBack = "{\"isActiveNetwork\":1}";
		}
		HandlerManager.getHandlerManager().luaCallEvent("GetNetworkActivity", callBack);
	}

	public static void setNetworkMethod() {
		Intent intent = null;
		// Above API level 10 the public ACTION_WIRELESS_SETTINGS action is used. On level 10 and
		// below, the settings component is named directly.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
		} else {
			intent = new Intent();
			ComponentName component = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");
			intent.setComponent(component);
			intent.setAction(Intent.ACTION_VIEW);
		}
		Game.mActivity.startActivity(intent);
	}

	/**
	 * 获得设备ID;若系统版本过低，没有TelephonyManager部件的情况下，可能会取不到，取默认值""
	 * 
	 * @return 设备ID
	 */
	public static String getMachineId() {
		// Same fallback chain as SimUtil.getDeviceId: the device ID, then the Wi-Fi MAC address,
		// then an empty string.
		String machineId = null;
		TelephonyManager tm = (TelephonyManager) Game.mActivity.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
			machineId = tm.getDeviceId();
		if (machineId == null) {
			WifiManager wifiMgr = (WifiManager) Game.mActivity.getApplication().getSystemService(Context.WIFI_SERVICE);
			if (wifiMgr != null) {
				WifiInfo wifiinfo = wifiMgr.getConnectionInfo();
				if (wifiinfo != null)
					machineId = wifiinfo.getMacAddress();
			}
		}
		if (machineId == null)
			machineId = "";

		return machineId;
	}

	/**
	 * 一处获取，处处可用：uuid 同时保存在 SharedPreferences 和 SD 卡文件中，并保持两者一致
	 */
	public static String getUUID(Context ctx) {
		String uuid = null;
		SharedPreferences preferences = ctx.getSharedPreferences("uuid_file", Context.MODE_PRIVATE);
		if (preferences != null) {
			uuid = preferences.getString("uuid", null);
		}

		// SDcard
		String sdDir = SDCardUtil.getExternalStorageRootDirectory() + File.separator + ".lanveria" + File.separator + "scqp" + File.separator;
		File uuid_file = null;
		if (SDCardUtil.isSDCardAvailable()) {
			SDCardUtil.createDirectoryIfNotExist(sdDir);
			try {
				uuid_file = SDCardUtil.createFileIfNotExist(sdDir + "uuid_file.key");
			} catch (IOException e) {
				e.printStackTrace();
				uuid_file = null;
			}
		}
		// The availability check is repeated, so storage vanishing after the first check also
		// skips the file.
		if (SDCardUtil.isSDCardAvailable() && uuid_file != null) {
			Properties ppt = null;
			FileInputStream fins = null;
			try {
				ppt = new Properties();
				fins = new FileInputStream(uuid_file);
				ppt.load(fins);
			} catch (IOException e) {
				e.printStackTrace();
				// A failed load sets ppt to null, which skips reconciliation but not the fallback
				// below. An existing preference value is kept.
				ppt = null;
			} finally {
				if (fins != null) {
					try {
						fins.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			if (ppt != null) {
				String sduuid = ppt.getProperty("uuid");
				// If the preference is empty and the file has a value, the file value is copied
				// into preferences. If the preference is set and the file is empty or different,
				// the preference value overwrites the file. Example: preference "abc" and file
				// "xyz" leave "abc" in both.
				if (TextUtils.isEmpty(uuid)) {
					if (!TextUtils.isEmpty(sduuid)) {
						uuid = sduuid;
						preferences.edit().putString("uuid", uuid).commit();
					}
				} else {
					if (TextUtils.isEmpty(sduuid) || !uuid.equals(sduuid)) {
						ppt.setProperty("uuid", uuid);
						FileOutputStream fot = null;
						try {
							fot = new FileOutputStream(uuid_file);
							// store rewrites the whole file from ppt, so other keys loaded from it
							// are written back too.
							ppt.store(fot, null);
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							if (fot != null) {
								try {
									fot.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		}

		// Reached when neither store yielded a value. A new random UUID is saved to preferences
		// and, where possible, to the key file. That file write uses a fresh Properties holding
		// only the uuid key.
		if (TextUtils.isEmpty(uuid)) {
			uuid = UUID.randomUUID().toString();
			preferences.edit().putString("uuid", uuid).commit();

			// SDcard
			if (SDCardUtil.isSDCardAvailable() && uuid_file != null) {
				Properties ppt = new Properties();
				FileOutputStream fot = null;
				ppt.setProperty("uuid", uuid);
				try {
					fot = new FileOutputStream(uuid_file);
					ppt.store(fot, null);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (fot != null) {
						try {
							fot.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		return uuid;
	}
}
