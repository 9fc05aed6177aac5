/*
 * Produces a stable per-device id (cuid). getUniqueKey first reads an AES-encrypted, Base64
 * "key=value" record from a file on external storage. On a miss it builds a source string from a
 * prefix plus the eth0 MAC, the Wi-Fi MAC, the wlan0 MAC or the Android ID, falling back to a
 * random UUID. It MD5-hashes that source, writes the hash back to the file and returns it. Other
 * helpers read and write SharedPreferences, system settings, the IMEI and the CPU serial.
 */
package com.lanveria.login;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * 设备唯一码获取工具
 * 
 */
public class DeviceId {

	/**
	 * KEY_DEVICE_ID is the key written before "=" in the stored record and checked on read.
	 * AuthHead passes KEY_MANUFACTRUE as the manufacturer argument, so this constant's own text
	 * becomes the hash prefix.
	 */
	public final static String KEY_DEVICE_ID = "com.lanveria.simpletexascn.tv.cuid";
	public final static String KEY_MANUFACTRUE = "android.os.BUILD.MANUFACTURER";

	private final static String TAG = "DeviceId";

	 /**
	  * Returns 32 lowercase hex characters, or null when digesting fails. Each signed byte is
	  * shifted into 0..255 and padded to two digits: byte -1 gives 255, i.e. "ff", and byte 10
	  * gives "0a".
	  */
	 static String md5Hex(String val) {
		byte[] md5Byte;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(val.getBytes());
			md5Byte = md5.digest();
			StringBuffer md5StrBuff = new StringBuffer("");
			for (int i = 0; i < md5Byte.length; i++) {
				int tmp = md5Byte[i];
				if (tmp < 0)
					tmp = tmp + 256;

				if (tmp < 16)
					md5StrBuff.append("0");

				md5StrBuff.append(Integer.toHexString(tmp));
			}
			return md5StrBuff.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Relative to the external storage root. The second name is not referenced by the methods
	 * shown.
	 */
	private final static String KEY_FILE_NAME = "lanveria/.cuid";
	private final static String KEY_FILE_NAME2 = "lanveria_cuid";
	/**
	 * Each string is 16 ASCII characters, so encrypt and decrypt both run AES-128 with the same
	 * 16-byte IV.
	 */
	private final static String KEY_IV_STRING = "60212102dicudiab";
	private final static String KEY_KEY_STRING = "40212102dicudiab";

	 static String readAndDecrypt(Context context, String key) {
		String cuid = null;
		if (!TextUtils.isEmpty(key)) {
			try {
				String contained = readFile(KEY_FILE_NAME);
				// When readFile returns null, contained.getBytes() throws and the catch leaves
				// cuid null, the same result as a missing record.
				byte[] temp = Base64.decode(contained.getBytes(), Base64.DEFAULT);
				byte[] b = AESUtil.decrypt(KEY_IV_STRING, KEY_KEY_STRING, temp);
				String info = new String(b);
				String[] split = info.split("=");
				// The record must split into exactly two parts with the matching key. Any other
				// key, or a value holding another "=", yields null.
				if (split != null && split.length == 2 && key.equals(split[0])) {
					cuid = split[1];
				}
			} catch (Exception e) {
			}
		}
		return cuid;
	}

	 static String readFile(String fileName) {
		// No external storage mounted means no record, so the cuid is regenerated.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		BufferedReader br = null;
		StringBuilder sb = null;
		try {
			File file = new File(Environment.getExternalStorageDirectory(), fileName);
			br = new BufferedReader(new FileReader(file));
			sb = new StringBuilder();
			String line = "";

			while ((line = br.readLine()) != null) {
				sb.append(line);
				// Every line, including the last, gets "\r\n" appended.
				sb.append("\r\n");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
					// ignore
				}
			}
		}
		// Null when the file could not be opened; a partial read still returns what was gathered.
		return sb == null ? null : sb.toString();
	}

	 static void encryptAndSave(Context context, String key, String str) {
		if (!TextUtils.isEmpty(key)) {
			try {
				// The plaintext is "key=value". Its ciphertext is Base64-encoded with DEFAULT
				// flags before it is written.
				byte[] b = AESUtil.encrypt(KEY_IV_STRING, KEY_KEY_STRING, (key + "=" + str).getBytes());
				String info = new String(Base64.encode(b, Base64.DEFAULT));
				// The file holds a single record and is overwritten, so saving under another key
				// replaces the previous cuid.
				saveFile(KEY_FILE_NAME, info);
			} catch (Exception e) {
			}
		}
	}

	 static void saveFile(String fileName, String contains) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return;
		}
		File file = new File(Environment.getExternalStorageDirectory(), fileName);
		try {
			// Creates the parent directory first so that the FileWriter can open the file.
			File parentFile = new File(file.getParent());
			parentFile.mkdirs();
			// false truncates any existing content instead of appending.
			FileWriter fw = new FileWriter(file, false);
			try {
				fw.write(contains);
				fw.flush();
			} finally {
				fw.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	 /**
	  * SharedPreferences variant in private mode. It shares the readFile/saveFile names with the
	  * external-file methods but not their storage.
	  */
	 static void saveFile(Context context, String fileName, String key, String value) {
		SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		sp.edit().putString(key, value).commit();
	}

	 static String readFile(Context context, String fileName, String key) {
		SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		// Null when the key was never stored.
		return sp.getString(key, null);
	}

	 static String getFromExternal(Context context, String key) {
		return readAndDecrypt(context, key);
	}

	 static void saveToExternal(Context context, String key, String value) {
		encryptAndSave(context, key, value);
	}

	/**
	 * True when every character equals the first; "000000" gives true, "00:11" gives false.
	 * charAt(0) throws on an empty string, so callers check isEmpty first.
	 */
	private static boolean checkStringAllTheSame(String string) {
		int len = string.length();
		char c = string.charAt(0);
		boolean b = true;
		for (int i = 0; i < len; i++) {
			if (c != string.charAt(i)) {
				b = false;
				break;
			}
		}
		return b;
	}

	/**
	 * 获取或生成唯一码
	 * @param key 保存在外部存储中文件的键
	 * @param manufacturer 拼接在唯一码原文前面的字段
	 */
	public static String getUniqueKey(Context context, String key, String manufacturer) {
		// A stored cuid short-circuits everything, so generation happens only on a miss.
		String cuid = getFromExternal(context, key);
		if (TextUtils.isEmpty(cuid)) {
			String source;
			// CPU serial is not used
			String cpu_serial = "";
			String deviceEth0 = getDeviceEth0();
			// An address counts as usable when it is non-empty, contains ":" and is not one
			// repeated character.
			if (!TextUtils.isEmpty(deviceEth0) && deviceEth0.contains(":") && !checkStringAllTheSame(deviceEth0)) {
				source = manufacturer + cpu_serial + deviceEth0;
				cuid = md5AndSave(context, key, source);
			} else {
				String deviceWlan = getMacWifi(context);
				// The WifiManager MAC is tried first; if it is unusable, the wlan0 sysfs address
				// is read and then checked by the same rule.
				if (TextUtils.isEmpty(deviceWlan) || !deviceWlan.contains(":") || checkStringAllTheSame(deviceWlan)) {
					deviceWlan = getDeviceWlan();
					Log.d(TAG, String.format("Wlan(wifi) is invalid: %s, so get wlan(wlan0)", deviceWlan, deviceWlan));
				}
				if (!TextUtils.isEmpty(deviceWlan) && deviceWlan.contains(":") && !checkStringAllTheSame(deviceWlan)) {
					source = manufacturer + cpu_serial + deviceWlan;
					cuid = md5AndSave(context, key, source);
				} else {
					// use android_id
					String androidId = getAndroidId(context);
					// Fall back to a random UUID when android_id is missing,
					// too short, uniform or the known shared value.
					if (TextUtils.isEmpty(androidId) || androidId.equals("9774d56d682e549c") || androidId.length() < 15 || checkStringAllTheSame(androidId)) {
						// A UUID makes the cuid random, so it only stays stable while the external
						// record survives; once the record is gone, a new one is generated.
						androidId = UUID.randomUUID().toString();
					}
					source = manufacturer + cpu_serial + androidId;
					cuid = md5AndSave(context, key, source);
				}
			}
		}
		return cuid;
	}

	 /**
	  * The hash is returned even when saving silently fails, for example with no storage mounted.
	  */
	 static String md5AndSave(Context context, String key, String value) {
		String md5Hex = md5Hex(value);
		saveToExternal(context, key, md5Hex);
		return md5Hex;
	}

	 static String getDeviceWlan() {
		Process process = null;
		try {
			// Runs cat on the sysfs address file and keeps the first line, trimmed. It returns
			// null on error or empty output, and the process is destroyed in every case.
			process = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
			LineNumberReader mac = new LineNumberReader(new InputStreamReader(process.getInputStream()));
			String macStr = mac.readLine();
			if (macStr != null) {
				return macStr.trim();
			}
		} catch (Exception e) {
			Log.e(TAG, "wlan0 error", e);
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
		return null;
	}

	 static String getDeviceEth0() {
		Process process = null;
		try {
			process = Runtime.getRuntime().exec("cat /sys/class/net/eth0/address ");
			LineNumberReader lnr = new LineNumberReader(new InputStreamReader(process.getInputStream()));
			String line = lnr.readLine();
			if (line != null) {
				return line.trim();
			}
		} catch (Exception e) {
			Log.e(TAG, "Read eth0 error", e);
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
		return null;
	}

	 static String getAndroidId(Context context) {
		ContentResolver resolver = context.getContentResolver();
		// May be null; getUniqueKey treats null through TextUtils.isEmpty.
		String androidId = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
		return androidId;
	}

	 static String getIMEI(Context context) {
		TelephonyManager telephonyManager = null;
		String strImei = null;
		try {
			telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Any failure, including a missing service, is logged and yields null.
			strImei = telephonyManager.getDeviceId();
		} catch (Exception e) {
			Log.e(TAG, "Read IMEI failed", e);
		}
		return strImei;
	}

	 static String getMacWifi(Context context) {
		WifiInfo wifinfo;
		WifiManager mgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (mgr != null) {
			try {
				wifinfo = mgr.getConnectionInfo();
				if (wifinfo != null) {
					// The reported MAC may itself be null.
					return wifinfo.getMacAddress();
				}
			} catch (Exception e) {
				Log.e(TAG, "Read Mac Address(WifiManager) failed", e);
			}
		}
		return null;
	}

	@SuppressWarnings("unused")
	private static void saveToSetting(Context context, String key, String value) {
		 // Reads and writes named values in the system settings table.
		 Settings.System.putString(context.getContentResolver(), key, value);
	}

	@SuppressWarnings("unused")
	private static String getFromSetting(Context context, String key) {
		 return Settings.System.getString(context.getContentResolver(), key);
	}

	static String getCpuSerial() {
		String file = "/proc/cpuinfo";
		FileReader fr = null;
		BufferedReader br = null;
		String str = null;
		try {

			fr = new FileReader(file);
			// Reads with an 8 KB buffer.
			br = new BufferedReader(fr, 8 * 1024);
			String line = null;
			while ((line = br.readLine()) != null) {
				String[] array = line.split(":");
				// Only lines that split into exactly two parts on ":" are considered. The first
				// whose name is "Serial", ignoring case and surrounding spaces, wins; the result
				// is null if none matches.
				if (array != null && array.length == 2) {
					String f = array[0];
					if (f != null && f.trim().equalsIgnoreCase("Serial") && array[1] != null) {
						str = array[1].trim();
						break;
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Read cpuinfo error", e);
		} finally {
			if (fr != null) {
				try {
					fr.close();
				} catch (Exception e) {
					// ignore
				}
			}
			if (br != null) {
				try {
					fr.close();
				} catch (Exception e) {
					// ignore
				}
			}
		}
		return str;
	}
}
