/*
 * Builds the auth header for login requests. getHeader picks a random seed and has head() build a
 * JSON text that describes the call and the device. It encodes that text two ways through the
 * application object and joins both with the seed into the "head" value, next to the version and
 * the channel appid/appkey read from manifest metadata. head() keeps its last JSON in static
 * fields and returns it again when the same inputs repeat. Device fields come from DeviceId,
 * WifiManager, Settings and the package signature.
 */
package com.lanveria.login;

import android.content.Context;
import android.content.ContentResolver;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

import com.lanveria.common.LanveriaApp;
import com.lanveria.enginetexas.Game;
import com.lanveria.entity.encry.Hash;
import com.lanveria.entity.encry.Md5;
import com.lanveria.util.GameSetting;
import com.lanveria.util.JsonUtil;

import java.util.Random;
import java.util.TreeMap;

public class AuthHead {
	/**
	 * Lazily created single instance handed out by getInstance.
	 */
	private static AuthHead authHead;
	/**
	 * Last JSON built by head(), and the "seed&api&key&version&mid" string it was built for;
	 * together they form a one-entry cache.
	 */
	private static String myAuthHead;
	private static String myAuthHeadFor;
	
	/**
	 * Defaults kept until getChannel parses a TEXAS_CHANNEL value; once overwritten, the parsed
	 * values stay for later calls.
	 */
	private int appid = 10000;
	private String appkey="init";
	
	public static AuthHead getInstance() {
		if (authHead == null) {
			authHead = new AuthHead();
		}
		return authHead;
	}

	public TreeMap<String, Object> getHeader(int api, String key, int mid) {

		Random rand = new Random();
		// nextInt(1000) already yields 0..999, so the seed stays in that range; for example 255
		// becomes seedHex "ff&".
		int zSeed = Math.abs(rand.nextInt(1000));
		String seedHex = Integer.toHexString(zSeed) + "&";
		String version = "1.0.0";
		String authText = head( zSeed, api, key, version, mid);
		// encode1 also takes the seed, so its output is tied to that seed, while encode2 depends
		// on the text alone.
		String encoded1 = LanveriaApp.getApplication().encode1(authText.getBytes(), zSeed) + "&";
		String encoded2 = LanveriaApp.getApplication().encode2(authText.getBytes());
		TreeMap<String, Object> channelMap = getChannel();
		Log.v("JaneRoe", "getHeader:appid:"+channelMap.get("appid")+" appkey:"+channelMap.get("appkey"));
		TreeMap<String, Object> map = new TreeMap<String, Object>();
		// Result layout is "2.0.0&" + hex seed + "&" + encode1 + "&" + encode2, e.g.
		// "2.0.0&ff&<e1>&<e2>".
		map.put("head", "2.0.0&" + seedHex + encoded1 + encoded2);
		map.put("version", version);
		map.put("appid",channelMap.get("appid"));
		map.put("appkey", channelMap.get("appkey"));

		return map;
	}

	public String head(int zSeed, int api, String key, String version, int mid) {
		boolean isRandomGuest = GameSetting.getBoolean(GameSetting.RANDOMGUESTIDFLAG, false);
		String authFor = zSeed + "&" + api + "&" + key + "&" + version + "&" + mid;
		// The cached JSON is reused only when random-guest mode is off, the cache is non-empty and
		// seed, api, key, version and mid all match. Because getHeader draws a new seed each call,
		// a hit needs the same seed to come up again.
		if(!isRandomGuest&&myAuthHead != null&&!"".equals(myAuthHead)&&authFor.equals(myAuthHeadFor)){
			return myAuthHead;
		}

		Hash hash = new Hash();
		String mHash = hash.giveHash();
		if (mHash == null)
			mHash = "";
		TreeMap<String, Object> map = new TreeMap<String, Object>();
		map.put("api", api + "");
		map.put("appID", key);
		map.put("appVer", version + "");
		map.put("zSeed", zSeed);
		map.put("zUid", mid);
		// blistHash is the MD5 of the app's first signing certificate, and binHash is whatever
		// Hash gives, or "" when that is null.
		map.put("blistHash", binListHash());
		map.put("binHash", mHash);
		map.put("iOSModel", "phone");
		map.put("iOSType", "android");
		map.put("iOSVer", "2.2");
		map.put("macID", imeiHash());
		// In debug builds macID is replaced by a new random hash on every rebuild, so the device
		// id does not stay fixed there.
		if (LanveriaApp.getApplication().isDebug) {
			map.put("macID", this.generateRandomMacId());
		}

		map.put("macAddr", getMac());
		map.put("udid", getImei());
		map.put("androidId", getAndroidId());
		// The TreeMap hands its keys over in sorted order.
		myAuthHead = new JsonUtil(map).toString();
		myAuthHeadFor = authFor;
		Log.i("head", myAuthHead);
		return myAuthHead;
	}

	private String binListHash() {
		Signature signature = null;
		
		
		try {
			signature = LanveriaApp.getApplication().getPackageManager()
					.getPackageInfo(LanveriaApp.getApplication().getPackageName(), PackageManager.GET_SIGNATURES).signatures[0];
		} catch (PackageManager.NameNotFoundException e) {
		}
		// Only the first signature in the package info is hashed.
		if (signature.toCharsString() != null) {
			return Md5.hash(signature.toCharsString());
		} else {
			return "";
		}
	}

	private String generateRandomMacId() {
		StringBuffer sb = new StringBuffer("");
		 // Fifteen random decimal digits, such as "042913...", are hashed with MD5 to give a
		 // random id.
		 for (int i = 0; i < 15; i++) {			 
			 sb.append(new Random().nextInt(10));			 
		 }		 
		return Md5.hash(sb + "");
	}

	/**
	 * 使用机型+生成的伪设备唯一ID进行MD5加密
	 */
	public String imeiHash() {
		// Uses the cuid from DeviceId when there is one, and otherwise the Wi-Fi MAC, or "-1" when
		// the connection info has no MAC. Both cases are MD5-hashed.
		String imei = DeviceId.getUniqueKey(LanveriaApp.getApplication(), DeviceId.KEY_DEVICE_ID, DeviceId.KEY_MANUFACTRUE);
		if (imei != null) {
			return Md5.hash(imei);
		}

		WifiInfo wifiinfo;
		WifiManager mgr = (WifiManager) LanveriaApp.getApplication().getSystemService(Context.WIFI_SERVICE);
		if (mgr != null) {
			wifiinfo = mgr.getConnectionInfo();
			if (wifiinfo != null) {
				imei = wifiinfo.getMacAddress();
				if (imei == null) {
					imei = "-1";
				}
			}
		}

		return Md5.hash(imei);
	}

	public String getImei() {

		// Same lookup as imeiHash, but only the DeviceId value is hashed. The Wi-Fi fallback MAC,
		// or "-1", is returned as is.
		String imei = DeviceId.getUniqueKey(LanveriaApp.getApplication(), DeviceId.KEY_DEVICE_ID, DeviceId.KEY_MANUFACTRUE);
		if (imei != null) {
			return Md5.hash(imei);
		}

		WifiInfo wifiinfo;
		WifiManager mgr = (WifiManager) LanveriaApp.getApplication().getSystemService(Context.WIFI_SERVICE);
		if (mgr != null) {
			wifiinfo = mgr.getConnectionInfo();
			if (wifiinfo != null) {
				imei = wifiinfo.getMacAddress();
				if (imei == null) {
					imei = "-1";
				}
			}
		}

		return imei;
	}

	/**
	 * 获取mac地址
	 */
	private String getMac() {
		String macAdress;
		WifiManager wifi = (WifiManager) LanveriaApp.getApplication().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		// An empty string stands in when Wi-Fi reports no MAC.
		macAdress = info.getMacAddress() == null ? "" : info.getMacAddress();
		return macAdress;
	}

	/**
	 * 获取androidID
	 */
	private String getAndroidId() {
		ContentResolver resolver = LanveriaApp.getApplication().getContentResolver();
		// A null result is turned into "", so the JSON always holds a string here.
		String android_id = Settings.System.getString(resolver, Settings.Secure.ANDROID_ID);
		android_id = android_id == null ? "" : android_id;
		return android_id;
	}
	
	private TreeMap<String, Object> getChannel(){
		PackageManager packMgmr = Game.mActivity.getApplication().getPackageManager(); 
		ApplicationInfo applicationInfo = null; 
		try { 
		    applicationInfo = packMgmr.getApplicationInfo(Game.mActivity.getPackageName(), PackageManager.GET_META_DATA); 
		} catch (PackageManager.NameNotFoundException e) { 
		} 
		// TEXAS_CHANNEL is expected as "appid-appkey". For example, "10002-abc" sets appid 10002
		// and appkey "abc". Parts after the second are ignored, and a non-numeric first part makes
		// Integer.valueOf throw NumberFormatException.
		String metaValue = applicationInfo.metaData.getString("TEXAS_CHANNEL");
		Log.v("JaneRoe", "" + metaValue);
		if(metaValue != null&&metaValue.contains("-")){
			String temp[] = metaValue.split("-");
			appid = Integer.valueOf(temp[0]);
			appkey = temp[1]; 
		}
		
		TreeMap<String, Object> map = new TreeMap<String, Object>();
		map.put("appid", appid);
		map.put("appkey", appkey);
		Log.v("JaneRoe", "appid:"+appid+" appkey:"+appkey);
		return map;
	}

}
