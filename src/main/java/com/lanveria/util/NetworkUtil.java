/*
 * Maps the active connection to one of the five codes below and leaves the plain yes/no
 * availability check to APNUtil.
 */
package com.lanveria.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.lanveria.made.APNUtil;

public class NetworkUtil {
	public static final int NETWORK_NONE = 0;
	public static final int NETWORK_WIFI = 1;
	public static final int NETWORK_2G = 2;
	public static final int NETWORK_3G = 3;
	public static final int NETWORK_4G = 4;

	/**
	 * 0 without a connected network, 1 for Wi-Fi or Ethernet, 2, 3 or 4 for a mobile network of
	 * that generation.
	 */
	public static int getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A network that exists but isn't connected yet, or a missing ConnectivityManager, counts
		// as none.
		if (info == null || !info.isConnected()) {
			return NETWORK_NONE;
		}
		switch (info.getType()) {
		case ConnectivityManager.TYPE_WIFI:
		case ConnectivityManager.TYPE_ETHERNET:
			return NETWORK_WIFI;
		case ConnectivityManager.TYPE_MOBILE:
			// Only LTE is 4G, and the five listed older types are 2G; every other mobile subtype,
			// including ones not listed, falls to 3G, e.g. HSPA or UMTS gives 3.
			switch (info.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				return NETWORK_2G;
			case TelephonyManager.NETWORK_TYPE_LTE:
				return NETWORK_4G;
			default:
				return NETWORK_3G;
			}
		// Other transports, such as Bluetooth or VPN, give 0 even when connected.
		default:
			return NETWORK_NONE;
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		return APNUtil.isNetworkAvailable(context);
	}
}
