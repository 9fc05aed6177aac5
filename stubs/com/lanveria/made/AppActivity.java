/*
 * Stand-in for the game engine's host activity (Lua VM, GL renderer, sound engine), which this
 * project does not hold. It is not the engine: it keeps the engine's shared dictionary in memory,
 * records what Lua would receive, runs the engine timers on the main looper and stands a plain
 * view in for the GL surface, so that the project's Java side can run.
 */
package com.lanveria.made;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppActivity extends Activity {
	public static AppActivity mActivity;

	/** Stands for the engine's GL surface. */
	public View mGLView;

	private static final Map<String, Object> dict = new HashMap<String, Object>();
	private static final Map<Integer, Runnable> timers = new HashMap<Integer, Runnable>();
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** Every dictionary write and every call_lua, in order, for the console and the tests. */
	public static final List<String> luaLog = new ArrayList<String>();
	/** Every sound the engine was asked to preload, in order. */
	public static final List<String> loadedSounds = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A new host starts a new engine: its dictionary, timers and records begin empty.
		synchronized (luaLog) {
			dict.clear();
			luaLog.clear();
		}
		for (Runnable timer : timers.values()) {
			mainHandler.removeCallbacks(timer);
		}
		timers.clear();
		loadedSounds.clear();
		mActivity = this;
		// the engine keeps its images under its storage root
		new File(getImagePath()).mkdirs();
		mGLView = new View(this);
		setContentView(mGLView);
	}

	/** The engine's entry when Lua calls native. */
	public static void OnLuaCall() {
		mActivity.onLuaCall();
	}

	protected void onLuaCall() {
	}

	public void runOnLuaThread(Runnable runnable) {
		mainHandler.post(runnable);
	}

	public static void call_lua(String function) {
		synchronized (luaLog) {
			luaLog.add("call_lua " + function);
		}
	}

	private static void put(String type, String dictName, String key, Object value) {
		synchronized (luaLog) {
			dict.put(dictName + "/" + key, value);
			luaLog.add(type + " " + dictName + " " + key + " " + value);
		}
	}

	public static void dict_set_string(String dictName, String key, String value) {
		put("dict_set_string", dictName, key, value);
	}

	public static void dict_set_int(String dictName, String key, int value) {
		put("dict_set_int", dictName, key, value);
	}

	public static String dict_get_string(String dictName, String key) {
		synchronized (luaLog) {
			Object value = dict.get(dictName + "/" + key);
			return value instanceof String ? (String) value : null;
		}
	}

	public static int dict_get_int(String dictName, String key, int defaultValue) {
		synchronized (luaLog) {
			Object value = dict.get(dictName + "/" + key);
			return value instanceof Integer ? (Integer) value : defaultValue;
		}
	}

	public static String sys_get_string(String key) {
		if ("android_storage_root".equals(key)) {
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				return Environment.getExternalStorageDirectory().getPath() + "/." + mActivity.getPackageName();
			}
			return mActivity.getFilesDir().getPath();
		}
		if ("android_storage_images".equals(key)) {
			return "images";
		}
		return null;
	}

	public String getImagePath() {
		return sys_get_string("android_storage_root") + "/images/";
	}

	public static void preloadBackgroundMusic(String path) {
		synchronized (loadedSounds) {
			loadedSounds.add(path);
		}
	}

	public static void preloadEffect(String path) {
		preloadBackgroundMusic(path);
	}

	/** One timer per id; when it fires, Lua gets SystemTimer/Id and event_system_timer. */
	public static void SetTimeout(final int id, int ms) {
		ClearTimeout(id);
		Runnable timer = new Runnable() {
			@Override
			public void run() {
				timers.remove(id);
				dict_set_int("SystemTimer", "Id", id);
				call_lua("event_system_timer");
			}
		};
		timers.put(id, timer);
		mainHandler.postDelayed(timer, ms);
	}

	public static void ClearTimeout(int id) {
		Runnable timer = timers.remove(id);
		if (timer != null) {
			mainHandler.removeCallbacks(timer);
		}
	}
}
