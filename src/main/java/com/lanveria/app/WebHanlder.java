/*
 * Bridges script in the embedded page and the app. A JavaScriptInterface object is registered on
 * the page under the name "df_interface"; getData answers cmd 1001 with a JSON user record, and
 * sendData starts a download for 1002, opens an input dialog for 1013, and forwards any other
 * command to the Lua side as an OnWebViewCall event. Results go back to the page by loading
 * javascript: URLs through doJsFuction. EmbedWebView sets mid and money before the interface is
 * added, and getUserData reports them.
 */
package com.lanveria.app;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.app.download.DownloadHandler;
import com.lanveria.app.sys.SystemInfo;
import com.lanveria.app.web.WebInputDialog;
import com.lanveria.made.AppActivity;
import com.lanveria.util.SimUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class WebHanlder {

	public static final int CMD_GET_USERDATA = 1001; // 获取用户数据
	public static final int CMD_SEND_DOWNLOAD = 1002; // 下载游戏
	public static final int CMD_SEND_QUIT = 1003; // 退出游戏
	public static final int CMD_SEND_GOTO_LOGIN = 1004; // 去登录界面
	public static final int CMD_SEND_GOTO_PROFILE = 1005; // 去用户信息界面
	public static final int CMD_SEND_GOTO_HALL = 1006; // 去游戏大厅
	public static final int CMD_SEND_GOTO_GAME = 1007; // 去对奕界面
	public static final int CMD_SEND_GOTO_SHOP = 1008; // 去商店
	public static final int CMD_SEND_GOTO_TASK = 1009; // 去任务系统
	public static final int CMD_SEND_GOTO_RANK = 1010; // 去排行榜
	public static final int CMD_SEND_GOTO_FRIENDS = 1011; // 去好友界面
	public static final int CMD_SEND_ADD_COINS = 1012; // 添加金币
	public static final int CMD_SEND_WEB_INPUT = 1013; // 发送内容

	public static final String INTERFACE_TAG = "df_interface";

	private DownloadHandler mDownloadHandler;

	/**
	 * The owning EmbedWebView, not a WebView itself; the live view is fetched through getWebView
	 * on each call because it can be replaced or cleared.
	 */
	private EmbedWebView mWebView;

	private Context mContext;

	public WebHanlder(Context context, EmbedWebView v) {
		this.mContext = context;
		this.mWebView = v;
	}

	private int mid;

	private long money;

	public void setMid(int mid) {
		this.mid = mid;
	}

	public void setMoney(long money) {
		this.money = money;
	}

	/**
	 * 执行js方法，不带参数或带一个字符串参数
	 * 
	 * @param funcName
	 *            方法名
	 * @param result
	 *            参数
	 */
	public void doJsFuction(String funcName, String result) {
		if (mWebView != null) {
			WebView webView = mWebView.getWebView();
			if (webView != null) {
				// With no argument the name is evaluated as written, so it runs as a call only if
				// it already contains its parentheses. With an argument, JSONObject.quote escapes
				// it into a string literal: funcName cb and result a"b give javascript:cb("a\"b").
				if (TextUtils.isEmpty(result)) {
					webView.loadUrl("javascript:" + funcName);
				} else {
					webView.loadUrl("javascript:" + funcName + "("
							+ JSONObject.quote(result) + ")");
				}
			}
		}
	}

	public void adJsFunction(String function) {
		if (mWebView != null) {
			WebView webView = mWebView.getWebView();
			if (webView != null)
				webView.loadUrl("javascript:" + function);
		}
	}

	/**
	 * js函数对象
	 */

	public JavaScriptInterface mJs;

	/**
	 * 
	 * 声明js接口
	 * */
	public class JavaScriptInterface {

		/**
		 * Runs on the WebView's bridge thread, not the UI thread; returns null for any cmd other
		 * than 1001, including a missing cmd, which optInt reads as 0, and for unparsable input.
		 */
		@JavascriptInterface
		public String getData(String json) {
			String retStr = null;
			try {
				JSONObject jsonObject = new JSONObject(json);
				final int cmd = jsonObject.optInt("cmd");
				switch (cmd) {
				case CMD_GET_USERDATA:
					retStr = getUserData();
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return retStr;
		}

		@JavascriptInterface
		public void sendData(String json) {
			try {
				final JSONObject jsonObject = new JSONObject(json);
				final int cmd = jsonObject.optInt("cmd");
				Log.d("qtdev", "收到js回调：" + cmd);
				switch (cmd) {
				case CMD_SEND_DOWNLOAD:
					final String url = jsonObject.optString("url");
					go2Download(url);
					break;
				case CMD_SEND_WEB_INPUT:
					showEditView(jsonObject);
					break;
				default:
					// The whole JSON object is passed along, so Lua sees every field the page
					// sent.
					send2Lua(jsonObject);
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

	public JavaScriptInterface getJSInterface() {
		if (mJs == null)
			mJs = new JavaScriptInterface();

		return mJs;
	}

	/**
	 * 调用此方法之前记得实例化mWebView
	 */
	public void addJSInterface() {
		// Reuses one interface object, so repeated calls register the same instance.
		if (mJs == null)
			mJs = new JavaScriptInterface();

		addJSInterface(mJs, INTERFACE_TAG);
	}

	public void addJSInterface(Object obj, String interfaceName) {
		if (mWebView != null) {
			WebView webView = mWebView.getWebView();
			if (webView != null)
				webView.addJavascriptInterface(obj, interfaceName);
		}
	}

	public void endJSInterface() {
	}

	// #################################################### 以下是js回调

	private String getUserData() {
		String retStr = "";
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("mid", mid);
			jsonObject.put("money", money);
			// platformid is fixed at 1; if any put fails, the empty string is returned instead of
			// partial JSON.
			jsonObject.put("platformid", 1);
			jsonObject.put("deviceid", SimUtil.getDeviceId());
			jsonObject.put("macaddr", SimUtil.getLocalMacAddress());
			jsonObject.put("version",
					SystemInfo.getVersionCode(AppActivity.mActivity));
			retStr = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return retStr;
	}

	private void go2Download(String url) {
		// 启动下载
		if (mDownloadHandler == null)
			mDownloadHandler = new DownloadHandler(mContext);

		mDownloadHandler.startDownload(url);
	}

	private void go2Quit() {
	}

	private void go2Login() {
	}

	private void go2Profile() {
	}

	private void go2Hall() {
	}

	private void go2Game(JSONObject jsonObject) {
		final int gameid = jsonObject.optInt("gameid");
		final int level = jsonObject.optInt("level");
		final int tableid = jsonObject.optInt("tableid");
	}

	private void go2Shop() {
	}

	private void go2Task(JSONObject jsonObject) {
		final int taskid = jsonObject.optInt("type");
	}

	private void go2Rank(JSONObject jsonObject) {
		final String ranktype = jsonObject.optString("type");
	}

	private void go2Friend() {
	}

	private void doWebViewBack() {
		// Moves to the UI thread, because goBackWebView touches the WebView.
		AppActivity.mActivity.runOnUiThread(new Runnable() {
			public void run() {
				mWebView.goBackWebView();
			}
		});
	}

	private void send2Lua(final JSONObject jsonObject) {
		if (jsonObject != null) {
			// Posted to the Lua thread because the JavaScript bridge calls in on its own thread.
			AppActivity.mActivity.runOnLuaThread(new Runnable() {
				public void run() {
					HandlerManager.getHandlerManager().luaCallEvent(
							"OnWebViewCall", jsonObject.toString());
				}
			});
		}
	}

	private void showEditView(final JSONObject jsonObject) {
		final String cbFuncName = jsonObject.optString("cb_func");
		String value = jsonObject.optString("value");
		// optString gives the text "null" for a JSON null value, so it is turned into an empty
		// prefill.
		if ("null".equals(value))
			value = "";

		new WebInputDialog(mContext, new WebInputDialog.WebInputDialogCallBack() {
			@Override
			public void onCallBack(final String text) {
				WebView webView = mWebView.getWebView();
				if (webView != null) {
					// The script callback is posted to the WebView's own handler, so loadUrl runs
					// on the view's thread whatever thread the dialog calls back on.
					webView.getHandler().post(new Runnable() {
						@Override
						public void run() {
							doJsFuction(cbFuncName, text);
						}
					});
				}
			}
		}).showDialog(value);
	}

}
