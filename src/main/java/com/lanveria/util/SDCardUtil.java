/*
 * Thin helpers over external storage: a mounted check, the root path, and create-if-absent for
 * folders and files.
 */
package com.lanveria.util;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class SDCardUtil {

	public static boolean isSDCardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String getExternalStorageRootDirectory() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	public static void createDirectoryIfNotExist(String dir) {
		File file = new File(dir);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	/**
	 * Returns the File whether it already existed or was just made; a missing parent folder makes
	 * createNewFile throw IOException.
	 */
	public static File createFileIfNotExist(String path) throws IOException {
		File file = new File(path);
		if (!file.exists()) {
			file.createNewFile();
		}
		return file;
	}
}
