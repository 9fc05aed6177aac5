/*
 * Shows a web page in a rectangle of the screen above the app's content, with a back button drawn
 * over it, and tears it down again. The screen size is read once when the shared instance is
 * built; it is needed for the padding math that places the page. newWebView builds the view,
 * registers the page's script bridge (WebHanlder) and starts the load. The page client shows and
 * hides a loading dialog as pages start and finish. Later calls (setWebViewUrl,
 * changeWebViewPosAndSize, goBackWebView, delView) act on the static view and layout that
 * newWebView created.
 */
package com.lanveria.app;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.enginetexas.tv.R;
import com.lanveria.made.AppActivity;
import com.lanveria.util.JsonUtil;
import com.lanveria.util.NetworkUtil;
import com.lanveria.widget.LoadingDialog;

import java.lang.reflect.Method;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EmbedWebView {

	/**
	 * Screen size in pixels, captured in init and used to turn a width and height into right and
	 * bottom padding.
	 */
	public static int mScreenWidth;
	public static int mScreenHeight;

	/**
	 * Static, so every instance and the getWebView callers in WebHanlder see the view from the
	 * latest newWebView, or null after delView.
	 */
	private static WebView mWebView;

	/**
	 * Built when the class is first loaded, which calls init, so AppActivity.mActivity must
	 * already be set at that point.
	 */
	public static EmbedWebView instance = new EmbedWebView();

	private FrameLayout mInnerlayout;

	private WebHanlder mWebHanlder;

	/**
	 * URLs starting with this prefix, or with "tel", are not loaded into the page in
	 * shouldOverrideUrlLoading.
	 */
	public static String lanveriaSchemes = "lanveria://ddz/";

	/**
	 * Holds whether the last goBackWebView call found history to go back to.
	 */
	boolean flag;

	LoadingDialog mLoadingDialog;

	public EmbedWebView() {
		init(AppActivity.mActivity);
	}

	public void init(AppActivity mainActivity) {

		// getWidth and getHeight on Display are deprecated but still give the size in pixels.
		Display display = mainActivity.getWindowManager().getDefaultDisplay();
		mScreenWidth = display.getWidth();
		mScreenHeight = display.getHeight();

	}

	@SuppressLint("SetJavaScriptEnabled")
	public void newWebView(String ps) {

		// Every key below is read with a throwing getter, so a missing or mistyped key aborts the
		// whole call before any view exists.
		JSONObject result = null;
		int x = 0;
		int y = 0;
		int w = 0;
		int h = 0;

		int bx = 0;
		int by = 0;
		int bw = 0;
		int bh = 0;

		String url = null;
		String tip = null;
		int mid = 0;
		long money = 0;

		try {

			result = new JSONObject(ps);

			x = result.getInt("x");
			y = result.getInt("y");
			w = result.getInt("w");
			h = result.getInt("h");

			bx = result.getInt("bx");
			by = result.getInt("by");
			bw = result.getInt("bw");
			bh = result.getInt("bh");

			url = result.getString("url");
			tip = result.getString("tip");
			mid = result.getInt("mid");
			money = result.getLong("money");

		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		mWebView = new WebView(AppActivity.mActivity) {

			long lastTime = 0;

			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				// Back is handed to the game's GL view when it exists, and true is returned so the
				// page never navigates back from the key itself.
				if (keyCode == KeyEvent.KEYCODE_BACK && AppActivity.mActivity.mGLView != null) {
					AppActivity.mActivity.mGLView.onKeyDown(keyCode, event);
				} else {

					return super.onKeyDown(keyCode, event);
				}

				return true;
			}

			// ignore touches that come within 500 ms of the previous one
			public boolean onTouchEvent(android.view.MotionEvent event) {
				// Only ACTION_DOWN is filtered, and lastTime moves only on accepted downs: downs
				// at 0, 300 and 600 ms keep 0, drop 300, keep 600.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					long c = System.currentTimeMillis();
					if (c - lastTime < 500) {
						return false;
					}
					lastTime = c;
				}
				return super.onTouchEvent(event);
			};

		};

		mInnerlayout = new FrameLayout(AppActivity.mActivity);

		// The web view fills the frame, and the frame's padding then shrinks it to the target
		// rectangle.
		mInnerlayout.addView(mWebView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		ImageButton btn = new ImageButton(AppActivity.mActivity);
		// FrameLayout places children inside its padding, so bx and by are offsets from the page
		// rectangle's top-left corner, not from the screen.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(bw, bh);

		lp.leftMargin = bx;
		lp.topMargin = by;

		btn.setBackgroundResource(R.drawable.activity_back_btn_selector);
		mInnerlayout.addView(btn, lp);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EmbedWebView.this.goBackWebView();
			}
		});

		// Turns the rectangle into padding: on a 1280x720 screen with x=100, y=50, w=800, h=500
		// the padding is 100, 50, 380, 170, leaving an 800x500 page at (100, 50).
		mInnerlayout.setPadding(x, y,
				EmbedWebView.mScreenWidth - w - x,
				EmbedWebView.mScreenHeight - h - y);

		RelativeLayout.LayoutParams innerParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		AppActivity.mActivity.addContentView(mInnerlayout, innerParams);

		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		try {
			// Called through reflection so a missing method only prints a stack trace instead of
			// failing the build of the view.
			Method method = mWebView.getClass().getMethod("setOverScrollMode", new Class[]{int.class});
			method.invoke(mWebView, View.OVER_SCROLL_NEVER);
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Must be created before loadUrl, because onPageStarted calls showLoading, which does not
		// check for null.
		mLoadingDialog = new LoadingDialog(AppActivity.mActivity);
		if (tip == null || tip.trim().equals("")) {
			tip = "加载中";
		}
		mLoadingDialog.setText(tip);

		WebSettings webSetting = mWebView.getSettings();
		webSetting.setJavaScriptEnabled(true);
		webSetting.setSupportZoom(false);
		webSetting.setUseWideViewPort(true);

		if (NetworkUtil.isNetworkAvailable(AppActivity.mActivity)) {
			// 根据cache-control决定是否从网络上取数据
			webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			// 没网，则优先从本地缓存获取
			webSetting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}

		webSetting.setLoadWithOverviewMode(true);
		webSetting.setBuiltInZoomControls(false);
		webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

		// The handler reads the view back through getWebView, so it has to be made after mWebView
		// is assigned for addJSInterface to register anything.
		mWebHanlder = new WebHanlder(AppActivity.mActivity, this);
		mWebHanlder.setMid(mid);
		mWebHanlder.setMoney(money);
		// 添加js接口
		mWebHanlder.addJSInterface();

		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				hideLoading();

				if (view.getVisibility() == View.VISIBLE) {
					view.requestFocus();
				}

			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				showLoading();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				hideLoading();
				// Clears the failed page so its error content is not left on screen.
				mWebView.loadUrl("");
				Toast.makeText(AppActivity.mActivity, "请求活动失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				boolean flag = true;
				Log.v("test", url);
				// True is always returned, so the WebView never navigates by itself; ordinary
				// links are reloaded into this same view, and the app scheme and tel links are not
				// loaded at all.
				if (url.indexOf(lanveriaSchemes) == 0 || url.indexOf("tel") == 0) {

				} else {
					view.loadUrl(url);
				}

				return flag;
			}

			@Override
			public void onFormResubmission(WebView view, Message dontResend, Message resend) {
				// Posting resend re-submits the form data without asking the user.
				resend.sendToTarget();
			}

		});
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.setVisibility(View.VISIBLE);

		Log.d("qtdev", "活动网页：" + url);
		mWebView.loadUrl(url);

	}

	public void changeWebViewPosAndSize(int x, int y, int w, int h) {

		Log.d("changeWebViewPosAndSize" ,"Alex: changeWebViewPosAndSize");
		// Same padding formula as newWebView; newWebView must have run, or mInnerlayout is null.
		mInnerlayout.setPadding(x, y, mScreenWidth - w - x, mScreenHeight - h - y);
	}

	public static void setLayerType(WebView view) {
		Class<WebView> clazz = WebView.class;
		Method method;
		try {
			// Asks for a software layer through reflection; any lookup or invoke failure is only
			// printed.
			method = clazz.getMethod("setLayerType", int.class, Paint.class);
			if (method != null) {
				method.invoke(view, View.LAYER_TYPE_SOFTWARE, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void delView(String ps) {
		hideLoading();

		if (mInnerlayout != null && mWebView != null) {
			// Only the children are removed; the empty frame stays in the activity's content view.
			mInnerlayout.removeAllViews();
			mWebView.setVisibility(View.GONE);
			mWebView.destroy();
		}
		// Cleared even when they were already null, so later calls to showView, hideView or
		// canGoBackWebView do nothing.
		mWebView = null;
		mInnerlayout = null;

	}

	public void setWebViewUrl(String ps) {

		JSONObject result = null;
		String url = null;

		try {

			result = new JSONObject(ps);

			// If parsing fails, url stays null and is still passed to loadUrl below.
			url = result.getString("url");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (mWebView != null) {
			mWebView.setVisibility(View.VISIBLE);
			mWebView.loadUrl(url);
		}

	}

	public boolean canGoBackWebView() {
		if (mWebView != null) {
			return mWebView.canGoBack();
		}
		return false;
	}

	public void goBackWebView() {

		if (canGoBackWebView()) {
			mWebView.goBack();
			flag = true;
		} else {
			flag = false;
		}
		// A final copy fixes the value at call time, because the Runnable runs later on another
		// thread and flag may change by then.
		final boolean wentBack = flag;

		AppActivity.mActivity.runOnLuaThread(new Runnable() {
			public void run() {

				// Only when there was no page history does the script side get a GoBackWebViewUrl
				// event with {"State":0}, which leaves the closing decision to it.
				if (!wentBack) {
					final TreeMap<String, Object> map = new TreeMap<String, Object>();
					map.put("State", 0);

					JsonUtil json = new JsonUtil(map);

					String ret = json.toString();
					HandlerManager.getHandlerManager().luaCallEvent("GoBackWebViewUrl", ret);
				}
			}
		});

	}

	public void showView() {
		if (mWebView != null) {
			mWebView.setVisibility(View.VISIBLE);
		}
	}

	public void hideView() {
		if (mWebView != null) {
			mWebView.setVisibility(View.GONE);
		}
	}

	public boolean isLoading() {
		// A missing dialog also counts as loading.
		return mLoadingDialog == null || mLoadingDialog.isShowing();
	}

	public void showLoading() {
		if (!mLoadingDialog.isShowing()) {
			mLoadingDialog.showDialog();
		}
	}

	public void hideLoading() {
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
	}

	public WebView getWebView() {
		return mWebView;
	}


}
