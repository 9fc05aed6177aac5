/*
 * Gathers device, app-version, network and sales-channel details and hands them to the rest of the
 * app, either as JSON strings or by writing entries into named dictionaries through
 * AppActivity.dict_set_string and dict_set_int for the Lua layer. LocalInfo is the main collector:
 * it calls the other getters, falls back from device id to MAC address, signs three identifiers
 * through LanveriaSign and builds one JSONObject. getChannelData keeps appid, channel_id and
 * channel_key in the "channel_data" SharedPreferences and refills them from the CHANNEL manifest
 * meta-data when any is missing. Apart from setVersion and updateVersion, every method is static.
 */
package com.lanveria.app.sys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lanveria.app.debug.Log;
import com.lanveria.enginetexas.Game;
import com.lanveria.made.APNUtil;
import com.lanveria.made.AppActivity;
import com.lanveria.ndk.LanveriaSign;
import com.lanveria.util.JsonUtil;
import com.lanveria.util.NetworkUtil;
import com.lanveria.util.SimUtil;
import com.lanveria.util.ToolKit;

import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 取系统信息的工具
 * 
 * @ClassName: SystemInfo
 * 
 */

public class SystemInfo {

	public static String LOG_TAG = "SystemInfo";
	public static String versionName = "";
	public static int versionCode = 0;
	/**
	 * DICT_NAME is the dictionary that initLocalInfoForLua, getLocalMacAddressForLua,
	 * getNetWorkTypeForLua and isNetWorkAvalible write into, under the DICT_KEY_* entry names
	 * below.
	 */
	private final static String DICT_NAME = "TerminalInfoTable";
	private final static String DICT_KEY_PHONE_MODEL = "phone_model";
	private final static String DICT_KEY_DEVICE_ID = "device_id";
	private final static String DICT_KEY_SDK_VERSION = "sdk_version";
	private final static String DICT_KEY_APP_VERSION_NAME = "app_version_name";
	private final static String DICT_KEY_APP_VERSION_CODE = "app_version_code";
	private final static String DICT_KEY_MANUFACTURER = "manufacturer";
	private final static String DICT_KEY_MAC = "mac";
	private final static String DICT_KEY_NETWORK_TYPE = "network_type";
	private final static String DICT_KEY_NETWORK_AVALIBLE = "network_avalible";

	/**
	 * Copies the version held in Game's static fields into the "Version_sync" dictionary; the int
	 * code is turned into a string by appending "".
	 */
	public void setVersion() {
		AppActivity.dict_set_string("Version_sync", "versionCode", Game.versionCode + "");
		AppActivity.dict_set_string("Version_sync", "versionName", Game.versionName);

	}

	/**
	 * Opens the url in whatever activity handles ACTION_VIEW, then finishes AppActivity.mActivity,
	 * so the current screen closes once the hand-off starts.
	 */
	public void updateVersion(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		AppActivity.mActivity.startActivity(intent);
		AppActivity.mActivity.finish();
	}

	/**
	 * 取设备标识
	 * 
	 * @param act
	 * @return
	 */
	public static String onGetDeviceId(Activity act) {
		// Starts as "" and maps a null getDeviceId result to "", so callers always get a non-null
		// string; LocalInfo relies on this when it tests for empty.
		String deviceId = "";
		TelephonyManager tm = (TelephonyManager) act.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			deviceId = tm.getDeviceId();
			if (deviceId == null) {
				deviceId = "";
			}
		}
		return deviceId;

	}

	/**
	 * Wraps the id in a one-key map "deviceId" and serialises it with JsonUtil; the boolean only
	 * picks this overload and its value is not read.
	 */
	public static String onGetDeviceId(Activity act, boolean isJosn) {
		TreeMap<String, Object> map = new TreeMap<String, Object>();
		map.put("deviceId", onGetDeviceId(act));
		JsonUtil json = new JsonUtil(map);
		String data = json.toString();
		return data;

	}

	/**
	 * 取机器标识
	 * 
	 * @param act
	 * @return
	 */
	public static String onGetMachineId(Activity act) {
		// Reads the WifiManager from Game.mActivity rather than act, and passes the MAC string
		// through as returned, without the null-to-empty step used by onGetDeviceId; LocalInfo
		// applies that step itself.
		String machineId = "";
		WifiManager mWifiManager = (WifiManager) Game.mActivity.getApplication().getSystemService(Context.WIFI_SERVICE);
		if (mWifiManager != null) {
			WifiInfo wifiinfo = mWifiManager.getConnectionInfo();
			if (wifiinfo != null) {
				machineId = wifiinfo.getMacAddress();
			}
		}
		return machineId;

	}

	/**
	 * Same JSON wrapper as the device-id overload, using the key "machineId".
	 */
	public static String onGetMachineId(Activity act, boolean isJosn) {
		TreeMap<String, Object> map = new TreeMap<String, Object>();
		map.put("machineId", onGetMachineId(act));
		JsonUtil json = new JsonUtil(map);
		String data = json.toString();
		return data;

	}

	public static String LocalInfo(Activity act) {
		String result = "";
		try {

			// 获取其他信息
			String phoneModel = android.os.Build.MODEL;
			String versionName = getVersionName(act);
			String uuid = ToolKit.getUUID(act);
			String deviceId = onGetDeviceId(act);
			String macAdress = onGetMachineId(act);
			String androidid = getAndroidId(act);
			// phoneNum is never filled here, so the JSON always carries an empty "phoneNum".
			String phoneNum = "";
			int phoneCardType = SimUtil.getSimType();
			String imsi = SimUtil.getImsi();
			String imei = SimUtil.getImei();
			String iccid = SimUtil.getIccid();
			int networkType = NetworkUtil.getNetworkType(act);
			String releaseVersion = android.os.Build.VERSION.RELEASE;
			int sdkVersion = android.os.Build.VERSION.SDK_INT;
			int versionCode = getVersionCode(act);
			// Slots 0 to 2 are read as appid, channel_id and channel_key; from SharedPreferences
			// getChannelData returns them in that order, from meta-data in the order the CHANNEL
			// entries are written.
			String[] channel_data = getChannelData(act.getApplicationContext());
			if (channel_data == null) {
				channel_data = new String[] { "", "", "" };
			}
			String appId = channel_data[0];
			String channel_id = channel_data[1];
			String channel_key = channel_data[2];

			// An empty device id falls back to the MAC address, or to "" when that is null; for
			// example a TelephonyManager returning "" makes deviceId equal the MAC.
			if (TextUtils.isEmpty(deviceId)) {
				if (macAdress == null) {
					deviceId = "";
				} else {
					deviceId = macAdress;
				}
			}
			// Null values are replaced with empty strings before signing, so LanveriaSign never
			// receives null for these values.
			uuid = uuid == null ? "" : uuid;
			// Signing happens after the fallback, so signDeviceId always matches the deviceId
			// placed in the JSON.
			String signUuid = LanveriaSign.sign(act.getApplicationContext(), uuid);

			String signDeviceId = LanveriaSign.sign(act.getApplicationContext(), deviceId);

			macAdress = macAdress == null ? "" : macAdress;
			String signMacAddress = LanveriaSign.sign(act.getApplicationContext(), macAdress);

			// Each string is mapped from null to "" before it is put, while int values go in
			// directly.
			JSONObject jo = new JSONObject();

			phoneModel = phoneModel == null ? "" : phoneModel;
			jo.put("phoneModel", phoneModel);
			versionName = versionName == null ? "" : versionName;
			jo.put("versionName", versionName);
			uuid = uuid == null ? "" : uuid;
			jo.put("uuid", uuid);
			jo.put("deviceId", deviceId);
			macAdress = macAdress == null ? "" : macAdress;
			jo.put("machineId", macAdress);
			androidid = androidid == null ? "" : androidid;
			jo.put("androidid", androidid);
			phoneNum = phoneNum == null ? "" : phoneNum;
			jo.put("phoneNum", phoneNum);
			jo.put("phoneCardType", phoneCardType);
			imsi = imsi == null ? "" : imsi;
			jo.put("imsi", imsi);
			imei = imei == null ? "" : imei;
			jo.put("imei", imei);
			iccid = iccid == null ? "" : iccid;
			jo.put("iccid", iccid);
			jo.put("networkType", networkType);
			releaseVersion = releaseVersion == null ? "" : releaseVersion;
			jo.put("releaseVersion", releaseVersion);
			jo.put("sdkVersion", sdkVersion);
			jo.put("versionCode", versionCode);
			appId = appId == null ? "" : appId;
			jo.put("appid", appId);
			channel_id = channel_id == null ? "" : channel_id;
			jo.put("channel_id", channel_id);
			channel_key = channel_key == null ? "" : channel_key;
			jo.put("channel_key", channel_key);
			jo.put("signUuid", signUuid);
			jo.put("signDeviceId", signDeviceId);
			jo.put("signMacAddress", signMacAddress);

			result = jo.toString();

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns "" when the package is not found; a found package may still give a null versionName,
	 * which LocalInfo and initLocalInfoForLua map to "".
	 */
	public static String getVersionName(Activity act) {
		PackageManager packageManager = act.getPackageManager();
		String versionName = "";
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(act.getPackageName(), 0);
			versionName = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.i(LOG_TAG, "localInfo:" + e.toString());
		}
		return versionName;
	}

	/**
	 * -1 signals that the package lookup failed.
	 */
	public static int getVersionCode(Activity act) {
		PackageManager packageManager = act.getPackageManager();
		int versionCode = -1;

		try {
			PackageInfo packInfo = packageManager.getPackageInfo(act.getPackageName(), 0);
			versionCode = packInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.i(LOG_TAG, "localInfo:" + e.toString());
		}
		return versionCode;
	}

	/**
	 * May return null; LocalInfo replaces that with "".
	 */
	public static String getAndroidId(Context context) {
		String aid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return aid;
	}

	public static String[] getChannelData(Context context) {

		String[] data = null;

		SharedPreferences sp = context.getSharedPreferences("channel_data", Context.MODE_PRIVATE);

		String appId = sp.getString("appid", null);
		String channel_id = sp.getString("channel_id", null);
		String channel_key = sp.getString("channel_key", null);
		// The cached values are used only when all three are non-empty; otherwise the data is
		// rebuilt from the manifest.
		if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(channel_id) || TextUtils.isEmpty(channel_key)) {
			try {
				String packageName = context.getPackageName();
				ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName,
						PackageManager.GET_META_DATA);

				if (appInfo.metaData != null) {
					// CHANNEL holds ";"-separated "key=value" pairs; for example
					// "appid=A;channel_id=B;channel_key=C" stores appid→A, channel_id→B,
					// channel_key→C and returns {"A","B","C"}.
					String channelData = appInfo.metaData.getString("CHANNEL");
					if (!TextUtils.isEmpty(channelData)) {
						SharedPreferences.Editor mEditor = sp.edit();
						// Clearing first drops any partial set left from earlier, so the
						// preferences hold only the keys from the current CHANNEL string.
						mEditor.clear();
						data = channelData.split(";");

						for (int i = 0; i < data.length; i++) {

							String[] kv = data[i].split("=");
							if (!TextUtils.isEmpty(kv[0]) && !TextUtils.isEmpty(kv[1])) {
								mEditor.putString(kv[0], kv[1]);
							}
							// The split array is reused: each slot is overwritten with its value,
							// so the returned array holds values without keys.
							data[i] = kv[1];
						}

						// After this commit a later call finds all three keys, provided CHANNEL
						// supplied them non-empty, and takes the cached branch.
						mEditor.commit();
					}
				}

			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			// With no meta-data, an empty CHANNEL or a failed lookup, three empty strings are
			// returned and nothing is cached, so the next call reads the manifest again.
			if (data == null) {
				data = new String[] { "", "", "" };
			}

		} else {

			data = new String[] { appId, channel_id, channel_key };
		}

		return data;
	};

	/**
	 * 初始化本地信息, 以便与lua层访问
	 * 
	 * @param activity
	 */
	public static void initLocalInfoForLua(Activity activity) {

		// 手机型号
		String phone_model = android.os.Build.MODEL;
		AppActivity.dict_set_string(DICT_NAME, DICT_KEY_PHONE_MODEL, phone_model);

		// 设备唯一码
		String device_id = onGetDeviceId(activity);
		AppActivity.dict_set_string(DICT_NAME, DICT_KEY_DEVICE_ID, device_id);

		// sdk build 版本号
		String sdk_version = android.os.Build.VERSION.SDK;
		// Build.VERSION.SDK is the API level as a string, which suits dict_set_string directly.
		AppActivity.dict_set_string(DICT_NAME, DICT_KEY_SDK_VERSION, sdk_version);

		// app版本号
		String app_version_name = getVersionName(activity);
		AppActivity.dict_set_string(DICT_NAME, DICT_KEY_APP_VERSION_NAME, app_version_name == null ? "" : app_version_name);

		// app versioncode
		String app_version_code = getVersionCode(activity) + "";
		// A failed lookup is stored as the string "-1".
		AppActivity.dict_set_string(DICT_NAME, DICT_KEY_APP_VERSION_CODE, app_version_code);

		// 手机制造商
		String manufacturer = android.os.Build.MANUFACTURER;
		AppActivity.dict_set_string(DICT_NAME, DICT_KEY_MANUFACTURER, manufacturer);

	}

	/**
	 * Uses getLocalMacAddress, so the stored value is "" rather than null when no MAC is
	 * available.
	 */
	public static void getLocalMacAddressForLua(Activity activity) {
		String mac_address = getLocalMacAddress(activity);
		AppActivity.dict_set_string(DICT_NAME, DICT_KEY_MAC, mac_address);
	}

	public static void getNetWorkTypeForLua(Activity activity) {
		String networkType = NetworkUtil.getNetworkType(activity) + "";
		AppActivity.dict_set_string(DICT_NAME, DICT_KEY_NETWORK_TYPE, networkType);
	}

	/**
	 * Stores 1 only when both APNUtil checks are true, otherwise 0, as an int entry rather than a
	 * string.
	 */
	public static void isNetWorkAvalible(Activity activity) {
		boolean activeNetWorkAvailable = APNUtil.isActiveNetworkAvailable(activity);
		boolean networkAvailable = APNUtil.isNetworkAvailable(activity);
		int result = 0;
		if (activeNetWorkAvailable && networkAvailable) {

			result = 1;

		}

		AppActivity.dict_set_int(DICT_NAME, DICT_KEY_NETWORK_AVALIBLE, result);

	}

	/**
	 * 获取mac地址
	 * 
	 * @param activity
	 * @return
	 */
	public static String getLocalMacAddress(Activity activity) {
		// Reads the WifiManager from the given activity and returns "" at each missing step, so
		// callers never receive null.
		WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		if (wifi != null) {
			WifiInfo info = wifi.getConnectionInfo();
			if (info != null) {
				String address = info.getMacAddress();
				if (address != null) {
					return address;
				}
			}
		}

		return "";
	}

}
