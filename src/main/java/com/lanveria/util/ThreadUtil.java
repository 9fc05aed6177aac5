/*
 * Preloads sound resources through ThreadTask.start and then tells Lua and the game handler that
 * loading is done. The run step parses the JSON and preloads each listed music path, then each
 * effect path. The after step raises the preloadSound event on the Lua thread and sends message 3
 * to the game handler.
 */
package com.lanveria.util;

import android.content.Context;

import com.lanveria.app.common.OnThreadTask;
import com.lanveria.app.common.ThreadTask;
import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.enginetexas.Game;
import com.lanveria.made.AppActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThreadUtil {

	public Context context;

	public ThreadUtil() {
		super();

	}

	public ThreadUtil(Context context) {
		super();
		this.context = context;
	}

	/**
	 * 加载音效资源
	 * 
	 * @param soundPath 含 music 与 effect 路径数组的JSON
	 */
	public void doPreloadSound(final String soundPath) {
		ThreadTask.start(Game.mActivity, "", false, new OnThreadTask() {

			@Override
			public void onThreadRun() {
				JSONObject jsonResult;
				try {
					jsonResult = new JSONObject(soundPath);
					// The music array is read and preloaded before the effect array is read. If
					// the effect key is missing, music already preloaded stays loaded and the
					// exception is only printed. Entries equal to the string "null" are skipped;
					// for example, ["a.mp3","null"] preloads only a.mp3.
					JSONArray musicArr = jsonResult.getJSONArray("music");
					for (int i = 0; i < musicArr.length(); i++) {
						String source = musicArr.getString(i);
						if (!source.equals("null")) {
							AppActivity.preloadBackgroundMusic(source);
						}
					}
					JSONArray effectArr = jsonResult.getJSONArray("effect");
					for (int i = 0; i < effectArr.length(); i++) {
						String source = effectArr.getString(i);
						if (!source.equals("null")) {
							AppActivity.preloadEffect(source);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onAfterUIRun() {
				Game.mActivity.runOnLuaThread(new Runnable() {

					@Override
					public void run() {
						Log.i("sound", "PreloadSound finished-----");
						HandlerManager.getHandlerManager().luaCallEvent("preloadSound", "");
					}
				});

				Game.getGameHandler().sendEmptyMessage(3);
			}

			@Override
			public void onUIBackPressed() {

			}

		});
	}

}
