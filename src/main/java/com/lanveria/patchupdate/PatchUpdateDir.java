package com.lanveria.patchupdate;

import com.lanveria.app.common.SDTools;
import com.lanveria.made.AppActivity;

import java.io.File;

public class PatchUpdateDir {

	/**
	 * Makes the update folder under the storage path and tells Lua where it is, in
	 * "patchUpdate"/"patchDir".
	 */
	public static void createDir() {
		// The trailing slash lets Lua append file names directly.
		String dir = SDTools.getStoragePath() + "/update/";
		new File(dir).mkdirs();
		AppActivity.dict_set_string("patchUpdate", "patchDir", dir);
	}
}
