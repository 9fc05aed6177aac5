/*
 * Shows messages through one shared Toast held by a lazily loaded holder class, so each new
 * message replaces the current toast instead of stacking.
 */
package com.lanveria.widget;

import android.content.Context;
import android.widget.Toast;

public class LanveriaToast {
	private Toast mToast = null;

	private LanveriaToast() {
	}

	public static LanveriaToast getInstance() {
		return LanveriaToastHolder.mInstance;
	}

	/**
	 * The first call creates the Toast with its context, and later calls reuse it with new text
	 * and duration.
	 */
	public void show(Context cxt, String text, int duration) {
		if (mToast == null) {
			mToast = Toast.makeText(cxt, text, duration);
		}
		mToast.setText(text);
		mToast.setDuration(duration);
		mToast.show();
	}

	private static class LanveriaToastHolder {
		public static LanveriaToast mInstance = new LanveriaToast();
	}
}
