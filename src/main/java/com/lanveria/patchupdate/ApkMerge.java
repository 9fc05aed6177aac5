package com.lanveria.patchupdate;

import com.lanveria.app.common.OnThreadTask;
import com.lanveria.app.common.ThreadTask;
import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.common.LanveriaApp;
import com.lanveria.made.AppActivity;
import com.lanveria.util.JsonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.TreeMap;

import io.sigpipe.jbsdiff.Patch;

/**
 * Builds the new APK from the installed one and the bsdiff patch Lua downloaded.
 */
public class ApkMerge {

	/**
	 * Applies "patchUpdate"/"patchPath" to the installed APK off the UI thread and writes
	 * new.apk beside the patch; Lua then gets "patchUpdate"/"newApkPath" and event MergeNewApk
	 * {"newApkPath"}, or null when the patch cannot be applied.
	 */
	public void Execute() {
		// This is read on the calling thread, before the worker starts.
		final String patchPath = AppActivity.dict_get_string("patchUpdate", "patchPath");
		ThreadTask.start(AppActivity.mActivity, "", false, new OnThreadTask() {
			// This stays null unless the patch is applied and the file closed.
			String newApkPath = null;

			@Override
			public void onThreadRun() {
				try {
					File patch = new File(patchPath);
					File oldApk = new File(LanveriaApp.getApplication().getApplicationInfo().sourceDir);
					// new.apk goes into the patch's folder, and an existing one is overwritten.
					File newApk = new File(patch.getParentFile(), "new.apk");
					OutputStream out = new FileOutputStream(newApk);
					try {
						// Both the old APK and the patch are read whole into memory.
						// java.nio.file.Files needs Android API 26 or later.
						Patch.patch(Files.readAllBytes(oldApk.toPath()), Files.readAllBytes(patch.toPath()), out);
					} finally {
						// Closing in finally releases the file even when patching fails; a partly
						// written new.apk may then remain.
						out.close();
					}
					newApkPath = newApk.getPath();
				} catch (Exception e) {
					Log.e("ApkMerge", "merge failed: " + e);
				}
			}

			@Override
			public void onAfterUIRun() {
				AppActivity.mActivity.runOnLuaThread(new Runnable() {
					@Override
					public void run() {
						if (newApkPath == null) {
							HandlerManager.getHandlerManager().luaCallEvent("MergeNewApk", null);
							return;
						}
						// The path is stored before the event so that Lua's handler, and
						// MD5Util.startVerify, can read it.
						AppActivity.dict_set_string("patchUpdate", "newApkPath", newApkPath);
						TreeMap<String, Object> map = new TreeMap<String, Object>();
						map.put("newApkPath", newApkPath);
						HandlerManager.getHandlerManager().luaCallEvent("MergeNewApk", new JsonUtil(map).toString());
					}
				});
			}

			@Override
			public void onUIBackPressed() {
			}
		});
	}
}
