/*
 * Wraps LoadingDialog with a one-step show() and a cancel listener that takes no dialog argument.
 */
package com.lanveria.app.common;

import android.app.Activity;
import android.content.DialogInterface;

import com.lanveria.widget.LoadingDialog;

/**
 * The loading dialog a ThreadTask shows while its work runs; back cancels it.
 */
public class LanveriaProgressDialog extends LoadingDialog {

	public interface onCancelListener {
		void onCancel();
	}

	public LanveriaProgressDialog(Activity act) {
		super(act);
	}

	public static LanveriaProgressDialog show(Activity act, String tips) {
		LanveriaProgressDialog dialog = new LanveriaProgressDialog(act);
		dialog.showDialog(tips);
		return dialog;
	}

	/**
	 * Adapts the listener to DialogInterface.OnCancelListener and drops the dialog argument; the
	 * parameter types differ, so the call inside picks the framework overload.
	 */
	public void setOnCancelListener(final onCancelListener listener) {
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				listener.onCancel();
			}
		});
	}
}
