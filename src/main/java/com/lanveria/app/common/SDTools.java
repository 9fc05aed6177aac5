package com.lanveria.app.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.lanveria.common.LanveriaApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Static helpers for writing bitmaps and resolving a storage directory; all bitmap writes are
 * serialized through one shared lock.
 */
public class SDTools {
	public static final String PNG_SUFFIX = "";
	private static byte[] sync = new byte[0];

	/**
	 * Writes bmp as a PNG at path + fileName and returns true only after it compressed and the
	 * stream is flushed and closed. Returns false for a null or empty path or name, or a null or
	 * recycled bitmap.
	 */
	public static boolean saveBitmap(Context m_context, String path,
			String fileName, Bitmap bmp) {
		boolean bSaveState = false;
		// One static lock, so concurrent saves to the same file cannot interleave their delete,
		// create and write steps.
		synchronized (sync) {
			if ((path != null) && (path.length() != 0) && fileName != null
					&& fileName.length() != 0 && bmp != null
					&& !bmp.isRecycled()) {
				FileOutputStream fOut = null;

				// Plain concatenation, so path must already end with a separator: "/sdcard/a/" +
				// "b.png" gives "/sdcard/a/b.png", but "/sdcard/a" gives "/sdcard/ab.png".
				String filePath = path + fileName;

				deleteFile(filePath);

				// Runs before the file is created in this call, so it finds no file to change.
				chmod("666", filePath);
				Log.e("SDTools", filePath);

				File file = new File(filePath);
				try {
					// The result is ignored: an existing file counts as success, and only an
					// IOException aborts the save.
					file.createNewFile();
				} catch (IOException e) {
					Log.e("SDTools", "1:" + e.toString());
					return false;
				}

				try {
					fOut = new FileOutputStream(file);
				} catch (FileNotFoundException e) {
					Log.e("SDTools", "2:" + e.toString());
					return bSaveState;
				}

				// Quality 100 is ignored for PNG, which is always lossless.
				boolean compressed = bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				try {
					fOut.flush();
					fOut.close();
					// Nulling the stream after a successful close keeps the finally block from
					// closing it a second time.
					fOut = null;
				} catch (IOException e) {
					Log.e("SDTools", e.toString());
					return bSaveState;
				} finally {
					if (null != fOut) {
						try {
							fOut.close();
						} catch (Exception e) {
							return bSaveState;
						}
					}
				}

				bSaveState = compressed;
			}
		}
		return bSaveState;
	}

	/**
	 * Returns true only if the file existed and was removed; a missing file gives false.
	 */
	private static boolean deleteFile(String filePath) {
		boolean bDeleted = true;
		File file = new File(filePath);
		if (file.exists()) {
			bDeleted = file.delete();
		} else {
			bDeleted = false;
		}

		return bDeleted;
	}

	/**
	 * True only for the MEDIA_MOUNTED state; read-only mounts and every other state give false.
	 */
	public static boolean isExternalStorageWriteable() {
		boolean bSDCardWritable = false;
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			bSDCardWritable = true;
		}

		return bSDCardWritable;
	}

	/**
	 * Prefers a hidden folder named after the package on external storage, for example
	 * "/sdcard/.com.example". Falls back to the app's internal files directory when external
	 * storage is not mounted. No trailing separator is added.
	 */
	public static String getStoragePath() {
		String sdPath = Environment.getExternalStorageDirectory().getPath();
		String protectPath;
		protectPath = sdPath + "/." + LanveriaApp.getApplication().getPackageName();

		boolean sdCardExist = isExternalStorageWriteable();
		if (sdCardExist == false) {
			Context context = LanveriaApp.getApplication();
			String filePath = context.getFilesDir().getPath().toString();
			protectPath = filePath;
		}

		return protectPath;
	}

	/**
	 * Runs a chmod and waits for it to end.
	 */
	public static void chmod(String permission, String path) {
		try {
			String command = "chmod " + permission + " " + path;
			Runtime runtime = Runtime.getRuntime();
			Process process = runtime.exec(command);
			process.waitFor();
			process.destroy();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
