/*
 * Sends a text message and reports the outcome to Lua through the event sendSmsByRegister. sendSms
 * parses a JSON string for toPhone and smsContext and passes them to onSendSms with a callback.
 * Success sends an empty string to Lua, while failure, cancel or a bad JSON payload send null.
 * onSendSms rejects an empty address or text at once. Otherwise it registers a one-shot receiver
 * for the sent broadcast before handing the text to SmsManager; the receiver maps the broadcast
 * result code onto the callback and then unregisters itself.
 */
package com.lanveria.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.enginetexas.Game;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class SmsUtil {
	
	public static final String LOG_TAG = "SMS";
	/**
	 * Return codes of onSendSms. SMS_SUCCESS only means a send was attempted, not that it went
	 * through.
	 */
	public static final int SMS_SUCCESS = 0;
	public static final int SMS_TEXT_IS_EMPTY = 1;
	public static final int SMS_DEST_ADDRESS_IS_EMPTY = 2;
	
	/**
	 * 主动发送短信
	 */
	public static void sendSms(Activity act, Object data){							//Activity活动窗口
		JSONObject jsonResult;
		try {
			// data must be a String holding JSON, and both keys are required. A missing key makes
			// getString throw JSONException, which reports failure to Lua.
			jsonResult = new JSONObject((String) data);
			String toPhone = jsonResult.getString("toPhone");					  //目标手机号(必传字段)
			String smsContext = jsonResult.getString("smsContext");		  //发送信息  (必传字段)
			Log.i("SMSUTIL", "toPhone:"+toPhone+"  smsContext:"+smsContext);
			// The return code is ignored; an empty address or text calls sendFailed.
			onSendSms(act, toPhone, smsContext,new SendSmsCallBack() {
				public void sendSuccesfully() {
					// Each result is posted with runOnLuaThread so the Lua event is raised on that
					// thread, whichever thread the callback came from.
					Game.mActivity.runOnLuaThread(new Runnable() {
						public void run() {
							HandlerManager.getHandlerManager().luaCallEvent(
									"sendSmsByRegister", "");
						}
					});	
				}

				public void sendFailed() {
					Game.mActivity.runOnLuaThread(new Runnable() {
						public void run() {
							HandlerManager.getHandlerManager().luaCallEvent(
									"sendSmsByRegister", null);
						}
					});
				}

				public void sendCancel() {
					Game.mActivity.runOnLuaThread(new Runnable() {
						public void run() {
							HandlerManager.getHandlerManager().luaCallEvent(
									"sendSmsByRegister", null);
						}
					});
				}
			});	
		} catch (JSONException e) {
			// A malformed payload skips onSendSms but still raises the event with null, so Lua
			// gets an answer either way.
			Game.mActivity.runOnLuaThread(new Runnable() {
				public void run() {
					HandlerManager.getHandlerManager().luaCallEvent(
							"sendSmsByRegister", null);
				}
			});
			Log.i("SMSUTIL", e.toString());
		}	
	}
	
	/**
	 * Returns without waiting for the send result. For empty input, sendFailed runs synchronously
	 * before the return. The address is checked first, so with both empty the result is
	 * SMS_DEST_ADDRESS_IS_EMPTY (2).
	 */
	public static int onSendSms(Context context, String destinationAddress, String smsText , SendSmsCallBack cb){
		int result = SMS_SUCCESS;
		//发送短信  
		
		if(TextUtils.isEmpty(destinationAddress)){
			result = SMS_DEST_ADDRESS_IS_EMPTY;
			cb.sendFailed();
		}else if(TextUtils.isEmpty(smsText)){
			result = SMS_TEXT_IS_EMPTY;
			cb.sendFailed();
		}else{
			// 获取短信管理器   
	        android.telephony.SmsManager smsManager = android.telephony.SmsManager.getDefault();  
	        
	        // 创建发送PendingIntent
	        final String SENT_SMS_ACTION = "SENT_SMS_ACTION";
	        Intent sentIntent = new Intent(SENT_SMS_ACTION);
	        // Request code 0 and flags 0 let repeated calls share the PendingIntent for this
	        // action.
	        PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, sentIntent,  0);
	        
	        // 注册发送广播接收器
	        final BroadcastReceiver sentReceiver = new BroadcastReceiver(){
	            @Override
	            public void onReceive(Context _context, Intent _intent) {

    				// Three error codes are named, but every case other than RESULT_OK ends in
    				// sendFailed.
    				switch (getResultCode())
    				{
    				case Activity.RESULT_OK:
    					cb.sendSuccesfully();
    					break;
    				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
    					cb.sendFailed();
    					break;
    				case SmsManager.RESULT_ERROR_RADIO_OFF:
    					cb.sendFailed();
    					break;
    				case SmsManager.RESULT_ERROR_NULL_PDU:
    					cb.sendFailed();
    					break;
    				default:
    					cb.sendFailed();
    					break;
    				}
			            // 反注册指定的接收器  
			            context.unregisterReceiver(this);  
			        }  
			    };
	        // Registered before sending so the sent broadcast can be caught. The receiver handles
	        // one broadcast and then unregisters itself.
	        context.registerReceiver(sentReceiver, new IntentFilter(SENT_SMS_ACTION));
			    
			    
			    // 创建接受短信状态的PendingIntent
			    final String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";
			    Intent deliverIntent = new Intent(DELIVERED_SMS_ACTION);  
			    PendingIntent deliverPI = PendingIntent  
	                .getBroadcast(context, 0, deliverIntent, 0);  	    
			    
	
	        // 拆分短信内容（手机短信长度限制）   
	        
	    	try {
	    		// Texts over 70 characters are split by divideMessage and each part is sent with
	    		// the same intents. Example: a 100-character text takes the split branch, while a
	    		// 70-character one is sent as is.
	    		if(smsText.length() > 70){  
	            	List<String> contents = smsManager.divideMessage(smsText);    
	                for(String sms : contents) {  
	        			//通过PendingIntent获得短信状态
	                	smsManager.sendTextMessage(destinationAddress, null, sms, sentPI, deliverPI);  
	                }
	            } else {  
	    			//通过PendingIntent获得短信状态
	                smsManager.sendTextMessage(destinationAddress, null, smsText, sentPI, deliverPI); 
	            }
	    	} catch (Exception e) {
	    		// If sending throws, the receiver is removed and failure is reported at once; the
	    		// returned code stays SMS_SUCCESS.
	    		context.unregisterReceiver(sentReceiver);
	    		cb.sendFailed();
	    	}
		}
		return result;
	}
	/**
	 * Receives the outcome of onSendSms, either synchronously from it or later from the
	 * sent-broadcast receiver.
	 */
	public interface SendSmsCallBack
	{
		/**
		 * 发送短信成功时调用
		 */
		void sendSuccesfully();
		
		/**
		 * 发送短信失败时调用
		 */
		void sendFailed();
		
		/**
		 * 发送短信过程中触发Cancel操作时调用
		 */
		void sendCancel();
	}
}
