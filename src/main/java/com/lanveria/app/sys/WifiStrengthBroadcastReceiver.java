package com.lanveria.app.sys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

/**
 * Keeps the Wi-Fi signal level from RSSI change broadcasts.
 */
public class WifiStrengthBroadcastReceiver extends BroadcastReceiver {
	private static int strength = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (WifiManager.RSSI_CHANGED_ACTION.equals(intent.getAction())) {
			// A missing extra reads as -200, which calculates to level 0.
			int rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -200);
			strength = WifiManager.calculateSignalLevel(rssi, 4);
		}
	}

	/**
	 * Level 0 to 3 of the last RSSI reported.
	 */
	public static int getStrength() {
		return strength;
	}
}
