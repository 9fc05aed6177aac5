/*
 * Shows a transparent WebView over the game activity inside a rectangle described by JSON, loading
 * a bundled HTML page from either an about folder or a help folder. init reads the screen size,
 * parses the JSON into fields, then builds the view on first use or reuses it afterwards. The
 * single shared instance keeps the WebView between calls; hideWebView only hides it, while delView
 * destroys it and drops the reference so the next init builds a fresh layout.
 */
package com.lanveria.entity.secrecy;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.lanveria.enginetexas.Game;
import com.lanveria.made.AppActivity;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 系统webview辅助类
 */
public class SecrecyViewUtil {
    private final static String FORWHAT_ABOUTUS = "aboutus";
    private final static String FORWHAT_GAMEHELP = "gamehelp";
    /**
     * Created lazily by getInstance; its fields carry over from one init call to the next.
     */
    public static SecrecyViewUtil mInstance;
    private int x; //坐标
    private int y;
    private int width; //宽高
    private int height;
    private int mScreenWidth; // 屏幕宽、高
    private int mScreenHeight;
    private WebView mWebView;
    private String htmlstr;
    private String forwhat;// 帮助信息或者是关于我们
    private String htmlFileName;// 要加载的html文件名

    public static SecrecyViewUtil getInstance() {
        if (mInstance == null) {
            mInstance = new SecrecyViewUtil();
        }
        return mInstance;
    }

    /**
     * 初始化SecrecyViewUtil辅助类
     */
    public void init(String Json) {
        // Screen size and parsed fields must both be set before initView, which uses them for the
        // padding and the page URL.
        initScreen(Game.mActivity);
        initData(Json);
        initView();
    }

    /**
     * 获取屏幕宽、高
     */
    public void initScreen(AppActivity context) {
        Display display = context.getWindowManager().getDefaultDisplay();
        mScreenWidth = display.getWidth();
        mScreenHeight = display.getHeight();
    }

    /**
     * 解析布局数据
     */
    public void initData(String Json) {
        try {
            JSONObject jObject = new JSONObject(Json);
            // optInt gives 0 for a missing key, so an absent coordinate or size becomes 0.
            x = jObject.optInt("x");
            y = jObject.optInt("y");
            width = jObject.optInt("w");
            height = jObject.optInt("h");
            htmlstr = jObject.optString("html", "");
            // getString throws when the key is missing; the catch then leaves this and later
            // fields holding values from an earlier call.
            forwhat = jObject.getString("forwhat");
            htmlFileName = jObject.getString("htmlfileName");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化 webview
     */
    private void initView() {
        if (mWebView == null) {
            RelativeLayout myLayout = new RelativeLayout(Game.mActivity);
            // Back key presses go to the game's GL view when it exists, so the page does not
            // consume them.
            mWebView = new WebView(Game.mActivity) {
                public boolean onKeyDown(int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && AppActivity.mActivity.mGLView != null) {
                        AppActivity.mActivity.mGLView.onKeyDown(keyCode, event);
                        return true;
                    }
                    return super.onKeyDown(keyCode, event);
                }
            };
            mWebView.getSettings().setDefaultTextEncodingName("utf-8");
            mWebView.setBackgroundColor(Color.TRANSPARENT);
            Class<?> clazz = mWebView.getClass();
            try {
                Method method = clazz.getMethod("setOverScrollMode", int.class);
                // Reflection keeps this working where setOverScrollMode is absent.
                method.invoke(mWebView, View.OVER_SCROLL_NEVER);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            myLayout.addView(mWebView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Padding shrinks the full-screen layout to the requested box; with a 1920x1080 screen
            // and x=100, y=50, w=800, h=600, right padding is 1020 and bottom is 430, leaving an
            // 800x600 area at (100,50). This runs only when the view is first built.
            myLayout.setPadding(x, y, mScreenWidth - width - x, mScreenHeight - height - y);
            // The outer full-screen layout is added on top of the activity's existing content.
            RelativeLayout lay = new RelativeLayout(Game.mActivity);
            lay.addView(myLayout);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            Game.mActivity.addContentView(lay, lp);
        } else {
            // A reused view only has its child views removed; the page is replaced by loadUrl
            // below.
            clearData();
        }
        mWebView.setVisibility(View.VISIBLE);
        WebSettings ws = mWebView.getSettings();
        ws.setJavaScriptEnabled(true);
        String url;
        if (FORWHAT_ABOUTUS.equals(forwhat)) {
            url = "file:///android_asset/html/about/" + htmlFileName + ".html";
        } else {
            url = "file:///android_asset/html/help/" + htmlFileName + ".html";
        }
        // With an empty or null name nothing is loaded and the view shows whatever it held before.
        if (!TextUtils.isEmpty(htmlFileName)) {
            Log.d("devtag", url);
            mWebView.loadUrl(url);
        }
    }

    /**
     * 移除webview的子视图
     */
    public void clearData() {
        if (mWebView != null)
            mWebView.removeAllViews();
    }

    /**
     * 隐藏webview
     */
    public void hideWebView() {
        // The view and its page are kept, so a later init can show it again.
        if (mWebView != null)
            mWebView.setVisibility(View.GONE);
    }

    /**
     * 删除 webview
     */
    public void delView() {
        if (mWebView != null) {
            mWebView.setVisibility(View.GONE);
            mWebView.destroy();
        }
        // Cleared even when already null, so the next init builds a new WebView and layout.
        mWebView = null;
    }

}
