package com.lanveria.app.file;

import java.io.File;

public class FileUtil {

	/**
	 * Deletes the folder with everything in it; true when it is gone.
	 */
	public static boolean deleteDirectory(File dir) {
		// For a plain file, listFiles gives null and only the file is deleted. The result is false
		// when anything inside could not be removed.
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDirectory(child);
			}
		}
		return dir.delete();
	}

	public static boolean isCanReadFile(String path) {
		File file = new File(path);
		return file.exists() && file.canRead();
	}

	/**
	 * An existing file must be writable; a missing one, its folder.
	 */
	public static boolean isCanWriteFile(String path) {
		File file = new File(path);
		if (file.exists()) {
			return file.canWrite();
		}
		// Made absolute first, so a bare file name still has a parent (the working folder).
		File parent = file.getAbsoluteFile().getParentFile();
		return parent != null && parent.canWrite();
	}
}
