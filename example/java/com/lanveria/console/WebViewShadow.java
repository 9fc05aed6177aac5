package com.lanveria.console;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView has no web engine, so it has no handler of its own; a device's posts to
 * the main thread.
 */
@Implements(WebView.class)
public class WebViewShadow extends ShadowWebView {

	/**
	 * A new handler on the main looper each time; what a web view posts runs when that looper
	 * idles.
	 */
	@Implementation
	protected Handler getHandler() {
		return new Handler(Looper.getMainLooper());
	}
}
