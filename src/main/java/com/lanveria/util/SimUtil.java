/*
 * Reads device, SIM and network identifiers from the telephony and Wi-Fi system services reached
 * through Game.mActivity. It also classifies the SIM by the prefix of its subscriber ID.
 * getSimType runs three prefix checks in a fixed order, and each check fetches the subscriber ID
 * afresh through getSimOperator and getTelephonyManager. Where the platform yields no value, every
 * String getter except getSimOperator returns an empty string. Nothing is cached between calls.
 */
package com.lanveria.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.lanveria.app.debug.Log;
import com.lanveria.enginetexas.Game;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * <p>
 * 类描述：sim卡信息操作类
 * </p>
 */
public class SimUtil
{
	public static String LOG_TAG = "SimUtil";
	public static final int SIM_TYPE_NONE = -1;
	public static final int SIM_TYPE_CHINA_MOBILE = 1;
	public static final int SIM_TYPE_CHINA_UNICOM = 2;
	public static final int SIM_TYPE_CHINA_TELECOM = 3;

	/**
	 * Checks run in the order mobile, unicom, telecom, and the first true one decides. With no
	 * subscriber ID or no matching prefix the result is SIM_TYPE_NONE (-1). Example: an ID
	 * starting 46001 fails the first check and returns SIM_TYPE_CHINA_UNICOM (2).
	 */
	public static int getSimType(){
		int simType = SIM_TYPE_NONE;
		
		if(isChinaMobile()){
			simType = SIM_TYPE_CHINA_MOBILE;
		}else if(isChinaUnicom()){
			simType = SIM_TYPE_CHINA_UNICOM;
		}else if(isChinaTelecom()){
			simType = SIM_TYPE_CHINA_TELECOM;
		}
		
		Log.i(LOG_TAG,"getSimType:"+simType);
		return simType;
	}
	/*
	 * 判断SIM是否是中国移动
	 */
	public static boolean isChinaMobile(){
		String simOperator = getSimOperator();
		if(simOperator== null){
			return false;
		}
		// Only the leading five characters are compared, so anything may follow them. A string
		// shorter than five characters fails every test.
		if(simOperator.startsWith("46000") || simOperator.startsWith("46002") || simOperator.startsWith("46007")){
			return true;
		}else{
			return false;
		}
	}

	/*
	 * 判断SIM是否是中国联通
	 */
	public static boolean isChinaUnicom(){
		String simOperator = getSimOperator();
		if(simOperator== null){
			return false;
		}
		if (simOperator.startsWith("46001")){
			return true;
		}else{
			return false;
		}
	}
	/*
	 * 判断SIM是否是中国电信 
	 * 
	 */
	public static boolean isChinaTelecom(){
		String simOperator = getSimOperator();
		if(simOperator== null){
			return false;
		}
		if (simOperator.startsWith("46003")){
			return true;
		}else{
			return false;
		}
	}
	/*
	 * 获取SIM安装的移动信息服务商的信息代码 
	 */
	public static String getSimOperator(){
		// Returns the full subscriber ID, not only its prefix, and passes a null through
		// unchanged, which is why each is-check tests for null first.
		return getTelephonyManager().getSubscriberId();
	}
	
	
	/*
	 * 创建TelephonyManager对象 
	 */
	public static TelephonyManager getTelephonyManager(){
		// Looked up on every call. Game.mActivity must already be set, and the caller gets the
		// lookup result without a null check.
		return (TelephonyManager) Game.mActivity.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
	}
	/**
	 * 获得设备ID;若系统版本过低，没有TelephonyManager部件的情况下，可能会取不到，取默认值""
	 * 
	 * @return 设备ID
	 */
	public static String getDeviceId()
	{
		String strDeviceId = null;
		TelephonyManager tm = (TelephonyManager) Game.mActivity.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
			strDeviceId = tm.getDeviceId();
		// The Wi-Fi MAC address is used only when the telephony service is absent or gives no
		// device ID. If both fail, the result is an empty string.
		if (strDeviceId == null){
			WifiManager wifiMgr = (WifiManager) Game.mActivity.getApplication().getSystemService(Context.WIFI_SERVICE);
			if (wifiMgr != null){
				WifiInfo wifiinfo = wifiMgr.getConnectionInfo();
				if (wifiinfo != null)
					strDeviceId = wifiinfo.getMacAddress();
			}
		}
		if (strDeviceId == null)
			strDeviceId = "";

		return strDeviceId;
	}
	/**
	 * 获得手机号码，可能为空，取默认值""
	 * 
	 * @return 手机号码
	 */
	public static String getPhoneNumbers()
	{
		TelephonyManager tm = (TelephonyManager) Game.mActivity.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		String strNumbers = tm.getLine1Number();
		Log.i(LOG_TAG, "getLine1Number:" + strNumbers);

		if (strNumbers == null)
			strNumbers = "";
		return strNumbers;
	}

	/**
	 * sim卡是否存在
	 *
	 * @return TRUE：存在，FLASE：不存在
	 */
	public static boolean isCanUseSim()
	{
		boolean result = false;
		try
		{
			TelephonyManager tm = (TelephonyManager) Game.mActivity.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
			// Only SIM_STATE_READY counts. Any other state gives false, and so does any exception
			// raised while reaching the service, which is printed and swallowed.
			if (TelephonyManager.SIM_STATE_READY == tm.getSimState())
			{
				result = true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * 获取本地Mac地址
	 */
	public static String getLocalMacAddress() {
		WifiManager wifi = (WifiManager) Game.mActivity.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiinfo = wifi.getConnectionInfo();

        String macAddress = wifiinfo.getMacAddress();
        if (macAddress == null){
        	macAddress = "";
        }
		
        return macAddress;
	}
	
	/**
     * 获取IP地址
     */
    public static String getLocalIpAddress() {
        String ipaddress = "";
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            // Every address of every interface is visited and ipaddress is overwritten each time,
            // so the last non-loopback address enumerated wins, IPv4 or IPv6. With none found, or
            // on SocketException, the result stays empty.
            while (en.hasMoreElements()) {
                NetworkInterface nif = en.nextElement();
                Enumeration<InetAddress> inet = nif.getInetAddresses();
                while (inet.hasMoreElements()) {
                    InetAddress ip = inet.nextElement();
                    if (!ip.isLoopbackAddress()) {
                        ipaddress = ip.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        
        return ipaddress;
    }
	
	/**
     * 获取Iccid
     */
    public static String getIccid() {
        TelephonyManager tm = getTelephonyManager();
        String iccid = tm.getSimSerialNumber();
        if (iccid == null) {
        	iccid = "";
        }
        
        return iccid;
    }
    /**
     * 获取Imsi
     */
    public static String getImsi() {
        TelephonyManager tm = getTelephonyManager();
        // Same value as getSimOperator, but a null becomes an empty string.
        String imsi = tm.getSubscriberId();
        if (imsi == null) {
            imsi = "";
        }
        
        return imsi;
    }
    /**
     * 获取Imei
     */
    public static String getImei() {
    	TelephonyManager tm = getTelephonyManager();
        // Same first step as getDeviceId, without its fallback to the Wi-Fi MAC address.
        String imei = tm.getDeviceId();
        if (imei == null){
        	imei = "";
        }
        
        return imei;
    }
}
