/*
 * Hosts the game engine on Android. onCreate records the version, builds a main-looper handler
 * that sends each message to handleGameMessage, overlays the start screen and starts Wi-Fi and SIM
 * signal listeners. A message carries a JSON string under "data" and sometimes an event name under
 * "callLuaEvent". The cases parse it, act on screen or start a worker task, and answer through
 * HandlerManager.luaCallEvent, some via runOnLuaThread. An idle timer on the same handler sends
 * kOnIdleMaxTime to Lua after the set quiet time and restarts on each user interaction.
 */
package com.lanveria.enginetexas;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.carrier.billing.CarrierBilling;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixvevio.pay.PayInfo;
import com.ixvevio.pay.PayParams;
import com.ixvevio.pay.PayRequestTask;
import com.ixvevio.pay.XMXPayManager;
import com.lanveria.app.EmbedWebView;
import com.lanveria.app.common.OnThreadTask;
import com.lanveria.app.common.SDTools;
import com.lanveria.app.common.ThreadTask;
import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.app.download.DownloadHandler;
import com.lanveria.app.image.SaveImage;
import com.lanveria.app.image.TVUploadHeadImage;
import com.lanveria.app.image.UploadFeedbackImage;
import com.lanveria.app.image.UploadHeadImage;
import com.lanveria.app.php.PHPPost;
import com.lanveria.app.php.PHPResult;
import com.lanveria.app.sys.SimStrengthPhoneStateListener;
import com.lanveria.app.sys.SystemInfo;
import com.lanveria.app.sys.WifiStrengthBroadcastReceiver;
import com.lanveria.enginetexas.tv.R;
import com.lanveria.entity.secrecy.SecrecyViewUtil;
import com.lanveria.login.AuthHead;
import com.lanveria.made.AppActivity;
import com.lanveria.util.JsonUtil;
import com.lanveria.widget.LanveriaToast;
import com.lanveria.widget.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏主界面：引擎宿主。Lua 的调用经 LuaCallManager 变成发往游戏 handler 的消息，这里处理界面相关的消息，
 * 其余的交给 HandlerManager。
 */
public class Game extends AppActivity {
	private static final String TAG_LOG = "Game";
	/** 选择反馈图片的请求码 */
	private static final int CHOOSE_IMAGE = 1002;
	private static final String APK_TYPE = "application/vnd.android.package-archive";

	/**
	 * Filled in each onCreate from SystemInfo; they stay 0 and null until the first one runs.
	 */
	public static int versionCode;
	public static String versionName;

	private static Handler gameHandler;

	private View startScreen;
	private View paySplash;
	private Dialog loadingScene;
	private LoadingDialog loadingDialog;
	private LoadingDialog downloadFileDialog;
	private SaveImage saveImage;
	/**
	 * Idle limit in milliseconds; at 0 or less the idle callback is never posted.
	 */
	private long maxIdleTime;

	/**
	 * Posted on gameHandler, so it reports idleness to Lua from the main thread once maxIdleTime
	 * passes without interaction.
	 */
	private Runnable idleRunnable = new Runnable() {
		@Override
		public void run() {
			HandlerManager.getHandlerManager().luaCallEvent(HandlerManager.kOnIdleMaxTime, "");
		}
	};

	public static Handler getGameHandler() {
		return gameHandler;
	}

	/**
	 * Plays the vibration pattern; repeat is the index to repeat from, -1 for once.
	 */
	public static void vibrate(long[] pattern, int repeat) {
		// Reads the vibrator service through AppActivity's static activity, so that activity must
		// be set.
		Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(pattern, repeat);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		versionCode = SystemInfo.getVersionCode(this);
		versionName = SystemInfo.getVersionName(this);
		// Bound to the main looper, so messages sent from the Lua thread or from worker threads
		// are handled on the UI thread, where views and dialogs may be changed.
		gameHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				handleGameMessage(msg);
			}
		};
		HandlerManager.getHandlerManager().setContext(this);

		// Full-screen overlay above the content until a message with code 3 removes it.
		startScreen = getLayoutInflater().inflate(R.layout.start_screen, null);
		addContentView(startScreen, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		registerReceiver(new WifiStrengthBroadcastReceiver(), new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(new SimStrengthPhoneStateListener(), PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	}

	@Override
	protected void onLuaCall() {
		LuaCallManager.getInstance().startLuaCall();
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		restartIdleWait();
	}

	/**
	 * Removing first means at most one idle callback is pending, and each call starts the
	 * countdown over: with maxIdleTime 30000 the event fires 30 s after the last interaction.
	 */
	private void restartIdleWait() {
		gameHandler.removeCallbacks(idleRunnable);
		if (maxIdleTime > 0) {
			gameHandler.postDelayed(idleRunnable, maxIdleTime);
		}
	}

	/**
	 * Detaches a view from whatever parent holds it; a null or already detached view is ignored,
	 * so calling it twice is harmless.
	 */
	private void removeView(View view) {
		if (view != null && view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

	private void handleGameMessage(Message msg) {
		// Either string may be null when the sender didn't set it. Only JSONException is caught
		// below: it is logged with the code and the raw data, and the case stops at the failing
		// call.
		String data = msg.getData().getString("data");
		String callLuaEvent = msg.getData().getString("callLuaEvent");
		try {
			switch (msg.what) {
			case 3:
				removeView(startScreen);
				break;
			case HandlerManager.HANDLER_EXIT_GAME:
				finish();
				break;
			case HandlerManager.HANDLER_SHOW_LOADING_SCENE:
				// Built once and reused; it can't be cancelled with Back, so only the close
				// message hides it.
				if (loadingScene == null) {
					loadingScene = new Dialog(this, R.style.lanveria_loading_scene_dialog);
					loadingScene.setContentView(R.layout.loading_scene);
					loadingScene.setCancelable(false);
				}
				loadingScene.show();
				break;
			case HandlerManager.HANDLER_CLOSE_LOADING_SCENE:
				if (loadingScene != null) {
					loadingScene.dismiss();
				}
				break;
			case HandlerManager.HANDLER_SHOW_LOADING_DIALOG:
				// Created on first use and kept; optString gives empty text when "text" is
				// missing.
				if (loadingDialog == null) {
					loadingDialog = new LoadingDialog(this);
				}
				loadingDialog.showDialog(new JSONObject(data).optString("text"));
				break;
			case HandlerManager.HANDLER_CLOSE_LOADING_DIALOG:
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				break;
			case HandlerManager.HANDLER_SHOW_TOAST:
				// text is required, so a message without it ends in the JSONException log;
				// duration is optional and 0 when missing.
				JSONObject toast = new JSONObject(data);
				LanveriaToast.getInstance().show(this, toast.getString("text"), toast.optInt("duration"));
				break;
			case HandlerManager.HANDLER_SHOW_LOAD_FILE_DIALOG:
				// Kept apart from loadingDialog so a download prompt and a loading prompt open and
				// close independently; its text is the bundle's "tips", not JSON.
				if (downloadFileDialog == null) {
					downloadFileDialog = new LoadingDialog(this);
				}
				downloadFileDialog.showDialog(msg.getData().getString("tips"));
				break;
			case HandlerManager.HANDLER_CLOSE_LOAD_FILE_DIALOG:
				if (downloadFileDialog != null) {
					downloadFileDialog.dismiss();
				}
				break;
			case HandlerManager.HANDLER_NEW_WEBVIEW:
				EmbedWebView.instance.newWebView(data);
				break;
			case HandlerManager.HANDLER_SET_WEBVIEWURL:
				EmbedWebView.instance.setWebViewUrl(data);
				break;
			case HandlerManager.HANDLER_GOBACK_WEBVIEW:
				EmbedWebView.instance.goBackWebView();
				break;
			case HandlerManager.HANDLER_DEL_WEBVIEW:
				EmbedWebView.instance.delView(data);
				break;
			case HandlerManager.HANDLER_HIDE_WEBVIEW:
				EmbedWebView.instance.hideView();
				break;
			// The three codes share one handler and differ only in the data they send.
			case HandlerManager.HANDLER_OPEN_SECRECY:
			case HandlerManager.HANDLER_OPEN_HELP:
			case HandlerManager.HANDLER_SHOW_TERMS_OF_SERVICE:
				SecrecyViewUtil.getInstance().init(data);
				break;
			case HandlerManager.HANDLER_CLOSE_SECRECY:
				SecrecyViewUtil.getInstance().delView();
				break;
			case HandlerManager.HANDLER_CHANGE_BRIGHTNESS:
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				// Divides by 255 to map a 0-255 value into the window's 0-1 range: 128 gives about
				// 0.502.
				lp.screenBrightness = new JSONObject(data).getInt("brightness") / 255f;
				getWindow().setAttributes(lp);
				break;
			case HandlerManager.HANDLER_AUTO_DIAL:
				String tel = new JSONObject(data).optString("tel");
				// An empty or missing tel falls back to the app's service number; ACTION_DIAL only
				// opens the dialer with the number filled in and doesn't place the call.
				if (TextUtils.isEmpty(tel)) {
					tel = getString(R.string.service_tel);
				}
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel)));
				break;
			case HandlerManager.HANDLER_OPEN_WEBPAGE:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(new JSONObject(data).getString("url"))));
				break;
			case HandlerManager.HANDLER_SET_IDLE_MAXTIME:
				// time comes in seconds: 60 makes maxIdleTime 60000 ms. The restart applies the
				// new limit now, and 0 cancels any pending idle callback.
				maxIdleTime = new JSONObject(data).getLong("time") * 1000;
				restartIdleWait();
				break;
			case HandlerManager.HANDLER_SAVE_IMAGE:
				// Each message replaces saveImage, and onActivityResult hands the picked photo to
				// whichever one is current.
				saveImage = new SaveImage(this, HandlerManager.kUploadImage);
				JSONObject pick = new JSONObject();
				pick.put("Api", data);
				// The upload address is the lanveria.upload.url system property, with a built-in
				// default.
				pick.put("Url", System.getProperty("lanveria.upload.url", "http://upload.example/api/api.php"));
				saveImage.doPickPhotoFromGallery(pick.toString());
				break;
			case HandlerManager.HANDLER_SAVE_HEAD:
				JSONObject head = new JSONObject(data);
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("api", head.getString("Api"));
				// Path and Name are joined as-is, so Path needs its own trailing separator:
				// "/sdcard/x/" plus "a.png" gives "/sdcard/x/a.png".
				UploadHeadImage.uploadPhoto(this, null, head.getString("Path") + head.getString("Name"), params,
						HandlerManager.kUploadHeadImage, head.getString("Name"), head.getString("Url"));
				break;
			case HandlerManager.HANDLER_TV_UPLOADHEAD:
				new TVUploadHeadImage().upload(data);
				break;
			case HandlerManager.HANDLER_CHOOSE_IMAGE:
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(Intent.createChooser(intent, "请选择图片"), CHOOSE_IMAGE);
				break;
			case HandlerManager.HANDLER_UPLOAD_FEEDBACK_IMAGE:
				new UploadFeedbackImage(this, msg.getData()).doUploadPhotoAction();
				break;
			case HandlerManager.HANDLER_INSTALL_NWE_APK:
				// This code takes the APK path from the bundle's "newApkPath", while
				// HANDLER_INSTALL_APK reads "path" from the JSON data.
				new DownloadHandler(this).installApplication(this, msg.getData().getString("newApkPath"), APK_TYPE);
				break;
			case HandlerManager.HANDLER_INSTALL_APK:
				new DownloadHandler(this).installApplication(this, new JSONObject(data).getString("path"), APK_TYPE);
				break;
			case HandlerManager.HANDLER_UPDATE_APK:
				new SystemInfo().updateVersion(new JSONObject(data).getString("url"));
				break;
			case HandlerManager.HANDLER_PAY_MANAGER:
				startPay(new JSONObject(data));
				break;
			case HandlerManager.HANDLER_CLOSE_PAY_SPLASH:
				removeView(paySplash);
				break;
			case HandlerManager.HANDLER_GENERATE_ALIPAY_CODE:
				generateAlipayCode(new JSONObject(data));
				break;
			case HandlerManager.HANDLER_TELECOM_PAY:
				carrierPay("telecom", data);
				break;
			case HandlerManager.HANDLER_Start_TongYiPay:
				carrierPay("tongyi", data);
				break;
			case HandlerManager.HANDLER_UMENG_ANALYTICS:
				JSONObject event = new JSONObject(data);
				// attributes is optional; without it the event goes out with an empty map.
				HashMap<String, String> attributes = new HashMap<String, String>();
				JSONObject attrs = event.optJSONObject("attributes");
				if (attrs != null) {
					for (Iterator<String> keys = attrs.keys(); keys.hasNext();) {
						String key = keys.next();
						attributes.put(key, attrs.getString(key));
					}
				}
				MobclickAgent.onEvent(this, event.getString("eventId"), attributes);
				break;
			case HandlerManager.HANDLER_UMENG_ERROR:
				MobclickAgent.reportError(this, new JSONObject(data).getString("error"));
				break;
			case HandlerManager.HANDLER_OPEN_FEEDBACK:
			case HandlerManager.HANDLER_UPDATE_FEEDBACK:
			case HandlerManager.HANDLER_UPDATE_FEEDBACK_INFO:
			case HandlerManager.HANDLER_SEND_FEEDBACK_RESULT:
			case HandlerManager.HANDLER_SEND_FEEDBACK_CLOSETICKETRESULT:
				// Each of these five codes posts data as-is and answers on the event named by
				// callLuaEvent.
				postFeedback(data, callLuaEvent);
				break;
			case HandlerManager.HANDLER_GET_AUTHHEAD:
				JSONObject auth = new JSONObject(data);
				TreeMap<String, Object> header = AuthHead.getInstance().getHeader(auth.getInt("api"), auth.getString("key"), auth.getInt("mid"));
				HandlerManager.getHandlerManager().luaCallEvent(HandlerManager.kGetAuthHead, new JsonUtil(header).toString());
				break;
			default:
				// Codes not matched above go to HandlerManager with the raw data and event name.
				HandlerManager.getHandlerManager().handler(msg.what, data, callLuaEvent);
				break;
			}
		} catch (JSONException e) {
			Log.e(TAG_LOG, "message " + msg.what + " has bad data: " + data);
		}
	}

	/**
	 * The pay splash covers the game while PayWayAct asks how to pay; Lua gets payResult with
	 * code 1 (and the order's url and id), 2 failed, 3 refused or 0 cancelled.
	 */
	private void startPay(JSONObject order) throws JSONException {
		// Every field is read before the splash goes up, so a missing name, price, quantity, key
		// or secret throws here and leaves the screen unchanged; notify_url and custom_data
		// default to empty.
		PayInfo info = new PayInfo(order.getString("name"), order.getDouble("price"), order.getInt("quantity"),
				order.optString("notify_url"), order.optString("custom_data"));
		PayParams params = new PayParams(order.getString("key"), order.getString("secret"));
		// Dropping the old splash first keeps only one on screen when a second payment starts
		// before HANDLER_CLOSE_PAY_SPLASH arrives.
		removeView(paySplash);
		paySplash = getLayoutInflater().inflate(R.layout.pay_splash, null);
		addContentView(paySplash, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The splash outlives the result; only HANDLER_CLOSE_PAY_SPLASH or the next startPay
		// removes it.
		XMXPayManager.getInstance(this).startPay(info, params, new PayRequestTask.ProgressListener() {
			@Override
			public void onProgress(int progress, PayInfo info) {
				// Keys come out sorted: code 1 yields {"code":1,"order_id":…,"url":…}, and any
				// other code just {"code":n}.
				final TreeMap<String, Object> map = new TreeMap<String, Object>();
				map.put("code", progress);
				if (progress == 1) {
					map.put("url", info.getCallbackURL());
					map.put("order_id", info.getCallbackId());
				}
				// The event is queued to the Lua thread instead of being sent from the listener's
				// thread.
				runOnLuaThread(new Runnable() {
					@Override
					public void run() {
						HandlerManager.getHandlerManager().luaCallEvent(HandlerManager.kPayResult, new JsonUtil(map).toString());
					}
				});
			}
		});
	}

	/**
	 * Saves a QR image of "content", "size" pixels square, at Path + Name; event alipayCode gets
	 * {"Path","Name"}, or null when it cannot be made.
	 */
	private void generateAlipayCode(JSONObject code) throws JSONException {
		// Read outside the try, so a missing Path, Name or size ends in handleGameMessage's
		// JSONException log with no event; later failures still send null.
		String path = code.getString("Path");
		String name = code.getString("Name");
		int size = code.getInt("size");
		boolean saved = false;
		try {
			// Any failure in this block, including a non-positive size or missing content, leaves
			// saved false.
			BitMatrix matrix = new QRCodeWriter().encode(code.getString("content"), BarcodeFormat.QR_CODE, size, size);
			// Row-major: pixel (x, y) sits at y * size + x, so with size 300 the pixel at x=2, y=1
			// is index 302.
			int[] pixels = new int[size * size];
			for (int y = 0; y < size; y++) {
				for (int x = 0; x < size; x++) {
					pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
			saved = SDTools.saveBitmap(this, path, name, bitmap);
			bitmap.recycle();
		} catch (Exception e) {
			Log.e(TAG_LOG, "alipayCode: " + e);
		}
		String result = null;
		if (saved) {
			TreeMap<String, Object> map = new TreeMap<String, Object>();
			map.put("Path", path);
			map.put("Name", name);
			result = new JsonUtil(map).toString();
		}
		HandlerManager.getHandlerManager().luaCallEvent(HandlerManager.kAlipayCode, result);
	}

	/**
	 * CarrierBilling.pay is called directly on the main thread; its boolean becomes result 1 or 0,
	 * and the order string is passed through unparsed.
	 */
	private void carrierPay(String pay, String order) {
		TreeMap<String, Object> map = new TreeMap<String, Object>();
		map.put("pay", pay);
		map.put("result", CarrierBilling.pay(this, order) ? 1 : 0);
		HandlerManager.getHandlerManager().luaCallEvent(HandlerManager.IAPResponseInfo, new JsonUtil(map).toString());
	}

	/**
	 * Posts the feedback JSON to the feedback server; the call's own event gets the reply, or
	 * null when the server can't be reached.
	 */
	private void postFeedback(final String data, final String event) {
		// result is a field of the task, so the worker-side post and the later callback share one
		// object.
		ThreadTask.start(this, "", false, new OnThreadTask() {
			PHPResult result = new PHPResult();

			@Override
			public void onThreadRun() {
				PHPPost.post(System.getProperty("lanveria.feedback.url", "http://feedback.example/api/api.php"), data, result);
			}

			@Override
			public void onAfterUIRun() {
				runOnLuaThread(new Runnable() {
					@Override
					public void run() {
						// Only code 0 counts as success; any other code sends null in place of the
						// server's json.
						HandlerManager.getHandlerManager().luaCallEvent(event, result.code == 0 ? result.json : null);
					}
				});
			}

			@Override
			public void onUIBackPressed() {
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// SaveImage's code is handled only after a HANDLER_SAVE_IMAGE message has made one. A
		// cancelled chooser still reaches onChooseImage with null, so Lua hears back either way.
		if (requestCode == SaveImage.PHOTO_PICKED_WITH_DATA && saveImage != null) {
			saveImage.onSaveBitmap(data);
		} else if (requestCode == CHOOSE_IMAGE) {
			onChooseImage(resultCode == RESULT_OK ? data : null);
		}
	}

	/**
	 * Saves the picked image under the engine's images folder; event chooseImage gets
	 * {"imagePath","uploadFileName"}, or null when the pick was cancelled or unreadable.
	 */
	private void onChooseImage(Intent data) {
		String result = null;
		try {
			if (data != null && data.getData() != null) {
				// openInputStream throws for an unreadable uri, which the catch logs; decodeStream
				// returns null for data that isn't an image. In both cases result stays null.
				Bitmap photo = BitmapFactory.decodeStream(getContentResolver().openInputStream(data.getData()));
				String name = UploadFeedbackImage.getPhotoFileName();
				if (photo != null && SDTools.saveBitmap(this, getImagePath(), name, photo)) {
					TreeMap<String, Object> map = new TreeMap<String, Object>();
					map.put("imagePath", getImagePath());
					map.put("uploadFileName", name);
					result = new JsonUtil(map).toString();
				}
			}
		} catch (Exception e) {
			Log.e(TAG_LOG, "chooseImage: " + e);
		}
		HandlerManager.getHandlerManager().luaCallEvent(HandlerManager.kChooseImage, result);
	}
}
