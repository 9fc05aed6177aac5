/*
 * Simulates an Android TV box under Robolectric, launches Game on it, then drives it one script
 * command at a time as Lua would and reports what changed. The constructor resets static state,
 * fakes the device and package, fills the server's folder, points system properties at the server
 * and only then builds Game, which reads all of these during setup. Every command that returns
 * goes through output(), which first calls settle(); settle() repeatedly idles the main looper and
 * calls system(), which plays the OS by answering texts, queuing picks and starting the app's own
 * activities. output() then reports only what is new, using the seen counters and the previous
 * screen snapshot as shared state.
 */
package com.lanveria.console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.carrier.billing.CarrierBilling;
import com.ixvevio.pay.XMXPayManager;
import com.lanveria.app.core.HandlerManager;
import com.lanveria.common.LanveriaApp;
import com.lanveria.enginetexas.Game;
import com.lanveria.enginetexas.tv.R;
import com.lanveria.entity.secrecy.SecrecyViewUtil;
import com.lanveria.made.AppActivity;
import com.lanveria.server.StandInServer;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The console's host: Robolectric stands in for a TV box (storage mounted, Wi-Fi connected,
 * battery, the installed package) and runs Game on it, with the stand-in servers on loopback.
 * It plays Lua's side of the engine and reports what Lua and the screen get.
 */
public class Host {
	/**
	 * Passed to the server's constructor; public so the same value can be used outside this class.
	 */
	public static final String PAY_SECRET = "texas-secret";

	public final StandInServer server;
	public final Game game;
	/** What Lua and the screen got from the launch. */
	public final List<String> launch;
	/**
	 * Game sits at index 0 and entries are never removed; finished activities stay here and are
	 * skipped by top() and snapshot().
	 */
	private final List<Activity> activities = new ArrayList<Activity>();
	/**
	 * Requests the game started for a result, queued by system() and answered newest first by
	 * pick().
	 */
	private final List<ShadowActivity.IntentForResult> picks = new ArrayList<ShadowActivity.IntentForResult>();
	/**
	 * Lines from system() waiting for the next output(), which empties it.
	 */
	private final List<String> out = new ArrayList<String>();
	/**
	 * The previous snapshot; a LinkedHashSet keeps snapshot order, so the report lines come out in
	 * that order.
	 */
	private Set<String> screen = new LinkedHashSet<String>();
	/**
	 * Each is the index of the next unreported entry in a list that only grows; output() moves
	 * them to the end, so each entry is reported once.
	 */
	private int luaSeen, toastsSeen, soundsSeen, keptSeen;
	/**
	 * Compared by reference, so the same pattern array is not reported twice.
	 */
	private long[] pattern;
	/**
	 * The last message already answered, compared by reference so each send gets one result.
	 */
	private ShadowSmsManager.TextSmsParams sms;
	/** How the radio reports each text message the game sends. */
	public int smsResult = Activity.RESULT_OK;

	private Host() throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		// a fresh process: no order, page or callback name is left from an earlier run
		XMXPayManager.clear();
		SecrecyViewUtil.mInstance = null;
		HandlerManager.kUploadHeadImage = "UploadHeadImage";
		MobclickAgent.kept.clear();
		CarrierBilling.setPaidForTest(false);
		LanveriaApp.isDebug = false;

		PackageManager pm = app.getPackageManager();
		try {
			// Grants every permission the manifest requests, so the game's permission checks pass.
			shadowOf(app).grantPermissions(pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		// The mutable record is edited in place, so later package lookups see the fixed signature
		// and source path.
		PackageInfo installed = shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName());
		installed.signatures = new Signature[] { new Signature("7465786173".getBytes()) };
		installed.applicationInfo.sourceDir = new File("target/resources.ap_").getAbsolutePath();
		// The application's own info gets the same path, so both lookups agree.
		app.getApplicationInfo().sourceDir = installed.applicationInfo.sourceDir;

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		// No mobile network, so Wi-Fi is the only one reported.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress("02:1a:11:f0:5c:27");
		shadowOf(wm).setConnectionInfo(info);
		// Sticky, so a receiver registered later for this action still gets it at once; level 80
		// over scale 100 reads as 80%.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
				.putExtra(BatteryManager.EXTRA_SCALE, 100));

		File folder = Files.createTempDirectory("standin").toFile();
		// the servers start with the example's files to download
		for (File file : new File("example/files").listFiles()) {
			Files.copy(file.toPath(), new File(folder, file.getName()).toPath());
		}
		server = new StandInServer(folder, PAY_SECRET);
		// Set before Game is built so the app reads these URLs, not its defaults.
		System.setProperty("lanveria.upload.url", server.url() + "/api/api.php");
		System.setProperty("lanveria.feedback.url", server.url() + "/api/api.php");
		System.setProperty("lanveria.pay.url", server.url() + "/api/request-pay");

		// setup() takes the activity through create, start and resume.
		game = Robolectric.buildActivity(Game.class).setup().get();
		activities.add(game);
		// Sent after setup so receivers Game registered while starting get the -60 dBm reading.
		app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -60));
		// Collects everything the startup produced, so the first script command reports only its
		// own effects.
		launch = output();
	}

	/** Starts the device, the servers and the game. */
	public static Host start() throws IOException {
		return new Host();
	}

	public void stop() {
		// Only the server is stopped; activities and static state stay as they are.
		server.stop();
	}

	/** Runs one script line and returns what Lua and the screen got from it. */
	public List<String> run(String line) {
		// $SERVER is replaced first; the limit of 4 keeps the rest of the line, spaces included,
		// in the last word, so "set user name Ann Lee" gives words[3] "Ann Lee".
		String[] words = line.replace("$SERVER", server.url()).trim().split("\\s+", 4);
		switch (words[0]) {
		case "set":
			// A missing value is written as an empty string.
			AppActivity.dict_set_string(words[1], words[2], words.length > 3 ? words[3] : "");
			// Skips the log entries caused by the write itself.
			luaSeen = AppActivity.luaLog.size();
			break;
		case "seti":
			AppActivity.dict_set_int(words[1], words[2], Integer.parseInt(words[3]));
			luaSeen = AppActivity.luaLog.size();
			break;
		case "call":
			// Re-reads the raw line so the parameter keeps all its spaces; substring(4) drops
			// "call". "call pay {"a": 1}" gives name "pay" and param {"a": 1}; with no space the
			// param is null.
			String rest = line.replace("$SERVER", server.url()).trim().substring(4).trim();
			int space = rest.indexOf(' ');
			return call(space < 0 ? rest : rest.substring(0, space), space < 0 ? null : rest.substring(space + 1).trim());
		case "pick":
			pick(words.length > 1 ? new File(words[1]) : null);
			break;
		case "click":
			// substring(5) drops "click"; unlike the other commands, $SERVER is not replaced here.
			click(line.trim().substring(5).trim());
			break;
		case "wait":
			// Advances the main looper's clock by MS and runs what falls due; output() then
			// settles as usual.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(words[1])));
			break;
		default:
			throw new IllegalArgumentException("unknown command: " + line);
		}
		return output();
	}

	/** Lua's call of a Java method by name, with its parameter, as the engine makes it. */
	public List<String> call(String name, String param) {
		if (param != null) {
			// The parameter goes into the dictionary named after the method, under the key
			// NAME_parm.
			AppActivity.dict_set_string(name, name + "_parm", param);
		}
		AppActivity.dict_set_string("LuaCallEvent", "LuaCallEvent", name);
		luaSeen = AppActivity.luaLog.size();
		// Called only after the name and parameter are written; its log entries are the first this
		// call reports.
		AppActivity.OnLuaCall();
		return output();
	}

	/** Answers the pending gallery pick with the file, or cancels it when file is null. */
	public void pick(File file) {
		// Takes the newest request; with none queued, remove(-1) throws.
		ShadowActivity.IntentForResult request = picks.remove(picks.size() - 1);
		Intent result = file == null ? null : new Intent().setData(Uri.fromFile(file.getAbsoluteFile()));
		// A cancel carries no data intent.
		shadowOf(game).receiveResult(request.intent, file == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
	}

	/** The newest activity still on screen. */
	public Activity top() {
		// Stops before index 0, so Game is the fallback even when it is finishing.
		for (int i = activities.size() - 1; i > 0; i--) {
			if (!activities.get(i).isFinishing()) {
				return activities.get(i);
			}
		}
		return game;
	}

	/** Clicks the view showing text in the newest dialog, or else in the newest activity. */
	public void click(String text) {
		View root = null;
		// The last showing dialog in the list wins.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				root = dialog.getWindow().getDecorView();
			}
		}
		if (root == null) {
			root = top().getWindow().getDecorView();
		}
		View view = find(root, text);
		if (view == null) {
			throw new IllegalArgumentException("nothing shows " + text);
		}
		view.performClick();
	}

	private static View find(View view, String text) {
		// Matches the whole text exactly; the search is depth-first and returns the first match in
		// child order.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Lets the main looper and the background work finish, for at most ten seconds. */
	public void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long deadline = System.currentTimeMillis() + 10000;
		int quiet = 0;
		int seen = -1;
		// Returns after 20 rounds in a row with the pool idle and luaLog unchanged, about 200 ms
		// with the 10 ms sleeps, or at the 10 s deadline; seen starts at -1, so the first round
		// always resets quiet.
		while (quiet < 20 && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			system();
			int now = AppActivity.luaLog.size();
			boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
			quiet = busy || now != seen ? 0 : quiet + 1;
			seen = now;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early without restoring the flag.
				return;
			}
		}
	}

	/** The system's part: activities the game starts are shown, its own launched; texts are sent. */
	private void system() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		if (sent != null && sent != sms) {
			sms = sent;
			out.add("device sent text to " + sent.getDestinationAddress() + ": " + sent.getText());
			try {
				// Sends the message's sent intent with smsResult as the result code, as the radio
				// would.
				sent.getSentIntent().send(app, smsResult, null);
			} catch (PendingIntent.CanceledException e) {
				throw new IllegalStateException(e);
			}
		}
		ShadowActivity.IntentForResult request;
		// Drained here so pick() can answer them later.
		while ((request = shadowOf(game).getNextStartedActivityForResult()) != null) {
			picks.add(request);
		}
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			out.add("screen started " + describe(intent));
			ComponentName component = intent.getComponent();
			// Only the app's own activities are built and tracked; others are just reported.
			if (component != null && component.getPackageName().equals(app.getPackageName())) {
				try {
					Class<? extends Activity> cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
					activities.add(Robolectric.buildActivity(cls, intent).setup().get());
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	private static String describe(Intent intent) {
		if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
			// A chooser is described by the intent it wraps.
			intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		}
		// Falls back to the component's short class name when there is no action.
		StringBuilder sb = new StringBuilder(intent.getAction() != null ? intent.getAction() : intent.getComponent().getShortClassName());
		if (intent.getData() != null) {
			sb.append(' ').append(intent.getData());
		}
		if (intent.getType() != null) {
			sb.append(' ').append(intent.getType());
		}
		return sb.toString();
	}

	/** What changed since the last command, one line each. */
	private List<String> output() {
		settle();
		List<String> lines = new ArrayList<String>();
		// Holds luaLog's monitor, so the size and get calls read one consistent list.
		synchronized (AppActivity.luaLog) {
			for (; luaSeen < AppActivity.luaLog.size(); luaSeen++) {
				lines.add("lua " + AppActivity.luaLog.get(luaSeen));
			}
		}
		// System lines follow the Lua lines, in the order system() added them.
		lines.addAll(out);
		out.clear();
		List<android.widget.Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; toastsSeen < toasts.size(); toastsSeen++) {
			lines.add("screen toast " + ShadowToast.getTextOfLatestToast());
		}
		for (; soundsSeen < AppActivity.loadedSounds.size(); soundsSeen++) {
			lines.add("engine preloaded " + AppActivity.loadedSounds.get(soundsSeen));
		}
		for (; keptSeen < MobclickAgent.kept.size(); keptSeen++) {
			lines.add("analytics " + MobclickAgent.kept.get(keptSeen));
		}
		long[] vibration = shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE)).getPattern();
		if (vibration != null && vibration != pattern) {
			lines.add("device vibrated " + Arrays.toString(vibration));
		}
		// Kept even when null, so a later new pattern is reported.
		pattern = vibration;
		Set<String> now = snapshot();
		// Additions are listed first, then removals.
		for (String shown : now) {
			if (!screen.contains(shown)) {
				lines.add("screen + " + shown);
			}
		}
		for (String gone : screen) {
			if (!now.contains(gone)) {
				lines.add("screen - " + gone);
			}
		}
		screen = now;
		return lines;
	}

	private Set<String> snapshot() {
		Set<String> shown = new LinkedHashSet<String>();
		for (Activity activity : activities) {
			if (activity.isFinishing() || activity.isDestroyed()) {
				continue;
			}
			View root = activity.getWindow().getDecorView();
			// Game's own texts are left out; other activities list every text they show.
			shown.add("activity " + activity.getClass().getSimpleName() + (activity == game ? "" : " " + texts(root)));
			if (root.findViewById(R.id.startImg) != null) {
				shown.add("start screen");
			}
			if (root.findViewById(R.id.paySplash) != null) {
				shown.add("pay splash");
			}
			webViews(root, shown);
			float brightness = activity.getWindow().getAttributes().screenBrightness;
			// A negative value means no override (the platform default is -1), so only a set
			// brightness is reported.
			if (brightness >= 0) {
				shown.add("brightness " + brightness);
			}
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				shown.add("dialog " + dialog.getClass().getSimpleName() + " " + texts(dialog.getWindow().getDecorView()));
			}
		}
		return shown;
	}

	private static void webViews(View view, Set<String> shown) {
		// A visible WebView reports its last loaded URL and its children are not searched.
		if (view instanceof WebView && view.getVisibility() == View.VISIBLE) {
			shown.add("web view " + shadowOf((WebView) view).getLastLoadedUrl());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				webViews(((ViewGroup) view).getChildAt(i), shown);
			}
		}
	}

	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		// A Button is a TextView, so button labels are included; texts are gathered depth-first.
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}
}
