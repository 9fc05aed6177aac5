package com.lanveria.app.web;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.lanveria.enginetexas.tv.R;

/**
 * Lets the user type text for a web page; the button hands the text on and closes the dialog.
 */
public class WebInputDialog extends Dialog {

	public interface WebInputDialogCallBack {
		void onCallBack(String text);
	}

	private WebInputDialogCallBack mCallBack;

	public WebInputDialog(Context context, WebInputDialogCallBack callBack) {
		super(context, R.style.lanveria_web_input_dialog);
		mCallBack = callBack;
		setContentView(R.layout.web_input_dialog);
	}

	public void showDialog(String value) {
		// The field is looked up on every call, and setting the click listener replaces the
		// previous one, so calling showDialog again never stacks callbacks.
		final EditText et = (EditText) findViewById(R.id.et);
		et.setText(value);
		findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is read when the button is clicked, so the callback gets whatever the
				// user typed, not the value that was passed in.
				mCallBack.onCallBack(et.getText().toString());
				dismiss();
			}
		});
		show();
	}
}
