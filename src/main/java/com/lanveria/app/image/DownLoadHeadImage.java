/*
 * Downloads an image described by a JSON string on a background ThreadTask, saves it with SDTools,
 * and reports the outcome through sendImageName. The parsed Name, Url and Path are kept in fields
 * because the worker thread and the later Lua-thread callback read them after doDownLoadPic has
 * returned.
 */
package com.lanveria.app.image;

import android.graphics.Bitmap;

import com.lanveria.app.common.OnThreadTask;
import com.lanveria.app.common.SDTools;
import com.lanveria.app.common.ThreadTask;
import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.php.PHPPost;
import com.lanveria.made.AppActivity;
import com.lanveria.util.JsonUtil;

import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DownLoadHeadImage {
	private String strDicName;
	private String imageName = "";
	private String imagePath = "";
	private String imageUrl = "";
	private boolean savesucess = false;

	public DownLoadHeadImage() {
	}

	public DownLoadHeadImage(String strDicName) {
		this.strDicName = strDicName;
	}

	public void doDownLoadPic(String loadData) {
		try {
			JSONObject jsonResult = new JSONObject(loadData);
			imageName = jsonResult.getString("Name");
			imageUrl = jsonResult.getString("Url");
			imagePath = jsonResult.getString("Path");
			// A URL of five characters or fewer counts as absent: failure is reported at once and
			// no thread is started.
			if (imageUrl.length() > 5) {
				ThreadTask.start(AppActivity.mActivity, "", false, new OnThreadTask() {
					// Set on the worker thread and read in onAfterUIRun; it shadows the outer
					// savesucess, so on this path the outer field is left unchanged.
					boolean savesucess = false;

					@Override
					public void onThreadRun() {
						Bitmap bitmap = PHPPost.loadPic(imageUrl);
						if (bitmap != null) {
							savesucess = SDTools.saveBitmap(AppActivity.mActivity, imagePath, imageName, bitmap);
							// Recycled right after saving; only the file on disk is used from here
							// on.
							bitmap.recycle();
						}
					}

					@Override
					public void onAfterUIRun() {
						sendImageName(savesucess);
					}

					@Override
					public void onUIBackPressed() {
					}
				});
			} else {
				savesucess = false;
				sendImageName(savesucess);
			}
		} catch (JSONException e) {
			savesucess = false;
			sendImageName(savesucess);
		}
	}

	/**
	 * On success the Lua event named strDicName receives a JSON object with Name and Url; on
	 * failure it receives null.
	 */
	public void sendImageName(final boolean savesucess) {
		AppActivity.mActivity.runOnLuaThread(new Runnable() {
			public void run() {
				if (savesucess) {
					TreeMap<String, Object> map = new TreeMap<String, Object>();
					map.put("Name", imageName);
					map.put("Url", imageUrl);
					JsonUtil json = new JsonUtil(map);
					String ret = json.toString();
					HandlerManager.getHandlerManager().luaCallEvent(strDicName, ret);
				} else {
					HandlerManager.getHandlerManager().luaCallEvent(strDicName, null);
				}
			}
		});
	}
}
