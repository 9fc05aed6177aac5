/*
 * Unpacks zip archives from a stream or a path, logging and returning false on any IOException.
 */
package com.lanveria.app.file;

import com.lanveria.app.debug.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {

	/**
	 * Unpacks the archive into destDir; true when every entry was written.
	 */
	public boolean Unzip(InputStream is, String destDir) {
		try {
			ZipInputStream zis = new ZipInputStream(is);
			try {
				ZipEntry entry;
				byte[] buffer = new byte[8192];
				while ((entry = zis.getNextEntry()) != null) {
					// Entry names are resolved against destDir as written, subfolders included.
					File target = new File(destDir, entry.getName());
					if (entry.isDirectory()) {
						target.mkdirs();
						continue;
					}
					// Creates the folders an entry needs, since the archive may not list them as
					// separate entries.
					target.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(target);
					try {
						int n;
						// read() returns -1 at the end of the current entry, which moves the outer
						// loop to the next one.
						while ((n = zis.read(buffer)) > 0) {
							out.write(buffer, 0, n);
						}
					} finally {
						out.close();
					}
				}
			} finally {
				zis.close();
			}
			// Reached only when no IOException was thrown.
			return true;
		} catch (IOException e) {
			Log.e("ZipUtil", "unzip failed: " + e);
			return false;
		}
	}

	/**
	 * Unpacks the archive into its own folder.
	 */
	public boolean Unzip(String zipPath) {
		File zip = new File(zipPath);
		try {
			// Closing the ZipInputStream also closes this file stream; a missing file fails here
			// with FileNotFoundException.
			return Unzip(new FileInputStream(zip), zip.getParent());
		} catch (IOException e) {
			Log.e("ZipUtil", "unzip failed: " + e);
			return false;
		}
	}
}
