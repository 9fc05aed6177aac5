/*
 * Routes requests from the game to Android services and sends the answers back to Lua. handler
 * switches on an int code: a fixed set of codes call system, SMS, download and similar utilities
 * directly, and every other code goes to listeners added with addEventListener; string names go
 * through handle to a separate listener map. Answers go back through luaCallEvent, which writes
 * the event name, a status and the result into AppActivity's dictionary and then calls the Lua
 * entry event_call, while getParam reads arguments from that same dictionary. One shared instance
 * comes from getHandlerManager.
 */
package com.lanveria.app.core;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.lanveria.app.debug.Log;
import com.lanveria.app.file.FileDownload;
import com.lanveria.app.image.DownLoadHeadImage;
import com.lanveria.app.sys.SimStrengthPhoneStateListener;
import com.lanveria.app.sys.SystemInfo;
import com.lanveria.app.sys.WifiStrengthBroadcastReceiver;
import com.lanveria.enginetexas.Game;
import com.lanveria.entity.statistics.UploadDumpFile;
import com.lanveria.extension.Contacts;
import com.lanveria.made.AppActivity;
import com.lanveria.util.BatteryUtil;
import com.lanveria.util.JsonUtil;
import com.lanveria.util.MemoryUtil;
import com.lanveria.util.SmsUtil;
import com.lanveria.util.ThreadUtil;
import com.lanveria.util.ToolKit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * 所有android接口统一处理
 */
public class HandlerManager {

	private Game context;
	/**
	 * Listener lists keyed by int code, read by handleEvent; the string-keyed map below is read by
	 * handle. A list is created on the first add for a key and dropped as a whole by
	 * removeEventListeners.
	 */
	private HashMap<Integer, ArrayList<EventFunc>> mEventMap = new HashMap<Integer, ArrayList<EventFunc>>();
	private HashMap<String, ArrayList<EventFunc>> mStringEventMap = new HashMap<String, ArrayList<EventFunc>>();

	/***
	 * 版本升级
	 */
	public static final int VERSION = 510;
	/**
	 * 版本更新
	 */
	public static final int UPDATEVERSION = 511;
	/**
	 * Listeners and switch cases match codes by number alone, so a new code must not reuse a value
	 * already taken here.
	 */
	public static final int GET_NETWORK_AVAILABILITY = 512;
	public static final int GET_NETWORK_ACTIVITY = 513;
	public static final int HANDLER_SET_NEWWORK = 514;

	public static final int HANDLER_SHOW_LOADING_SCENE = 515;
	public static final int HANDLER_CLOSE_LOADING_SCENE = 516;
	public static final int HANDLER_CLOSE_BACKGROUNDDIALOG = 517;
	/***
	 * 获取设备信息
	 */
	public static final int SYS_DEVICE_ID = 518;
	/***
	 * 渠道信息
	 */
	public static final int SYS_MACHINE_ID = 519;
	
	/***
	 * 注册
	 */
	public static final int SMS_REGISTER = 520;
	/**
	 * 根据手机号码获取密码
	 */
	public static final int SMS_GET_PW = 521;
	
	/***
	 * 获取手机设备信息
	 */
	public static final int SYS_PHONE_INFO = 522;
	/***
	 * 获取电池电量
	 */
	public static final int SYS_BATTERY_INFO = 523;
	/**
	 * 获取内存状态
	 */
	public static final int SYS_MEMORY_INFO = 524;
	
	/**
	 * HANDLER_DOWNLOAD_IMAGE and HANDLER_DOWNLOAD_HEAD have cases in handler; HANDLER_SAVE_IMAGE
	 * and HANDLER_SAVE_HEAD reach only listeners registered under their number.
	 */
	public static final int HANDLER_SAVE_IMAGE = 810;
	public static final int HANDLER_DOWNLOAD_IMAGE = 811;
	public static final int HANDLER_DOWNLOAD_HEAD = 812;
	public static final int HANDLER_SAVE_HEAD = 813;

	/***
	 * 手机支付(移动)
	 */
	public static final int HANDLER_MOBILE_PAY = 710;

	/**
	 * No payment code from 710 to 720 has a case in handler, so each one does something only
	 * through a listener added under its number.
	 */
	public static final int HANDLER_HUAJIAN_PAY = 711;
	/***
	 * 联通支付
	 */
	public static final int HANDLER_WO_PAY = 712;
	/***
	 * 电信支付
	 */
	public static final int HANDLER_TELECOM_PAY = 713;
	/***
	 * 支付宝支付
	 */
	public static final int HANDLER_ALIX_PAY = 714;
	/***
	 * 银联支付
	 */
	public static final int HANDLER_UNION_PAY = 715;
	public static final int HANDLER_YIBAO_PAY = 716;
	public static final int HANDLER_QIAN_CHI_PAY = 717;
	public static final int HANDLER_HUA_FU_BAO_PAY = 718;
	public static final int HANDLER_MMBILLING_PAY = 719;
	
	public static final int HANDLER_Start_TongYiPay = 720;
	/**
	 * 开启反馈
	 */
	public static final int HANDLER_OPEN_FEEDBACK = 1200;
	/**
	 * 刷新聊天
	 */
	public static final int HANDLER_UPDATE_FEEDBACK=1201;
	/**
	 * 修改屏幕亮度
	 */
	public static final int HANDLER_CHANGE_BRIGHTNESS=1202;
	
	public static final int HANDLER_NEW_WEBVIEW=1203;
	public static final int HANDLER_SET_WEBVIEWURL=1204;
	public static final int HANDLER_GOBACK_WEBVIEW=1205;
	public static final int HANDLER_DEL_WEBVIEW=1206;
	public static final int HANDLER_HIDE_WEBVIEW=2000;
	public static final int HANDLER_UPDATE_APK=1207;
	public static final int HANDLER_INSTALL_APK=1208;
	public static final int HANDLER_WEICHAT_SHARE=1209;
	public static final int HANDLER_UMENG_ANALYTICS=1211;
	public static final int HANDLER_SHOW_TERMS_OF_SERVICE=1212;
	public static final int HANDLER_SEND_FEEDBACK_RESULT=1213;
	public static final int HANDLER_GET_FEEDBACK_RESULT=1214;
	public static final int HANDLER_SEND_FEEDBACK_CLOSETICKET=1215;
	public static final int HANDLER_SEND_FEEDBACK_CLOSETICKETRESULT=1216;
	
	public static final int HANDLER_UMENG_ERROR=1217;
	/**
	 * Of the codes from 1203 to 1228, only HANDLER_DOWNLOAD_FILE, HANDLER_UPLOAD_DUMP_FILE and
	 * HANDLER_GET_CONTACTS are handled in the switch; the rest fall through to handleEvent.
	 */
	public static final int HANDLER_DOWNLOAD_FILE=1218;
	public static final int HANDLER_DOWNLOAD_XML=1219;
	/***
	 * 获取资源文件列表返回结果
	 */
	public static final int HANDLER_DOWNLOAD_ZIP = 1220;
	public static final int HANDLER_SHOW_LOAD_FILE_DIALOG = 1221;
	public static final int HANDLER_CLOSE_LOAD_FILE_DIALOG = 1222;
	public static final int HANDLER_UPDATE_FEEDBACK_INFO=1223;
	public static final int HANDLER_UPLOAD_DUMP_FILE=1224;
	public static final int HANDLER_APP_ACTIVITYRESULT=1225;
	public static final int HANDLER_AUTO_DIAL=1226;
	public static final int HANDLER_GET_CONTACTS=1227;
	public static final int HANDLER_OPEN_WEBPAGE=1228;
	/**
	 * 打开帮助界面
	 */
	public static final int HANDLER_OPEN_HELP = 1117;
	public static final int HANDLER_OPEN_SECRECY = 1115;
	public static final int HANDLER_CLOSE_SECRECY = 1116;
	/**
	 * 重新发送反馈
	 */
	public static final int HANDLER_RESEND_FEEDBACK = 1119;
	public static final int HANDLER_SEND_FEEDBACK = 1118;
	/**
	 * 设备震动
	 */
	public static final int HANDLER_DEVICE_SHAKE = 1112;
	/***
	 * 取消震动
	 */
	public static final int HANDLER_VIBRATE_CANCLE = 1113;

	public static final int SETMUSIC = 610;
	public static final int SETSOUND = 611;
	/***
	 * 进入游戏时显示闪屏
	 */
	public static final int HANDLER_SHOW_START_DIALOG = 910;
	public static final int HANDMACHINE = 100;
	public static final int HANDLER_PRELOAD_SOUND=1010;
	
	public static final int HANDLER_GET_AUTHHEAD=1248;
	public static final int HANDLER_CHOOSE_IMAGE=1246;
	public static final int HANDLER_UPLOAD_FEEDBACK_IMAGE=1247;
	public static final int HANDLER_DO_SHARE=1259;
	public static final int HANDLER_CANCEL_SHARE=1260;
	/**
	 *关闭积点加载页面
	 */
	public static final int HANDLER_CLOSE_PAY_SPLASH=1249;
	public static final int HANDLER_PAY_MANAGER=1250;
	public static final int HANDLER_PAY_RESULT=1251;
	public static final int HANDLER_GENERATE_ALIPAY_CODE=1252;
	public static final int HANDLER_ALIPAY_CODE=1253;
	/**
	 * 进入空闲状态等待最大等待时间
	 */
	public static final int HANDLER_SET_IDLE_MAXTIME=1254;
	/**
	 * TVBug 上传头像特殊处理
	 */
	public static final int HANDLER_TV_UPLOADHEAD=1255;
	/**
	 * 退出游戏
	 */
	public static final int HANDLER_EXIT_GAME=1256;
	/**
	 * 跳转到安装界面
	 */
	public static final int HANDLER_INSTALL_NWE_APK=1240;
	
	/**
	 * 显示正在加载
	 */
	public static final int HANDLER_SHOW_LOADING_DIALOG=1241;
	/**
	 * 关闭正在加载
	 */
	public static final int HANDLER_CLOSE_LOADING_DIALOG=1242;
	public static final int HANDLER_SHOW_TOAST=1243;
	public static final int HANDLER_GET_LOCATION=1244;
	/**
	 *获取信号强度 (WiFi/本地信号)
	 */
	public static final int HANDLER_GET_SIGNALSTRENGTH=1245;
	
	
	/**
	 * String keys for the Lua bridge: event names passed to luaCallEvent or handle, plus
	 * dictionary keys and postfixes used to build per-event keys.
	 */
	public static final String kAliTvAuthNotice="kAliTvAuthNotice";
	public static final String IAPResponseRecord = "IAPResponseRecord";
	public static final String IAPResponseInfo = "IAPResponseInfo";  //返回支付结果字符串IAPResponseInfo
	public static final String KSetIdleMaxTime = "setMaxIdleTime";
	public static final String kOnIdleMaxTime = "onMaxTimeIdle";
	public static final String kUpdateAPK = "updateAPK";
	public static final String kSendFeedback="sendFeedback";
	public static final String kReSendFeedback="reSendFeedback";
	public static final String kcallEvent = "LuaEventCall";
	public static final String kLuacallEvent="event_call";
	public static final String kOpenWebPage="openWebPage";
	//客户端回调Lua
	public static final String kDownloadImage = "DownloadImage";
	public static final String kDownloadHead = "DownloadHeadImage";
	/**
	 * Appended to an event name to form the result key, e.g. event GetBatteryLevel stores its
	 * answer under GetBatteryLevel_result; kparmPostfix builds the argument key the same way.
	 */
	public static final String kResultPostfix="_result";
	public static final String kparmPostfix="_parm";
	public static final String kImageUrl="ImageUrl";
	public static final String kImageName="ImageName";
	
	public static final String kUploadImage = "UploadImage";
	public static String kUploadHeadImage = "UploadHeadImage";
	public static final String kSaveImageName="SaveImageName";
	public static final String kSaveHeadImageName="SaveHeadImageName";
	public static final String kSetNetwork = "setNetwork";

	public static final String kWeiChatShare = "openWeiChatShare";
	public static final String kShowLoadingDialog = "ShowLoadingDialog";
	public static final String kHideLoadingDialog = "HideLoadingDialog";
	public static final String kShowLoadingScene = "ShowLoadingScene";
	public static final String kHideLoadingScene = "HideLoadingScene";
	public static final String kDelWebView="DelWebView";
	public static final String kSetWebViewUrl="SetWebViewUrl";
	public static final String kNewWebView="NewWebView";
	public static final String kGoBackWebViewUrl="GoBackWebViewUrl";
	public static final String kCcossPay="ccossPay";
	public static final String kAutoDial="autoDial";
	public static final String kGetNetworkAvailability="GetNetworkAvailability";
	public static final String kGetNetworkActivity="GetNetworkActivity";
	public static final String kVersion_sync="Version_sync";
	public static final String kupdateVersion="updateVersion";
	public static final String kversionCode="versionCode";
	public static final String kversionName="versionName";
	public static final String kWeiChatShareCallback = "getWeiChatCallback";
	public static final String kShowToast="ShowToast";
	public static final String kGetBatteryLevel="GetBatteryLevel";
	public static final String kGetMemory="getMemory";
	public static final String kCallResult="CallResult";
	public static final String kPayResult="payResult";
	public static final String kIapPayInfo="IAPPayInfo";  //获取支付参数字符串IAPPayInfo
	
	
	public static final String kGetAuthHead="GetAuthHead";
	public static final String kChooseImage="chooseImage";
	public static final String kUploadFeedbackImage="uploadFeedbackImage";
	public static final String kTVUploadHeadResult="TVUploadHeadResult";
	
	public static final String kShowVibrate="showVibrate";
	public static final String kPreloadSound="preloadSound";
	
	public static final String kAlipayCode = "alipayCode";
	public static final String kGetApkInfo="getUninstallApkInfo";
	public static final String kGetAppInfo="getInstalledAppInfo";
	public static final String kGetSignalStrength = "getSignalStrength";
	public static final String kStartTongYiPay = "startTongYiPay";
	private static HandlerManager handlerManager = null;
	/**
	 * Creates the instance lazily on the first call and returns the same one afterwards; the Game
	 * reference is not set here and comes only from setContext.
	 */
	public static HandlerManager getHandlerManager() {
		if (handlerManager == null) {
			handlerManager = new HandlerManager();
		}
		return handlerManager;
	}

	public void setContext(Game context) {
		this.context = context;
	}
	
	/**
	 * Codes with a case call their utility directly; any other code reaches handleEvent. The cases
	 * that cast data to String throw ClassCastException if data is not a String. callLuaEvent is
	 * read only by HANDLER_DOWNLOAD_FILE.
	 */
	public void handler(int what, Object data,String callLuaEvent) {
		
		Log.d("HandlerDebug","handler" + Thread.currentThread().getId());
		
		switch (what) {
		case GET_NETWORK_AVAILABILITY:
			ToolKit.GetNetworkAvailability();
			break;
		case GET_NETWORK_ACTIVITY:
			ToolKit.GetNetworkActivity();
			break;
		case HANDLER_SET_NEWWORK:
			ToolKit.setNetworkMethod();
			break;
		case HANDLER_DEVICE_SHAKE:
			// In Android's Vibrator pattern format, {0, 500} with repeat index -1 means no delay,
			// 500 ms on, and no repeat.
			long[] ptn = { 0, 500 };
			Game.vibrate(ptn, -1);
			break;
		case SMS_GET_PW:
			// Replies under the event name sendSmsByGetNewPW, using the same machine id call as
			// SYS_MACHINE_ID.
			luaCallEvent("sendSmsByGetNewPW",SystemInfo.onGetMachineId(Game.mActivity, true));
			break;
		case SYS_DEVICE_ID:
			luaCallEvent("getDeviceId",SystemInfo.onGetDeviceId(Game.mActivity, true));
			break;
		case SYS_MACHINE_ID:
			luaCallEvent("getMachineId",SystemInfo.onGetMachineId(Game.mActivity, true));
			break;
		
		case SYS_PHONE_INFO:
			luaCallEvent("getPhoneInfo",SystemInfo.LocalInfo(Game.mActivity));
			break;	
		case SMS_REGISTER:
			SmsUtil.sendSms(Game.mActivity, data);
			break;
		case SYS_BATTERY_INFO:
			// Only the event key is passed here; no result is returned to handler, so any answer
			// to Lua comes from the utility itself.
			BatteryUtil.getBatteryLevel(HandlerManager.kGetBatteryLevel);
			break;
		case SYS_MEMORY_INFO:
			MemoryUtil.getMemory(HandlerManager.kGetMemory);
			break;
		case HANDLER_DOWNLOAD_IMAGE:
			// This case and the next differ only in the key given to DownLoadHeadImage, which
			// names the event the download is tied to.
			DownLoadHeadImage downloadImage = new DownLoadHeadImage(HandlerManager.kDownloadImage);
			downloadImage.doDownLoadPic((String) data);
			break;
		case HANDLER_DOWNLOAD_HEAD:
			DownLoadHeadImage downloadHead = new DownLoadHeadImage(HandlerManager.kDownloadHead);
			downloadHead.doDownLoadPic((String) data);
			break;
		case HANDLER_PRELOAD_SOUND:
			ThreadUtil threadUtil = new ThreadUtil();
			threadUtil.doPreloadSound((String) data);
			break;
		case HANDLER_DOWNLOAD_FILE:
			FileDownload fileDownload=new FileDownload();
			// The only case that forwards callLuaEvent, so the caller picks the event name for
			// this download.
			fileDownload.doDownload((String) data,callLuaEvent);
			break;
		case HANDLER_UPLOAD_DUMP_FILE:
			UploadDumpFile uploadDumpFile=new UploadDumpFile();
			uploadDumpFile.execute((String) data);
			break;
		case HANDLER_GET_CONTACTS:
			Contacts contacts=new Contacts();
			contacts.execute((String) data);
			break;
		case HANDLER_GET_SIGNALSTRENGTH:
			//获取信号强度,WiFi信号/或者数据信号
			Game.mActivity.runOnLuaThread(new Runnable() {
				
				@Override
				public void run() {
					// isWifiEnabled reports whether the WiFi radio is on, not whether it is
					// connected, so with WiFi on but unconnected the WiFi reading is still chosen
					// over the SIM one.
					WifiManager mWifi = (WifiManager) Game.mActivity.getSystemService(Context.WIFI_SERVICE);
					int strength = 0;
					boolean isHasWifi = mWifi.isWifiEnabled();
					if(isHasWifi){
						strength = WifiStrengthBroadcastReceiver.getStrength();
					}else{
						strength = SimStrengthPhoneStateListener.getStrength();
					}
					
					
					// The strength is put in a TreeMap under signalStrength, turned into a string
					// by JsonUtil and sent to Lua under getSignalStrength from inside the posted
					// Runnable, so handler itself returns before the answer is sent.
					TreeMap<String,Object> treeMap = new TreeMap<String, Object>();
					treeMap.put("signalStrength", strength);
					JsonUtil jsonUtil = new JsonUtil(treeMap);
					String result = jsonUtil.toString();
					HandlerManager.getHandlerManager().luaCallEvent(HandlerManager.kGetSignalStrength,result);
				}
			});
			break;
		default:
			handleEvent(what, data);
			break;
		}
	}

	/**
	 * Calls every listener registered under the string name, in the order they were added, on the
	 * caller's thread; an unknown name does nothing. A listener that adds or removes listeners for
	 * the same name during the loop makes the for-each iterator throw
	 * ConcurrentModificationException.
	 */
	public void handle(String what, Object data) {
		ArrayList<EventFunc> list = mStringEventMap.get(what);
		if (list == null) {
			return;
		}

		for (EventFunc func : list) {
			func.run(data);
		}
	}

	/**
	 * Same as handle but for int codes; the int is boxed to Integer for the map lookup, and a code
	 * with no listeners does nothing.
	 */
	public void handleEvent(int what, Object data) {
		ArrayList<EventFunc> list = mEventMap.get(what);
		if (list == null) {
			return;
		}

		for (EventFunc func : list) {
			func.run(data);
		}
	}
	
	/**
	 * Writes the event name under kcallEvent, then CallResult 0 plus the result under event +
	 * _result, or CallResult 1 when result is null, and only then calls event_call, so Lua finds
	 * all values in place. For example, event getDeviceId with result x sets getDeviceId
	 * CallResult to 0 and getDeviceId_result to x.
	 */
	public void luaCallEvent(String event,String result) {
		AppActivity.dict_set_string(kcallEvent,kcallEvent,event);
		if (result!=null) {
			AppActivity.dict_set_int(event, kCallResult, 0);
			AppActivity.dict_set_string(event, event+HandlerManager.kResultPostfix, result);
		}else {
			AppActivity.dict_set_int(event, kCallResult, 1);
		}
		AppActivity.call_lua(kLuacallEvent);
	}
	/**
	 * Writes the same keys as luaCallEvent does for a null result: the event name and CallResult
	 * 1, then calls event_call.
	 */
	public void luaCallEventFail(String event,String result) {
		AppActivity.dict_set_string(kcallEvent,kcallEvent,event);
		AppActivity.dict_set_int(event, kCallResult, 1);
		AppActivity.call_lua(kLuacallEvent);
	}
	/**
	 * Reads the argument that Lua stored under event + _parm, e.g. openWebPage reads
	 * openWebPage_parm.
	 */
	public String getParam(String event) {
		String result = AppActivity.dict_get_string(event, event+HandlerManager.kparmPostfix);
		Log.i(event, "HandlerManager.getParm()获取参数值： " + result);
		return result;
	}
	
	/**
	 * 获取带field的复合lua参数，返回类型统统为字符串
	 * @param event
	 * @param field
	 * @return
	 */
	public String getParam(String event, String[] field) {
		// Each field name maps to its string value from the event's dictionary; TreeMap keeps the
		// keys sorted, so the output order does not depend on the order of field. An empty array
		// gives an empty map.
		TreeMap<String,Object> treeMap = new TreeMap<String, Object>();
		for (int i = 0; i < field.length; i++) {
			treeMap.put(field[i], AppActivity.dict_get_string(event, field[i]));
		}
		JsonUtil jsonUtil = new JsonUtil(treeMap);
		String result = jsonUtil.toString();
		return result;
	}
	
	/**
	 * Duplicates are kept: a func added twice to one code runs twice per event.
	 */
	public void addEventListener(Integer event, EventFunc func) {
		ArrayList<EventFunc> list = mEventMap.get(event);
		if (list == null) {
			list = new ArrayList<EventFunc>();
			mEventMap.put(event, list);
		}

		list.add(func);
	}

	/**
	 * ArrayList.remove(Object) drops only the first entry equal to func, so a func added twice
	 * needs two removals.
	 */
	public void removeEventListener(Integer event, EventFunc func) {
		ArrayList<EventFunc> list = mEventMap.get(event);
		if (list != null) {
			list.remove(func);
		}
	}

	/**
	 * Removes every listener for the code at once; a later add starts a new list.
	 */
	public void removeEventListeners(Integer event) {
		ArrayList<EventFunc> list = mEventMap.get(event);
		if (list != null) {
			mEventMap.remove(event);
		}
	}

	/**
	 * String-keyed counterpart of the int version above, feeding handle instead of handleEvent;
	 * duplicates are kept in the same way.
	 */
	public void addEventListener(String event, EventFunc func) {
		ArrayList<EventFunc> list = mStringEventMap.get(event);
		if (list == null) {
			list = new ArrayList<EventFunc>();
			mStringEventMap.put(event, list);
		}

		list.add(func);
	}

	/**
	 * Drops only the first entry equal to func, as in the int version.
	 */
	public void removeEventListener(String event, EventFunc func) {
		ArrayList<EventFunc> list = mStringEventMap.get(event);
		if (list != null) {
			list.remove(func);
		}
	}

	/**
	 * Removes the whole list for the name, so handle then does nothing for it until a listener is
	 * added again.
	 */
	public void removeEventListeners(String event) {
		ArrayList<EventFunc> list = mStringEventMap.get(event);
		if (list != null) {
			mStringEventMap.remove(event);
		}
	}

	/**
	 * Callback run synchronously by handle or handleEvent with the data given to them.
	 */
	public interface EventFunc {
		public void run(Object data);
	}
}
