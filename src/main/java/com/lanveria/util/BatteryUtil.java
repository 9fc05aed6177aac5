/*
 * Reads the battery charge once and reports it to a Lua callback. A call stores the callback name
 * in static state and registers a receiver for battery-change broadcasts. The first broadcast
 * yields a percentage, which is posted to the Lua thread as JSON, and the receiver then
 * unregisters itself.
 */
package com.lanveria.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.enginetexas.Game;
import com.lanveria.made.AppActivity;

import java.util.TreeMap;

public class BatteryUtil {
	/**
	 * Callback name read when each report runs; a later request overwrites it, so a pending report
	 * goes to the newest name.
	 */
	static String strDicName;
	/**
	 * Holds the last percentage, or -1 after a broadcast without usable values.
	 */
	static int level;

    // 获取电池信息
    public static void getBatteryLevel(String mstrDicName) {
        strDicName = mstrDicName;
        register();
    }
    
    private static void register() {
        // Drops any receiver still waiting from an earlier request, so at most one is registered.
        unregister();

        batteryLevelReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                    BatteryUtil.level = -1;
                    if (level >= 0 && scale > 0) {
                        // Integer scaling to 0–100: level 45 on scale 50 gives 4500 / 50 = 90.
                        BatteryUtil.level = (level * 100) / scale;
                        Game.mActivity.runOnLuaThread(new Runnable() {  
                            public void run(){  
                            	// 封装json格式
                            	TreeMap<String, Object> batteryInfo = new TreeMap<String, Object>();
                            	batteryInfo.put("Level", BatteryUtil.level);
                            	JsonUtil infoJson = new JsonUtil(batteryInfo);
                            	String str = infoJson.toString();
                            	Log.i("Battery", "剩余电量电量为---------" + BatteryUtil.level + "%."
                   					 + "strDicName:" + strDicName);
                            	HandlerManager.getHandlerManager().luaCallEvent(strDicName, str);
                            }
                        });
                    } else {
                    	// Missing extras (default -1) or a zero scale report null to the callback
                    	// instead of a number.
                    	Log.i("Battery", "获取电量失败.");
                    	Game.mActivity.runOnLuaThread(new Runnable() {
                    		public void run() {
                    			HandlerManager.getHandlerManager().luaCallEvent(strDicName, null);
                    		}
                    	});
                    }
                    // Unregistering after the first broadcast makes each request report once.
                    unregister();
                      
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // This broadcast is sticky, so registering delivers the current battery state right away.
        IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        AppActivity.mActivity.registerReceiver( batteryLevelReceiver, batteryLevelFilter);
    }
    
    static void unregister() {
        if (batteryLevelReceiver != null) {
        	AppActivity.mActivity.unregisterReceiver(batteryLevelReceiver);
            batteryLevelReceiver = null;
        }
        
     }
    
    private static BroadcastReceiver batteryLevelReceiver = null;    
}
