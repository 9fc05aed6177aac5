package com.lanveria.entity.statistics;

import android.os.Environment;

import com.lanveria.app.common.OnThreadTask;
import com.lanveria.app.common.ThreadTask;
import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.image.UploadHeadImage;
import com.lanveria.app.php.PHPResult;
import com.lanveria.made.AppActivity;
import com.lanveria.util.JsonUtil;

import java.io.File;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Sends the crash records CrashHandler left on external storage to the upload server.
 */
public class UploadDumpFile {

	/**
	 * Uploads each crash file with {"api": param}, deletes the ones the server took, and gives
	 * Lua event uploadDumpFile {"count"} with how many were sent.
	 */
	public void execute(final String param) {
		ThreadTask.start(AppActivity.mActivity, "", false, new OnThreadTask() {
			// Written on the worker thread and read later in onAfterUIRun.
			int count = 0;

			@Override
			public void onThreadRun() {
				// The folder is hidden: for a package a.b it is ".a.b/crash" under external
				// storage.
				File dir = new File(Environment.getExternalStorageDirectory(), "." + AppActivity.mActivity.getPackageName() + "/crash");
				File[] files = dir.listFiles();
				// A missing folder gives null; count stays 0 and Lua still gets {"count":0}.
				if (files == null) {
					return;
				}
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("api", param);
				String url = System.getProperty("lanveria.upload.url", "http://upload.example/api/api.php");
				for (File file : files) {
					// A file is deleted only after its upload succeeds, and counted only when the
					// delete succeeds too. An uploaded file that could not be deleted is not
					// counted and is sent again next time.
					if (UploadHeadImage.uploadVisitorIcon(file.getPath(), params, new PHPResult(), url) && file.delete()) {
						count++;
					}
				}
			}

			@Override
			public void onAfterUIRun() {
				AppActivity.mActivity.runOnLuaThread(new Runnable() {
					@Override
					public void run() {
						TreeMap<String, Object> map = new TreeMap<String, Object>();
						map.put("count", count);
						HandlerManager.getHandlerManager().luaCallEvent("uploadDumpFile", new JsonUtil(map).toString());
					}
				});
			}

			@Override
			public void onUIBackPressed() {
			}
		});
	}
}
