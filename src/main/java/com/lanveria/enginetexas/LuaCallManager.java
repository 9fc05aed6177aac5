/*
 * Bridges string commands from the Lua game script to native Android work. startLuaCall reads a
 * command name from the shared Game dictionary, and invokeMethod maps it to a handler method. Most
 * handlers pack the Lua parameters for that command into a Bundle and post it to the game Handler.
 * The rest do the work inline, such as compression, file checks, time and SD-card state, and write
 * results into dictionary entries that Lua reads. invokeMethod itself returns an empty string on
 * every path, so results reach Lua only through those entries or a direct call_lua callback. The
 * instance also owns an optional SMS observer that Lua registers and unregisters on request.
 */
package com.lanveria.enginetexas;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.lanveria.app.common.SDTools;
import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.file.FileUtil;
import com.lanveria.app.file.ZipUtil;
import com.lanveria.app.sys.SystemInfo;
import com.lanveria.common.LanveriaApp;
import com.lanveria.made.APNUtil;
import com.lanveria.made.AppActivity;
import com.lanveria.patchupdate.ApkMerge;
import com.lanveria.patchupdate.PatchUpdateDir;
import com.lanveria.util.GZIPUtil;
import com.lanveria.util.MD5Util;
import com.lanveria.util.NetworkUtil;
import com.lanveria.util.Unicode2Utf;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no per-command state apart from the singleton and the SMS observer; every command reads
 * its inputs fresh from the dictionary or from HandlerManager parameters.
 */
public class LuaCallManager {
	/**
	 * Created on the first getInstance call and returned by every later one.
	 */
	private static LuaCallManager luaCallManager;
	public static LuaCallManager getInstance(){
		if (luaCallManager == null) {
			luaCallManager = new LuaCallManager();
		}
		return luaCallManager;
	}
	
	/**
	 * Serves as both the dictionary name and the key under which Lua leaves the command name that
	 * startLuaCall reads.
	 */
	public static final String kluaCallEvent = "LuaCallEvent";
	
	public static final String TAG_LOG = "LuaCallManager";

	
	/**
	 * Reads the pending command from the dictionary and dispatches it. A null or empty entry
	 * returns "" without dispatching; otherwise the command name itself is returned.
	 */
	public String startLuaCall(){
		String method = Game.dict_get_string(kluaCallEvent, kluaCallEvent);
		if (method == null || method.equals("")) {
			return "";
		}
		invokeMethod(method);
		return method;
	}
	
	/**
	 * Compares the name against fixed command strings with exact, case-sensitive equals and calls
	 * the first matching handler; a null methodStr throws NullPointerException at the first
	 * comparison.
	 */
	public String invokeMethod(String methodStr) {
		Log.i(TAG_LOG, "LuaCallManager methodStr:" + methodStr);
		if (methodStr.equals("CloseStartScreen")) {
			CloseStartScreen();
		} else if (methodStr.equals("StartSystemTimer")) {
			StartSystemTimer();
		} else if (methodStr.equals("StopSystemTimer")) {
			StopSystemTimer();
		} else if (methodStr.equals("getMachineId")) {
			getMachineId();
		} else if (methodStr.equals("sendSmsByRegister")) {
			sendSmsByRegister();
		} else if (methodStr.equals("sendSmsByGetNewPW")) {
			sendSmsByGetNewPW();
		} else if (methodStr.equals("getPhoneInfo")) {
			getPhoneInfo();
		} else if (methodStr.equals("DownloadImage")) {
			DownloadImage();
		} else if (methodStr.equals("DownloadHeadImage")) {
			DownloadHeadImage();
		} else if (methodStr.equals("UploadImage")) {
			UploadImage();
		} else if (methodStr.equals("UploadHeadImage")) {
			Log.v("photo", "luacall UploadHeadImage");
			UploadHeadImage();
		} else if (methodStr.equals("preloadSound")) {
			preloadSound();
		} else if (methodStr.equals("GetNetworkAvailability")) {
			GetNetworkAvailability();
		} else if (methodStr.equals("GetNetworkActivity")) {
			GetNetworkActivity();
		} else if (methodStr.equals("ShowLoadingScene")) {
			ShowLoadingScene();
		} else if (methodStr.equals("HideLoadingScene")) {
			HideLoadingScene();
		} else if (methodStr.equals("ShowLoadingDialog")) {
			ShowLoadingDialog();
		} else if (methodStr.equals("HideLoadingDialog")) {
			HideLoadingDialog();
		} else if (methodStr.equals("ShowToast")) {
			ShowToast();
		} else if (methodStr.equals("unzipNewGames")) {
			unzipNewGames();
		} else if (methodStr.equals("deleteUpdate")) {
			deleteUpdate();
		} else if (methodStr.equals("isSDCardAvailable")) {
			isSDCardAvailable();
		} else if (methodStr.equals("DeviceShake")) {
			DeviceShake();
		} else if (methodStr.equals("downloadFile")) {
			downloadFile();
		} else if (methodStr.equals("showDownloadFileDialog")) {
			showDownloadFileDialog();
		} else if (methodStr.equals("closeDownloadFileDialog")) {
			closeDownloadFileDialog();
		} else if (methodStr.equals("openSecrecy")) {
			openSecrecy();
		} else if (methodStr.equals("closeSecrecy")) {
			closeSecrecy();
		} else if (methodStr.equals("hideWebView")) {
			hideWebView();
		} else if (methodStr.equals("sendFeedbackInfo")) {
			sendFeedbackInfo();
		} else if (methodStr.equals("openHelp")) {
			openHelp();
		} else if (methodStr.equals("openFeedback")) {
			openFeedback();
		} else if (methodStr.equals("sendFeedbackResult")) {
			sendFeedbackResult();
		} else if (methodStr.equals("notifygetFeedback")) {
			notifygetFeedback();
		} else if (methodStr.equals("closeTicketResult")) {
			closeTicketResult();
		} else if (methodStr.equals("changeBrightness")) {
			changeBrightness();
		} else if (methodStr.equals("umengEvent")) {
			umengEvent();
		} else if (methodStr.equals("umengError")) {
			umengError();
		} else if (methodStr.equals("substringToLua")) {
			substringToLua();
		} else if (methodStr.equals("showTermsOfService")) {
			showTermsOfService();
		} else if (methodStr.equals("GetBatteryLevel")) {
			GetBatteryLevel();
		} else if (methodStr.equals("getMemory")) {
			getMemory();
		} else if (methodStr.equals("uploadDumpFile")) {
			uploadDumpFile();
		} else if (methodStr.equals("getNetworkType")) {
			getNetworkType();
		} else if (methodStr.equals("autoDial")) {
			autoDial();
		} else if (methodStr.equals("StartTelecomPay")) {
			StartTelecomPay();
		} else if (methodStr.equals("NewWebView")) {
			NewWebView();
		} else if (methodStr.equals("SetWebViewUrl")) {
			SetWebViewUrl();
		} else if (methodStr.equals("GoBackWebView")) {
			GoBackWebView();
		} else if (methodStr.equals("DelView")) {
			DelView();
		} else if (methodStr.equals("getContacts")) {
			getContacts();
		} else if (methodStr.equals("updateAPK")) {
			updateAPK();
		} else if (methodStr.equals("installAPK")) {
			installAPK();
		} else if (methodStr.equals("openWebPage")) {
			openWebPage();
		} else if (methodStr.equals("MergeNewApk")) {
			MergeNewApk();
		}else if (methodStr.equals("PatchUpdateDir")) {
			PatchUpdateDir();
		}else if (methodStr.equals("PatchApkInstall")) {
			PatchApkInstall();
		}else if (methodStr.equals("VerifyMD5")) {
			VerifyMD5();
		}else if (methodStr.equals("initLocalInfoForLua")) {
			initLocalInfoForLua();
		}else if (methodStr.equals("getLocalMacAddressForLua")) {
			getLocalMacAddressForLua();
		}else if (methodStr.equals("getNetWorkTypeForLua")) {
			getNetWorkTypeForLua();
		}else if (methodStr.equals("getNetWorkAvalible")) {
			getNetWorkAvalible();
		}else if (methodStr.equals("startTongYiPay")) {
			startTongYiPay();
		}else if (methodStr.equals("isCanReadFile")) {
			// The command name doubles as the dictionary key, so this reads the path from
			// isCanReadFile/isCanReadFile_parm and writes the answer under
			// LuaEventCall/isCanReadFile.
			isCanReadFile(methodStr);
		}else if (methodStr.equals("isCanWriteFile")) {
			isCanWriteFile(methodStr);
		}else if (methodStr.equals("registerSmsObserver")) {
			registerSmsObserver();
		}else if (methodStr.equals("unRegisterSmsObserver")) {
			unRegisterSmsObserver();
		}else if (methodStr.equals("getLocation")) {
		}else if (methodStr.equals("openBrowser")) {
			openBrowser(); 
		}else if (methodStr.equals("getMetaData")) {
			getMetaData(); 
		} else if (methodStr.equals("getSignalStrength")) {
			getSignalStrength(); 
		}else if (methodStr.equals("chooseImage")) {
			chooseImage();
		}else if (methodStr.equals("uploadFeedbackImage")) {
			uploadFeedbackImage();
		} else if (methodStr.equals("compressString")) {
			compressString();
		} else if (methodStr.equals("unCompressString")) {
			unCompressString();
		} else if(methodStr.equals("cacheClear")){
		} else if(methodStr.equals("GetAuthHead")){
			getAuthHead();
		}else if (methodStr.equals("getSDCardStateForLua")) {
			getSDCardStateForLua();
		}else if (methodStr.equals("getSystemTime")) {
			getSystemTime();
		}else if (methodStr.equals("isFirstOpen")) {
			isFirstOpen();
		}else if (methodStr.equals("closePaySplash")) {
			closePaySplash();
		}else if (methodStr.equals("convert2utf")) {
			conver2utf();
		}else if (methodStr.equals("alipayCode")) {
			generateAlipayCode();
		}else if (methodStr.equals("PayManager")) {
			PayManager();
		}else if (methodStr.equals("unzipPatch")) {
			unzipPatch();
		}else if (methodStr.equals("openRandomGuest")) {
			// Sets the application-wide isDebug flag; nothing is written back for Lua.
			LanveriaApp.getApplication();
			LanveriaApp.isDebug = true;
		}else if(methodStr.equals("setMaxIdleTime")){
			setMaxIdleTime();
		}else if(methodStr.equals("TVUploadHead")){
			uploadTVHead();
		}else if(methodStr.equals("kExitGame")){
			exitGame();
		}else if(methodStr.equals("kInitAliTvPay")){
		}
		
		
		
		// Every path ends here with an empty string. Unmatched names do nothing, and so do the
		// getLocation, cacheClear and kInitAliTvPay branches.
		return "";
	}

	/**
	 * Expects the compressString parameter as JSON with content and optional srcCharset (default
	 * utf-8) and outCharset (default ISO-8859-1). The content is gzipped, Base64-encoded, and the
	 * Base64 bytes are turned into a string in outCharset.
	 */
	private void compressString() {
		String data = HandlerManager.getHandlerManager().getParam("compressString");
		Log.d("ruoxz","compressString--压缩前的字符串长度" + data.getBytes().length);
		// When JSON parsing or a charset name fails, flag stays 0 and result stays the untouched
		// input text, so Lua must check flag before using result.
		int result_flag = 0;
		String result_string = data;
		try {
			JSONObject jsData = new JSONObject(data);
			String content = jsData.getString("content");
			String srcCharset = jsData.optString("srcCharset", "utf-8");
			String outCharset = jsData.optString("outCharset", "ISO-8859-1");
			
			byte[] zipedString = GZIPUtil.zipString(content, srcCharset, outCharset);
			// Base64.DEFAULT breaks the output into lines of 76 characters, and those line breaks
			// stay in the result.
			result_string = new String(Base64.encode(zipedString, Base64.DEFAULT), outCharset);
			result_flag = 1;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Starts empty, so a failure while building the reply JSON stores an empty string in
		// compressInfo/zipedString.
		String resString = ""; 
		try {
			JSONObject jo = new JSONObject();
			jo.put("flag", result_flag);
			jo.put("result", result_string);
			resString = jo.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d("ruoxz","compressString--压缩后的字符串长度" + resString.getBytes().length);
		// Lua reads the reply from compressInfo/zipedString after this returns, in the form
		// {"flag":1,"result":"<base64 text>"}.
		Game.dict_set_string("compressInfo", "zipedString", resString);
	}
	
	/**
	 * Reverses compressString with the defaults swapped: srcCharset is ISO-8859-1 and outCharset
	 * is utf-8 unless the JSON names others.
	 */
	private void unCompressString() {
		String data = HandlerManager.getHandlerManager().getParam("unCompressString");
		Log.d("ruoxz","unCompressString--解压缩前的字符串长度" + data.getBytes().length);
		int result_flag = 0;
		String result_string = data;
		try {
			JSONObject jsData = new JSONObject(data);
			String content = jsData.getString("content");

			String srcCharset = jsData.optString("srcCharset", "ISO-8859-1");

			String outCharset = jsData.optString("outCharset", "utf-8");

			// ISO-8859-1 maps each byte to exactly one char, so with the default srcCharset the
			// decoded gzip bytes pass through a String unchanged before GZIPUtil.unzipString
			// receives them.
			String unBase64ed = new String(Base64.decode(content, Base64.DEFAULT), srcCharset);
			String unGziped = GZIPUtil.unzipString(unBase64ed, srcCharset, outCharset);
			// Flag becomes 1 only when decoding and unzipping finish without a JSON or charset
			// exception. Other exceptions, such as IllegalArgumentException from malformed Base64,
			// are not caught in this method.
			result_flag = 1;
			result_string = unGziped;
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String resString = "";
		try {
			JSONObject jo = new JSONObject();
			jo.put("flag", result_flag);
			jo.put("result", result_string);
			resString = jo.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d("ruoxz","unCompressString--解压缩后的字符串长度" + resString.getBytes().length);
		// Uses a different key from compressString, so both results can sit in compressInfo at the
		// same time.
		Game.dict_set_string("compressInfo", "unZipedString", resString);
	}

	private void chooseImage() {
		sendMessage("chooseImage", HandlerManager.HANDLER_CHOOSE_IMAGE);
	}
	
	private void uploadFeedbackImage() {
		
		sendMessage("uploadFeedbackImage", HandlerManager.HANDLER_UPLOAD_FEEDBACK_IMAGE);
	}

	/**
	 * Delegates to PatchUpdateDir.createDir; nothing is reported back to Lua here.
	 */
	protected void PatchUpdateDir() {
		PatchUpdateDir.createDir();
		
	}

	/**
	 * Starts the patch merge through a fresh ApkMerge instance on each call.
	 */
	protected void MergeNewApk() {
		ApkMerge apkMerge = new ApkMerge();
		apkMerge.Execute();
		
	}
	
	/**
	 * The path comes from patchUpdate/newApkPath, which Lua must set beforehand; the game Handler
	 * performs the install when it receives HANDLER_INSTALL_NWE_APK.
	 */
	protected void PatchApkInstall() {
		
		String newApkPath = Game.dict_get_string("patchUpdate", "newApkPath");
		Log.v("KaiMo", "newApkPath:" + newApkPath);
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("newApkPath", newApkPath);
		msg.what = HandlerManager.HANDLER_INSTALL_NWE_APK;
		msg.setData(bundle);
		Game.getGameHandler().sendMessage(msg);
	}

	/**
	 * Posts message code 3 to the game Handler with a one-second delay instead of acting
	 * immediately.
	 */
	protected void CloseStartScreen() {
			Message msg = new Message();
			msg.what = 3;
			Game.getGameHandler().sendMessageDelayed(msg, 1000L);
	}
	
	/**
	 * When Lua has not set SystemTimer/Id or SystemTimer/Time, the timer id defaults to 1000 and
	 * the delay to 1 ms.
	 */
	protected void StartSystemTimer() {
		int id = Game.dict_get_int("SystemTimer", "Id", 1000);
		int ms = Game.dict_get_int("SystemTimer", "Time", 1);
		Game.SetTimeout(id, ms);
	}
	/**
	 * Clears whichever timer the current SystemTimer/Id names, so Lua must leave that entry
	 * unchanged between starting and stopping a timer.
	 */
	protected void StopSystemTimer() {
		int id = Game.dict_get_int("SystemTimer", "Id", 1000);
		Game.ClearTimeout(id);
	}
	
	/**
	 * Forwards to HandlerManager with empty arguments; the id is produced there, not in this
	 * class.
	 */
	protected void getMachineId(){
		HandlerManager.getHandlerManager().handler(HandlerManager.SYS_MACHINE_ID, "", "");	
	}
	
	protected void sendSmsByRegister() {
		sendMessage("sendSmsByRegister", HandlerManager.SMS_REGISTER);
	}
	protected void sendSmsByGetNewPW(){
		HandlerManager.getHandlerManager().handler(HandlerManager.SMS_GET_PW, "", "");
	}
	/**
	 * Unlike most commands, this answers synchronously: the info string is in systemInfo/phoneInfo
	 * before invokeMethod returns.
	 */
	protected void getPhoneInfo(){
		String phoneInfo=SystemInfo.LocalInfo(Game.mActivity);
		Game.dict_set_string("systemInfo", "phoneInfo",phoneInfo);
	}
	protected void DownloadImage(){
		sendMessage("DownloadImage", HandlerManager.HANDLER_DOWNLOAD_IMAGE);
	}
	protected void DownloadHeadImage(){
		sendMessage("DownloadHeadImage", HandlerManager.HANDLER_DOWNLOAD_HEAD);
	}
	/**
	 * Uses the multi-key sendMessage, so HandlerManager reads the parameters together with mid and
	 * token, and the bundle carries no callLuaEvent name.
	 */
	protected void UploadImage(){
		String keys[] = {"mid","token"};
		sendMessage("UploadImage", HandlerManager.HANDLER_SAVE_IMAGE,keys);	
	}
	/**
	 * The key is read from HandlerManager.kUploadHeadImage. sendMessage may replace that value
	 * with the upLoadFileCallBack name from this call's data, so later uploads look up their
	 * parameters under that callback name.
	 */
	protected void UploadHeadImage(){
		sendMessage(HandlerManager.kUploadHeadImage, HandlerManager.HANDLER_SAVE_HEAD);	
	}
	protected void preloadSound(){
		sendMessage("preloadSound", HandlerManager.HANDLER_PRELOAD_SOUND);
	
	}
	/**
	 * Writes TVNet 1 when APNUtil reports an available network and 0 otherwise, before
	 * invokeMethod returns.
	 */
	protected void GetNetworkAvailability(){
		if(APNUtil.isNetworkAvailable( Game.mActivity)){
			AppActivity.dict_set_int("TVNet", "TVNet", 1);	
		}else{
			AppActivity.dict_set_int("TVNet", "TVNet", 0);
		}
	}
	protected void GetNetworkActivity(){
		 HandlerManager.getHandlerManager().handler(HandlerManager.GET_NETWORK_ACTIVITY, "", "");
	}
	protected void ShowLoadingScene(){
		sendMessage("ShowLoadingScene", HandlerManager.HANDLER_SHOW_LOADING_SCENE);
	}
	protected void HideLoadingScene(){
		sendMessage("HideLoadingScene", HandlerManager.HANDLER_CLOSE_LOADING_SCENE);
	}
	protected void ShowLoadingDialog(){
		sendMessage("ShowLoadingDialog", HandlerManager.HANDLER_SHOW_LOADING_DIALOG);
	}
	protected void HideLoadingDialog(){
		sendMessage("HideLoadingDialog", HandlerManager.HANDLER_CLOSE_LOADING_DIALOG);
	}
	protected void ShowToast(){
		sendMessage("ShowToast", HandlerManager.HANDLER_SHOW_TOAST);
	}
	/**
	 * Unzips every asset under games/ into the app's internal files directory. A failure on one
	 * archive is logged, and the loop continues with the next archive.
	 */
	protected void unzipNewGames(){
		StringBuilder successZip = new StringBuilder();
		AssetManager am = Game.mActivity.getAssets();
		String unzipPath = Game.mActivity.getApplication().getFilesDir().toString() + "/";
		Log.v("KaiMo", "unzipPath:" + unzipPath);
		ZipUtil mZipUtil = new ZipUtil();
		try {
			String[] plugins = am.list("games");
			for (String filename : plugins) {
				InputStream is;
				try {
					is = am.open("games/" + filename);
					boolean unZipSuccess = mZipUtil.Unzip(is, unzipPath);
					if (unZipSuccess) {
						// Names of archives that unzipped are joined with semicolons and only
						// logged; for example, a.zip and b.zip give "a.zip;b.zip;".
						successZip.append(filename);
						successZip.append(";");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.v("LuaCallManager", "successZip:" + successZip.toString());
	}
	
	/**
	 * zipPath from the dictionary is taken relative to the internal files directory, so patch.zip
	 * becomes <filesDir>/patch.zip; the outcome is only logged.
	 */
	private void unzipPatch() {
		String unzipPath = Game.mActivity.getApplication().getFilesDir().toString() + "/";
		String filename = AppActivity.dict_get_string("unzipPatch", "zipPath");
		ZipUtil mZipUtil = new ZipUtil();
		Log.v("KaiMo", "unzipPatch filename:"+filename);
		boolean unZipSuccess = mZipUtil.Unzip(unzipPath + filename);
		Log.v("KaiMo", "unZipSuccess:"+unZipSuccess);
	}
	private void setMaxIdleTime() {
		sendMessage("setMaxIdleTime", HandlerManager.HANDLER_SET_IDLE_MAXTIME);
	}
	/**
	 * Deletes <external storage>/.<package name>/update on a new thread. The call therefore
	 * returns before deletion ends, Lua gets no completion signal, and errors are only printed.
	 */
	protected void deleteUpdate(){
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String unzipPath = Environment.getExternalStorageDirectory().getPath()
							+ "/." + Game.mActivity.getPackageName() + "/update";
					File updateFile = new File(unzipPath);
					FileUtil.deleteDirectory(updateFile);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	/**
	 * Writes the result before calling Lua back through isSDCardAvailable, so the callback reads
	 * the fresh value: 1 for writable, 0 otherwise.
	 */
	protected void isSDCardAvailable(){
		AppActivity.dict_set_int("sdCardAvailableResult", "isAvailable", 
					SDTools.isExternalStorageWriteable() ? 1 : 0);
		AppActivity.call_lua("isSDCardAvailable");
	}
	protected void DeviceShake(){	
		 HandlerManager.getHandlerManager().handler(HandlerManager.HANDLER_DEVICE_SHAKE, "", "");
	}
	
	protected void downloadFile(){
		Log.i("getVersion", "downloadFile start ... ");
		sendMessage("downloadFile", HandlerManager.HANDLER_DOWNLOAD_FILE);
	}
	
	/**
	 * Takes tips straight from the dictionary rather than from HandlerManager parameters, and
	 * sends only that string to the handler.
	 */
	protected void showDownloadFileDialog(){
		String tips = Game.dict_get_string("showDownloadFileDialog", "tips");
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("tips", tips);
		msg.what = HandlerManager.HANDLER_SHOW_LOAD_FILE_DIALOG;
		msg.setData(bundle);
		Game.getGameHandler().sendMessage(msg);
	}
	
	protected void closeDownloadFileDialog(){
		Message msg = new Message();
		msg.what = HandlerManager.HANDLER_CLOSE_LOAD_FILE_DIALOG;
		Game.getGameHandler().sendMessage(msg);
	}
	
	protected void openSecrecy() {
		sendMessage("openSecrecy", HandlerManager.HANDLER_OPEN_SECRECY);
	}
	
	protected void closeSecrecy() {
		sendMessage("closeSecrecy", HandlerManager.HANDLER_CLOSE_SECRECY);
	}
	
	protected void hideWebView() {
		sendMessage("hideWebView", HandlerManager.HANDLER_HIDE_WEBVIEW);
	}
	
	protected void sendFeedbackInfo() {
		sendMessage("sendFeedbackInfo", HandlerManager.HANDLER_UPDATE_FEEDBACK_INFO);
	}
	
	protected void openHelp() {
		sendMessage("openHelp", HandlerManager.HANDLER_OPEN_HELP);
	}
	
	protected void openFeedback() {
		sendMessage("openFeedback", HandlerManager.HANDLER_OPEN_FEEDBACK);
	}
	
	protected void sendFeedbackResult() {
		sendMessage("sendFeedbackResult", HandlerManager.HANDLER_SEND_FEEDBACK_RESULT);
	}
	
	protected void notifygetFeedback() {
		sendMessage("notifygetFeedback", HandlerManager.HANDLER_UPDATE_FEEDBACK);
	}
	
	protected void closeTicketResult() {
		sendMessage("closeTicketResult", HandlerManager.HANDLER_SEND_FEEDBACK_CLOSETICKETRESULT);
	}
	
	protected void changeBrightness() {
		sendMessage("changeBrightness", HandlerManager.HANDLER_CHANGE_BRIGHTNESS);
	}

	protected void umengEvent() {
		sendMessage("umengEvent", HandlerManager.HANDLER_UMENG_ANALYTICS);
	}
	
	protected void umengError() {
		sendMessage("umengError", HandlerManager.HANDLER_UMENG_ERROR);
	}
	
	/**
	 * Stores whatever int NetworkUtil reports under networkType/type.
	 */
	protected void getNetworkType() {
		AppActivity.dict_set_int("networkType", "type", NetworkUtil.getNetworkType(Game.mActivity));
	}
	
	/**
	 * Passes the raw parameter string to the handler without parsing it.
	 */
	protected void uploadDumpFile() {
		String param = HandlerManager.getHandlerManager().getParam("uploadDumpFile");
		HandlerManager.getHandlerManager().handler(HandlerManager.HANDLER_UPLOAD_DUMP_FILE, param, "");
	}
	
	protected void getContacts() {
		HandlerManager.getHandlerManager().handler(HandlerManager.HANDLER_GET_CONTACTS, "getContacts", "");
	}

	/**
	 * Expects JSON with lua_str and lua_str_len. The truncated text goes to substringToLua_result,
	 * and substringToLua_result_len says whether the whole string fit.
	 */
	protected void substringToLua () {
		String json_data = HandlerManager.getHandlerManager().getParam("substringToLua");
		try {
			JSONObject json = new JSONObject(json_data);
			String lua_str =  json.getString("lua_str");
			int lua_str_len =  json.getInt("lua_str_len");
			String str = spiltString(lua_str, lua_str_len);
			int len = 0;
			// Flag is 1 when the requested length covers the string. For example, "hello" with 5
			// or 9 gives 1, while "hello" with 3 gives 0 and the text "hel".
			if (lua_str_len >= lua_str.length()) {
				len = 1;
			}
			Game.dict_set_string("substringToLua", "substringToLua_result", str);
			Game.dict_set_int("substringToLua", "substringToLua_result_len", len);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counts in UTF-16 chars. When n is below the length, the first n chars are copied, so
	 * ("abcdef", 3) gives "abc"; otherwise s is returned as is. A negative n yields an empty
	 * string because the loop never runs.
	 */
	protected static String spiltString(String s, int n) {
		int index = 0;
		int strLen = s.length();
		if(n < strLen) {
			StringBuffer sb = new StringBuffer();
			int i = 0;
			while(i < n) {
				if(s.charAt(index) < 255 && s.charAt(index) > 0 || Character.isDigit(s.charAt(index))) {
					sb.append(s.charAt(index));
					index++;
					i++;
				} else {
					sb.append(s.charAt(index));
					index++;
					i++;
				}
			}
			return sb.toString();
		}
		return s;
	}
	
	/**
	 * 服务条款
	 */
	protected void showTermsOfService(){
		// Sends the showTermsOfService parameters to the handler, like the other UI commands.
		sendMessage("showTermsOfService", HandlerManager.HANDLER_SHOW_TERMS_OF_SERVICE);
	}
	
	/**
	 * Core of most commands: it fetches the Lua parameters for key and packs them, with key as
	 * callLuaEvent, into a Bundle. It then posts the Bundle to the game Handler under what, and
	 * the real work runs when that Handler processes the message.
	 */
	protected void sendMessage(String key, int what){
		String data = HandlerManager.getHandlerManager().getParam(key);
		Log.v("good","数据："+data);
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("callLuaEvent", key);
		bundle.putString("data", data);
		// For head-image uploads the data must be JSON; a non-empty upLoadFileCallBack replaces
		// the static kUploadHeadImage. A missing field or bad JSON is logged, kUploadHeadImage
		// keeps its value, and the message is still sent.
		if (HandlerManager.HANDLER_SAVE_HEAD == what) {
			try {
				JSONObject json = new JSONObject(data);
				String callBackFunString = json.getString("upLoadFileCallBack");
				if (!TextUtils.isEmpty(callBackFunString)) {
					HandlerManager.kUploadHeadImage = callBackFunString;
				}
				Log.d("ming.zhao","HandlerManager.kUploadHeadImage="+HandlerManager.kUploadHeadImage);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
		msg.what = what;
		msg.setData(bundle);
		Game.getGameHandler().sendMessage(msg);
	}
	
	/**
	 * Variant that lets HandlerManager combine extra keys with the parameters; its bundle carries
	 * data only.
	 */
	protected void sendMessage(String key, int what, String keys[]){
		String data = HandlerManager.getHandlerManager().getParam(key, keys);
		
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("data", data);
		msg.what = what;
		msg.setData(bundle);
		Game.getGameHandler().sendMessage(msg);
	}
	
	/**
	 * 移动支付
	 */
	protected void StartMobilePay() {
		// Copies the order JSON from IAPPayInfo/json_data to IAPPayInfo_parm before sendMessage
		// fetches the IAPPayInfo parameters. Each Start...Pay method in this group repeats these
		// steps and differs only in the message code.
		String alixdata = Game.dict_get_string("IAPPayInfo", "json_data"); 
		Game.dict_set_string("IAPPayInfo", "IAPPayInfo_parm",alixdata);
		sendMessage("IAPPayInfo", HandlerManager.HANDLER_MOBILE_PAY);
	}
	
	/**
	 * 华尖短信支付
	 */
	protected void StartHuaJianPay() {
		String alixdata = Game.dict_get_string("IAPPayInfo", "json_data"); 
		Game.dict_set_string("IAPPayInfo", "IAPPayInfo_parm",alixdata);
		sendMessage("IAPPayInfo", HandlerManager.HANDLER_HUAJIAN_PAY);
	}
	
	/**
	 * 联通支付 
	 */
	protected void StartWoPay() {
		String alixdata = Game.dict_get_string("IAPPayInfo", "json_data"); 
		Game.dict_set_string("IAPPayInfo", "IAPPayInfo_parm",alixdata);
		sendMessage("IAPPayInfo", HandlerManager.HANDLER_WO_PAY);
	}
	/**
	 * 电信支付
	 */
	protected void StartTelecomPay() {
		String alixdata = Game.dict_get_string("IAPPayInfo", "json_data"); 
		Game.dict_set_string("IAPPayInfo", "IAPPayInfo_parm",alixdata);
		sendMessage("IAPPayInfo", HandlerManager.HANDLER_TELECOM_PAY);
	}
	
	/**
	 * 支付宝支付
	 */
	protected void StartAlixPay() {
		String alixdata = Game.dict_get_string("IAPPayInfo", "json_data"); 
		Game.dict_set_string("IAPPayInfo", "IAPPayInfo_parm",alixdata);
		sendMessage("IAPPayInfo", HandlerManager.HANDLER_ALIX_PAY);
	}
	
	/**
	 * 银联支付
	 */
	protected void StartUnionPay() {
		String alixdata = Game.dict_get_string("IAPPayInfo", "json_data"); 
		Game.dict_set_string("IAPPayInfo", "IAPPayInfo_parm",alixdata);
		sendMessage("IAPPayInfo", HandlerManager.HANDLER_UNION_PAY);
	}
	
	/**
	 * 钱池支付
	 */
	protected void StartQianChiPay(){
		String alixdata = Game.dict_get_string("IAPPayInfo", "json_data"); 
		Game.dict_set_string("IAPPayInfo", "IAPPayInfo_parm",alixdata);
		sendMessage("IAPPayInfo", HandlerManager.HANDLER_QIAN_CHI_PAY);
	}
	
	/**
	 * 华夫宝支付
	 */
	protected void StartHuaFuBaoPay(){
		String alixdata = Game.dict_get_string("IAPPayInfo", "json_data"); 
		Game.dict_set_string("IAPPayInfo", "IAPPayInfo_parm",alixdata);
		sendMessage("IAPPayInfo", HandlerManager.HANDLER_HUA_FU_BAO_PAY);
	}

	/**
	 * 易宝支付
	 */
	protected void StartYiBaoPay(){
		String alixdata = Game.dict_get_string("IAPPayInfo", "json_data"); 
		Game.dict_set_string("IAPPayInfo", "IAPPayInfo_parm",alixdata);
		sendMessage("IAPPayInfo", HandlerManager.HANDLER_YIBAO_PAY);
	}
	
	/**
	 * MM计费
	 */
	protected void StartMMbillingPay(){
		String alixdata = Game.dict_get_string("IAPPayInfo", "json_data"); 
		Game.dict_set_string("IAPPayInfo", "IAPPayInfo_parm",alixdata);
		sendMessage("IAPPayInfo", HandlerManager.HANDLER_MMBILLING_PAY);
	}
	
	/**
	 * Battery, memory and signal-strength queries call HandlerManager.handler directly instead of
	 * posting a Bundle message.
	 */
	protected void GetBatteryLevel(){
		HandlerManager.getHandlerManager().handler(HandlerManager.SYS_BATTERY_INFO,"","");
	}
	
	protected void getMemory(){
		HandlerManager.getHandlerManager().handler(HandlerManager.SYS_MEMORY_INFO,"","");
	}
	
	protected void autoDial(){
		sendMessage("autoDial", HandlerManager.HANDLER_AUTO_DIAL);
	}
	
	
	public void NewWebView(){
		sendMessage("NewWebView", HandlerManager.HANDLER_NEW_WEBVIEW);	
	}
	public void SetWebViewUrl(){
		sendMessage("SetWebViewUrl", HandlerManager.HANDLER_SET_WEBVIEWURL);	
	}
	/**
	 * Parameters are looked up under GoBackWebViewUrl, not under the command name.
	 */
	public void GoBackWebView(){
		sendMessage("GoBackWebViewUrl", HandlerManager.HANDLER_GOBACK_WEBVIEW);	
	}
	public void DelView(){
		// Parameters are looked up under DelWebView, not under the command name.
		sendMessage("DelWebView", HandlerManager.HANDLER_DEL_WEBVIEW);	
	}
	
	public void updateAPK(){
		sendMessage("updateAPK",HandlerManager.HANDLER_UPDATE_APK);
	}
	
	public void installAPK(){
		Log.v("KaiMo", "installApk");
		sendMessage("installAPK", HandlerManager.HANDLER_INSTALL_APK); 
	}
	
	protected void openWebPage() {
		sendMessage("openWebPage", HandlerManager.HANDLER_OPEN_WEBPAGE);
	}

	protected void VerifyMD5() {
		MD5Util.startVerify();
	}
	
	public void initLocalInfoForLua() {
		SystemInfo.initLocalInfoForLua( Game.mActivity);
	}
	
	
	public void getLocalMacAddressForLua() {
		SystemInfo.getLocalMacAddressForLua( Game.mActivity);
	}
	
	public void getNetWorkTypeForLua() {
		SystemInfo.getNetWorkTypeForLua( Game.mActivity);
	}
	
	/**
	 * Writes 1 to networkType/avalible only when both the active-network check and the general
	 * availability check pass; otherwise it writes 0.
	 */
	public void getNetWorkAvalible() {
		
		boolean isActiveNetworkAvailable = APNUtil.isActiveNetworkAvailable(Game.mActivity);
		boolean isNetworkAvailable = APNUtil.isNetworkAvailable(Game.mActivity);
		int result = 0;
		if (isActiveNetworkAvailable && isNetworkAvailable) {
			result = 1;
		} else {
			result = 0;
		}
		Game.dict_set_int("networkType", "avalible", result);
	}

	protected void startTongYiPay() {
		sendMessage("startTongYiPay", HandlerManager.HANDLER_Start_TongYiPay);
	}
	
	 /**
	  * key is the dictionary name. The path is read from <key>_parm, and the 1/0 answer is written
	  * under LuaEventCall with the same key.
	  */
	 public void isCanReadFile(String key) {
		 String filePath = Game.dict_get_string(key, key + "_parm"); 
	    	Game.dict_set_int("LuaEventCall", key,FileUtil.isCanReadFile(filePath)? 1: 0 );
	    }
	    
	    public void isCanWriteFile(String key) {
	    	String filePath = Game.dict_get_string(key, key + "_parm"); 
	    	Game.dict_set_int("LuaEventCall", key,FileUtil.isCanWriteFile(filePath)? 1: 0 );
	    }
	    
	    /**
	     * Opens the url from the openBrowser JSON parameter in an external viewer. An empty url
	     * does nothing, and any parse or launch exception is logged.
	     */
	    public void openBrowser() {
	    	String param = HandlerManager.getHandlerManager().getParam("openBrowser"); 
	    	try {
				Log.v(TAG_LOG, "openBrowser() param:"+param);
	    		String url = new JSONObject(param).getString("url");
	    		if (!TextUtils.isEmpty(url)) {
	    			Intent sendIntent = new Intent(Intent.ACTION_VIEW);   
	    			sendIntent.setData(Uri.parse(url));   
	    			// FLAG_ACTIVITY_NEW_TASK is required because the intent is started from the
	    			// application context rather than from an Activity.
	    			sendIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
	    			Game.mActivity.getApplicationContext().startActivity(sendIntent); 
	    		}
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    }
	    
	    /**
	     * Holds at most one observer: registerSmsObserver replaces it and unRegisterSmsObserver
	     * clears it.
	     */
	    private SmsObserver mSmsObserver = null;
	    /**
	     * Watches the SMS provider and hands the first code of four or more digits, from the
	     * newest inbox message that matches isLanveriaSms, to Lua as "smsResult"/"number".
	     */
	    public class SmsObserver extends ContentObserver{
			/**
			 * Only the inbox is queried, while registration covers the whole SMS provider.
			 */
			private static final String SMS_URI_INBOX = "content://sms/inbox";  
			private static final String SMS_URI = "content://sms";   
			private Activity mContext = null;
			/**
			 * Set after a code is delivered. The next change notification only clears it without
			 * reading the inbox, so one notification is skipped after each delivery.
			 */
			private boolean isStop;
			public SmsObserver(Activity context){
				// With a null Handler, onChange runs on whatever thread the content resolver
				// notifies on, which is why the result is handed to the Lua thread below.
				super(null);
				this.mContext = context;
			}
			
			@SuppressWarnings("deprecation")
			@Override
			public void onChange(boolean selfChange) {
				Log.v("SmsObserver", "SmsObserver onChange() thread name:"+java.lang.Thread.currentThread().getName());
				if (!isStop) {
					String[] projection = new String[] { "body" };
					// Sorting by date descending makes moveToFirst land on the newest inbox
					// message; the cursor may be null, which the check below handles.
					Cursor cusor = mContext.getContentResolver().query(Uri.parse(SMS_URI_INBOX),   
		                    projection, null, null, "date desc");  
					try {
						if (cusor != null && cusor.moveToFirst()) { 
		                	final String body = cusor.getString(cusor.getColumnIndex("body"));  
		                	if(isLanveriaSms(body)){
		                		final String ret = getNumber(body);
		                		// A matching message without a run of four or more digits is
		                		// ignored, and isStop stays false.
		                		if (TextUtils.isEmpty(ret)) {
									return;
								}
		                		isStop = true;	                		
		                		// Both the dictionary write and the onSmsResponse call are posted
		                		// to the Lua thread, so Lua finds smsResult/number set when the
		                		// callback runs.
		                		Game.mActivity.runOnLuaThread(new Runnable() {
									
									@Override
									public void run() {
		                				AppActivity.dict_set_string("smsResult", "number", ret);
		                				AppActivity.call_lua("onSmsResponse");
									}
								});
		                	}
		                }
					} catch (Throwable e) {
						throw e;
					} finally {
						// The cursor is closed on every path, including the early return and a
						// rethrown error.
						if (cusor != null) {
							try {
								cusor.close();
							} catch (Exception e) {
								Log.e(TAG_LOG, e.toString());
							}
						}
					}
				} else {
					isStop = false;
				}
				
			}
			
			/**
			 * Registers with notifyForDescendants set to true, so changes under any SMS sub-URI
			 * trigger onChange.
			 */
			public void register(){
				mContext.getContentResolver().registerContentObserver(Uri.parse(SMS_URI),   
						true, this); 
			}
			
			public void unregister(){
				mContext.getContentResolver().unregisterContentObserver(this); 
			}
			
			/**
			 * Returns the first run of at least four digits; for example, "code 0427, valid 5 min"
			 * gives "0427", and a body with only shorter runs gives null.
			 */
			public String getNumber(String smdBody) {
				String regEx="\\d{4,}"; 
				Pattern p = Pattern.compile(regEx);
				Matcher m = p.matcher(smdBody);
				String s = null;
				if (m.find()) {
					s = m.group();
				}
				return s;
			}
			
			/**
			 * Returns true when the body contains the fixed pattern anywhere; the pattern is
			 * compiled again on each call.
			 */
			public boolean isLanveriaSms(String smdBody) {
				String regEx="示例网络";
				Pattern p = Pattern.compile(regEx);
				Matcher m = p.matcher(smdBody);
				return m.find();
			}
	    }
	    
	    /**
	     * Unregisters any previous observer first, so repeated calls never leave two observers
	     * attached.
	     */
	    public void registerSmsObserver() {
	    	unRegisterSmsObserver();
	    	mSmsObserver = new SmsObserver(Game.mActivity);
	    	mSmsObserver.register();
	    }
	    
	    public void unRegisterSmsObserver() {
	    	if (mSmsObserver != null) {
	    		mSmsObserver.unregister();
	    		mSmsObserver = null;
			}
	    }
	    
	    /**
	     * Reads one application meta-data string from the manifest and stores it under
	     * LuaCallEvent/getMetaData, or "" when the key is absent.
	     */
	    public void getMetaData() {
	    	String metaValue = "";
	    	ApplicationInfo applicationInfo = null; 
	    	PackageManager packMgmr = Game.mActivity.getApplication().getPackageManager(); 
	    	try
	    	{
	    		applicationInfo = packMgmr.getApplicationInfo(Game.mActivity.getPackageName(), PackageManager.GET_META_DATA); 
	    	}
	    	catch (PackageManager.NameNotFoundException e){
	    		
	    	}
	    	metaValue = applicationInfo.metaData.getString("UMENG_APPKEY");
	    	metaValue = (metaValue == null ?"":metaValue);

	    	Game.dict_set_string("LuaCallEvent", "getMetaData", metaValue);
			 }
	    
	    public void getSignalStrength() {
	    	HandlerManager.getHandlerManager().handler(HandlerManager.HANDLER_GET_SIGNALSTRENGTH,"","");
	    }
	    
	    public void getAuthHead() {
	    	sendMessage("GetAuthHead", HandlerManager.HANDLER_GET_AUTHHEAD);
	    }
		
		/**
		 * Flag 1 means mounted, 2 means mounted read-only, and 0 means any other state; the image
		 * path is written alongside it.
		 */
		public static void getSDCardStateForLua() {
			
			String state = Environment.getExternalStorageState();
			int flag = 0;
			Log.v("SDCard", "java getSDCardStateForLua =====start ");
			if (state.equals(Environment.MEDIA_MOUNTED)) {
				flag = 1;// 可用
			} else if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
				flag = 2;// 只读
			}
			Log.v("SDCard", "java getSDCardStateForLua ====="+AppActivity.mActivity.getImagePath());
	    	AppActivity.dict_set_int("TVSDCardInfo", "TVSDCardState", flag);
	    	AppActivity.dict_set_string("TVSDCardPath", "TVSDCardPath", AppActivity.mActivity.getImagePath());
		}

		/**
		 * Formats local time as two-digit HH:mm; for example, 7:05 becomes "07:05" and 14:30 stays
		 * "14:30".
		 */
		public static void getSystemTime() {
			
			Date date = new Date(System.currentTimeMillis());
			Calendar calendar = GregorianCalendar.getInstance();
			calendar.setTime(date);
			String h ="",s = "";
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int mini = calendar.get(Calendar.MINUTE);
			if (hour > 9) {
				h = "" + hour;
			} else {
				h = "0" + hour;
			}
			if (mini > 9) {
				s = "" + mini;
			} else {
				s = "0" + mini;
			}
			
			Log.v("TVTime", h + ":" + s);
			AppActivity.dict_set_string("TVTime", "TVTime", h + ":" + s);
		}

		/**
		 * The stored IsFirst value becomes 1 on the first call, so TVFistOpen is 0 only on that
		 * call and 1 afterwards. commit writes synchronously before Lua gets the answer.
		 */
		public static void isFirstOpen() {
			
			SharedPreferences sharedPreferences = Game.mActivity.getSharedPreferences("First_Open", Context.MODE_PRIVATE);
			int isFirstInt = sharedPreferences.getInt("IsFirst", 0);
			if (isFirstInt == 0) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putInt("IsFirst", 1);
				editor.commit();
				AppActivity.dict_set_int("TVFistOpen", "TVFistOpen", 0);
			} else {
				AppActivity.dict_set_int("TVFistOpen", "TVFistOpen", 1);
			}
			
		}
		
		public void closePaySplash() {
			sendMessage("closePaySplash", HandlerManager.HANDLER_CLOSE_PAY_SPLASH);
		}
		
		/**
		 * Converts the convert2utf parameter with Unicode2Utf and stores the result under
		 * TVUTF/TVUTF.
		 */
		public void conver2utf() {
			String theString = HandlerManager.getHandlerManager().getParam("convert2utf");
			
			Log.v("KaiMo", "conver2utf:data:"+theString);
			String utfStr;
			
			utfStr = Unicode2Utf.conver2utf(theString);
			
			Log.v("KaiMo", "utfStr:"+utfStr);
			
			AppActivity.dict_set_string("TVUTF", "TVUTF", utfStr);
		}
		
		/**
		 * The command name alipayCode is also the key under which the parameters are looked up.
		 */
		public void generateAlipayCode() {
			sendMessage("alipayCode", HandlerManager.HANDLER_GENERATE_ALIPAY_CODE);
		}
		
		public void PayManager() {
			sendMessage("PayManager", HandlerManager.HANDLER_PAY_MANAGER);
		}
		/**
		 * Command TVUploadHead forwards its TVUploadHead parameters to the handler.
		 */
		public void uploadTVHead(){
			sendMessage("TVUploadHead", HandlerManager.HANDLER_TV_UPLOADHEAD);
		}
		/**
		 * The command kExitGame maps here, but the parameters are looked up under exitGame.
		 */
		public void exitGame(){
			sendMessage("exitGame", HandlerManager.HANDLER_EXIT_GAME);
		}
		
}
