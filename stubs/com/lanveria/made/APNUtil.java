/*
 * Stand-in for the engine's network helper, which this project does not hold: it answers from
 * ConnectivityManager.
 */
package com.lanveria.made;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class APNUtil {

	/** True when some network is connected. */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] infos = cm == null ? null : cm.getAllNetworkInfo();
		if (infos != null) {
			for (NetworkInfo info : infos) {
				if (info != null && info.isConnected()) {
					return true;
				}
			}
		}
		return false;
	}

	/** True when the active network is connected. */
	public static boolean isActiveNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
