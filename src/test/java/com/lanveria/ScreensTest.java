/*
 * Covers calls that change what is on screen: loading dialogs, toasts, the embedded web view and
 * its page interface, shipped HTML pages, brightness, dialing, idle timing, thread tasks and sound
 * preloading. Each effect is read from the screen lines the host records, and Robolectric shadows
 * are used where a toast, dialog or web view must be inspected directly.
 */
package com.lanveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import com.lanveria.app.EmbedWebView;
import com.lanveria.app.common.OnThreadTask;
import com.lanveria.app.common.ThreadTask;
import com.lanveria.enginetexas.tv.R;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends LuaTest {
	/**
	 * Layout of the web view and its button, the page URL, and the mid and money that getData
	 * hands to the page.
	 */
	private static final String PAGE = "{\"x\":0,\"y\":0,\"w\":640,\"h\":360,\"bx\":0,\"by\":0,\"bw\":96,\"bh\":48,"
			+ "\"url\":\"http://act.example/a.html\",\"tip\":\"\",\"mid\":42,\"money\":1000}";

	@Test
	public void loadingSceneShowsAndHides() {
		assertShows(call("ShowLoadingScene", null), "screen + dialog Dialog []");
		assertShows(call("HideLoadingScene", null), "screen - dialog Dialog []");
	}

	@Test
	public void loadingDialogShowsItsText() {
		assertShows(call("ShowLoadingDialog", "{\"text\":\"正在进入牌桌\"}"), "screen + dialog LoadingDialog [正在进入牌桌]");
		assertShows(call("HideLoadingDialog", null), "screen - dialog LoadingDialog [正在进入牌桌]");
	}

	@Test
	public void toastShowsTextForItsDuration() {
		assertShows(call("ShowToast", "{\"text\":\"筹码不足\",\"duration\":1}"), "screen toast 筹码不足");
		// Duration 1 selects Toast.LENGTH_LONG.
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}

	@Test
	public void downloadFileDialogShowsTheTips() {
		// The tips come from the showDownloadFileDialog dictionary, not from the call parameter.
		host.run("set showDownloadFileDialog tips 正在下载新版本");
		assertShows(call("showDownloadFileDialog", null), "screen + dialog LoadingDialog [正在下载新版本]");
		assertShows(call("closeDownloadFileDialog", null), "screen - dialog LoadingDialog [正在下载新版本]");
	}

	@Test
	public void webViewOpensLoadsHidesAndGoes() {
		assertShows(call("NewWebView", PAGE), "screen + web view http://act.example/a.html");
		// Right after opening, going back answers State 0 under GoBackWebViewUrl.
		assertEquals("{\"State\":0}", result(call("GoBackWebView", null), "GoBackWebViewUrl"));
		assertShows(call("SetWebViewUrl", "{\"url\":\"http://act.example/b.html\"}"), "screen + web view http://act.example/b.html");
		// The padding fills in from the right and bottom edges: right is screen width minus x + w,
		// 10 + 200 = 210, and bottom is screen height minus y + h, 20 + 300 = 320.
		EmbedWebView.instance.changeWebViewPosAndSize(10, 20, 200, 300);
		View frame = (View) EmbedWebView.instance.getWebView().getParent();
		assertEquals(EmbedWebView.mScreenWidth - 210, frame.getPaddingRight());
		assertEquals(EmbedWebView.mScreenHeight - 320, frame.getPaddingBottom());
		assertShows(call("hideWebView", null), "screen - web view http://act.example/b.html");
		// DelView removes the view even after it was hidden and given a new URL, and clears the
		// web view reference.
		call("SetWebViewUrl", "{\"url\":\"http://act.example/c.html\"}");
		assertShows(call("DelView", null), "screen - web view http://act.example/c.html");
		assertEquals(null, EmbedWebView.instance.getWebView());
	}

	@Test
	public void pageInterfaceGivesUserDataTakesInputAndCallsLua() throws Exception {
		call("NewWebView", PAGE);
		WebView webView = EmbedWebView.instance.getWebView();
		// The page object is registered as df_interface; its methods are found by reflection and
		// must carry @JavascriptInterface to be callable from JavaScript.
		Object js = shadowOf(webView).getJavascriptInterface("df_interface");
		Method getData = js.getClass().getMethod("getData", String.class);
		Method sendData = js.getClass().getMethod("sendData", String.class);
		assertTrue(getData.isAnnotationPresent(JavascriptInterface.class));
		assertTrue(sendData.isAnnotationPresent(JavascriptInterface.class));

		// getData answers with the user fields from PAGE and the device MAC.
		JSONObject user = new JSONObject((String) getData.invoke(js, "{\"cmd\":1001}"));
		assertEquals(42, user.getInt("mid"));
		assertEquals(1000, user.getLong("money"));
		assertEquals("02:1a:11:f0:5c:27", user.getString("macaddr"));

		// cmd 1013 opens an input dialog; the text confirmed there is handed back by loading a
		// javascript: call to cb_func.
		sendData.invoke(js, "{\"cmd\":1013,\"cb_func\":\"onInput\",\"value\":\"null\"}");
		assertShows(host.run("wait 0"), "screen + dialog WebInputDialog [, 确定]");
		Dialog input = ShadowDialog.getLatestDialog();
		((EditText) input.findViewById(R.id.et)).setText("晚上好");
		List<String> lines = host.run("click 确定");
		assertShows(lines, "screen - dialog WebInputDialog [, 确定]");
		assertShows(lines, "screen + web view javascript:onInput(\"晚上好\")");

		// Other commands, such as 1006, pass to Lua unchanged as the OnWebViewCall result.
		sendData.invoke(js, "{\"cmd\":1006}");
		assertEquals("{\"cmd\":1006}", result(host.run("wait 0"), "OnWebViewCall"));
	}

	@Test
	public void secrecyHelpAndTermsShowTheShippedPages() throws Exception {
		// Each row holds the call, its forwhat and htmlfileName, and the asset path they resolve
		// to.
		String[][] pages = { { "openSecrecy", "aboutus", "secrecy", "html/about/secrecy.html" },
				{ "openHelp", "gamehelp", "help", "html/help/help.html" },
				{ "showTermsOfService", "aboutus", "terms", "html/about/terms.html" } };
		for (String[] page : pages) {
			String param = "{\"x\":0,\"y\":0,\"w\":1280,\"h\":720,\"forwhat\":\"" + page[1] + "\",\"htmlfileName\":\"" + page[2] + "\"}";
			assertShows(call(page[0], param), "screen + web view file:///android_asset/" + page[3]);
			// The asset must exist and start with a non-zero byte.
			assertTrue(host.game.getAssets().open(page[3]).read() > 0);
			assertShows(call("closeSecrecy", null), "screen - web view file:///android_asset/" + page[3]);
		}
	}

	@Test
	public void brightnessGoesToTheWindow() {
		// Brightness is read on a 0..255 scale: 51 / 255 = 0.2.
		assertShows(call("changeBrightness", "{\"brightness\":51}"), "screen + brightness 0.2");
	}

	@Test
	public void autoDialCallsTheNumberOrTheServiceLine() {
		assertShows(call("autoDial", "{\"tel\":\"95555\"}"), "screen started android.intent.action.DIAL tel:95555");
		// An empty number falls back to the service line.
		assertShows(call("autoDial", "{\"tel\":\"\"}"), "screen started android.intent.action.DIAL tel:4000000000");
	}

	@Test
	public void openWebPageViewsTheUrl() {
		assertShows(call("openWebPage", "{\"url\":\"http://act.example/event\"}"),
				"screen started android.intent.action.VIEW http://act.example/event");
	}

	@Test
	public void idleTimeRunsFromTheLastInput() {
		call("setMaxIdleTime", "{\"time\":60}");
		// 60 s is 60000 ms, so 59999 ms stays quiet; the key press restarts the count, another
		// 59999 ms is quiet, and one more ms fires onMaxTimeIdle.
		assertTrue(host.run("wait 59999").isEmpty());
		host.game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		assertTrue(host.run("wait 59999").isEmpty());
		assertEquals("", result(host.run("wait 1"), "onMaxTimeIdle"));
	}

	@Test
	public void threadTaskReusedAfterAnAbortRunsItsUIStep() {
		final int[] uiRuns = { 0 };
		OnThreadTask task = new OnThreadTask() {
			public void onThreadRun() {
			}

			public void onAfterUIRun() {
				uiRuns[0]++;
			}

			public void onUIBackPressed() {
			}
		};
		task.backPressed = true; // as the user's abort of an earlier run leaves it
		ThreadTask.start(host.game, "", false, task);
		host.run("wait 0");
		// Even with backPressed left true, starting the task runs its UI step exactly once after
		// the host waits.
		assertEquals(1, uiRuns[0]);
	}

	@Test
	public void preloadSoundLoadsEachSoundThenClosesTheStartScreen() {
		// The null music entry is skipped, so only two sounds load; Lua is answered before they
		// load, and the start screen closes last.
		List<String> lines = call("preloadSound", "{\"music\":[\"sound/bg.mp3\",null],\"effect\":[\"sound/chip.ogg\"]}");
		assertEquals(Arrays.asList("lua dict_set_string LuaEventCall LuaEventCall preloadSound", "lua dict_set_int preloadSound CallResult 0",
				"lua dict_set_string preloadSound preloadSound_result ", "lua call_lua event_call", "engine preloaded sound/bg.mp3",
				"engine preloaded sound/chip.ogg", "screen - start screen"), lines);
	}
}
