package com.lanveria.app.sys;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.util.Log;

/**
 * 
 * @ClassName: SimStrengthPhoneStateListener
 * @Description: 获取网络信号强度类
 * 
 */
public class SimStrengthPhoneStateListener extends PhoneStateListener {
	/**
	 * Readings at or below MIN_RSSI map to level 0 and readings at or above MAX_RSSI map to the
	 * top level; values in between are scaled linearly.
	 */
	private final int MIN_RSSI = -100;
	private final int MAX_RSSI = -55;
	public static int strength = 0;

	@Override
	public void onSignalStrengthChanged(int asu) {
		super.onSignalStrengthChanged(asu);
	}

	@Override
	public void onSignalStrengthsChanged(SignalStrength signalStrength) {
		super.onSignalStrengthsChanged(signalStrength);
		int asu = 0;
		int dbm = 0;
		if (signalStrength != null) {
			asu = signalStrength.getGsmSignalStrength();
			// Converts GSM ASU to dBm, for example ASU 20 gives 20*2-113 = -73 dBm; ASU 99 is unknown
			// and gives level 0. A null signalStrength leaves dbm at 0, which is at or above MAX_RSSI
			// and so reports the top level.
			dbm = asu == 99 ? MIN_RSSI : asu * 2 - 113;
		}
		int level = calculateSignalLevel(dbm, 4);
		strength = level;
		Log.v("SimStrengthPhoneStateListener", "ASU=" + asu + ",dBm=" + dbm + ",level=" + level);
	}

	/**
	 * 
	 * @Title: calculateSignalLevel
	 * @Description: 转化信号强度
	 */
	public int calculateSignalLevel(int rssi, int numLevels) {
		if (rssi <= MIN_RSSI) {
			return 0;
		} else if (rssi >= MAX_RSSI) {
			return numLevels - 1;
		} else {
			float inputRange = (MAX_RSSI - MIN_RSSI);
			float outputRange = (numLevels - 1);
			// Truncates toward zero. With four levels, -73 dBm gives 27*3/45 = 1.8, which becomes
			// level 1.
			return (int) ((rssi - MIN_RSSI) * outputRange / inputRange);
		}
	}

	public static int getStrength() {
		return strength;
	}
}
