package com.lanveria.app.file;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.downloader.util.DownloadRunnable;
import com.lanveria.made.AppActivity;
import com.lanveria.util.JsonUtil;

import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads one file for Lua on its own thread, reporting progress and the result to the
 * caller's event.
 */
public class FileDownload {

	/**
	 * data is {"url","path"}. Lua gets the event with {"url","progress"} while the file comes in,
	 * then {"url","result"}: 1 done, 2 cancelled, 3 failed.
	 */
	public void doDownload(String data, final String event) {
		try {
			JSONObject json = new JSONObject(data);
			// The timeout is 10 * 1000 = 10 s.
			DownloadRunnable runnable = new DownloadRunnable(json.getString("url"), json.getString("path"), 10 * 1000, 200,
					new DownloadRunnable.IDownloadResponse() {
						@Override
						public void onDownloadResult(String url, int resultCode) {
							report(event, url, "result", resultCode);
						}

						@Override
						public void onDownloadProgress(String url, int percent) {
							report(event, url, "progress", percent);
						}
					});
			new Thread(runnable).start();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void report(final String event, String url, String key, int value) {
		TreeMap<String, Object> map = new TreeMap<String, Object>();
		map.put("url", url);
		map.put(key, value);
		final String result = new JsonUtil(map).toString();
		// The callbacks come from the download thread, so the event is handed to the Lua thread.
		AppActivity.mActivity.runOnLuaThread(new Runnable() {
			@Override
			public void run() {
				HandlerManager.getHandlerManager().luaCallEvent(event, result);
			}
		});
	}
}
