/*
 * Provides a full-screen loading dialog with a spinner and a text line whose sizes scale with
 * screen height. showDialog stores the text, sets the window attributes and cancel behaviour,
 * shows the dialog and then fills in the text. A dialog that cannot be cancelled dismisses itself
 * after mDisplayTime milliseconds, and onStop removes any dismiss that is still pending.
 */
package com.lanveria.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanveria.enginetexas.tv.R;

public class LoadingDialog extends AlertDialog {

    private TextView mTextView;
    private String mText;
    private boolean mUserCancelAble = true;

    /**
     * Delay in milliseconds before a non-cancelable dialog closes itself.
     */
    private long mDisplayTime = 10000;

    private Runnable mAutoDismissRunnable = new Runnable() {

        @Override
        public void run() {
            dismiss();
        }
    };

    public LoadingDialog(Context context) {
        super(context, R.style.lanveria_loading_dialog);
    }

    public LoadingDialog(Context context, long displayTime) {
        super(context, R.style.lanveria_loading_dialog);
        mDisplayTime = displayTime;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.loading_dialog);
        mTextView = (TextView) findViewById(R.id.text);

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display dis = wm.getDefaultDisplay();

        // sizes are scaled relative to an 800px reference height
        int curH = dis.getHeight();
        // Integer arithmetic rounds down; on a 1080-pixel-high screen the spinner is 1080*56/800 =
        // 75 pixels, the text is 43 pixels and the vertical padding is 21 pixels.
        int basePH = curH * 56 / 800;
        int baseLM = curH * 32 / 800;
        int baseRM = curH * 56 / 800;
        int baseTM = curH * 16 / 800;
        int baseTextS = curH * 32 / 800;
        int baseTML = curH * 40 / 800;

        View v = findViewById(R.id.main);
        ProgressBar pb = (ProgressBar) findViewById(R.id.progress);

        v.setPadding(baseLM, baseTM, baseRM, baseTM);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) pb.getLayoutParams();
        lp.width = basePH;
        lp.height = basePH;
        pb.setLayoutParams(lp);

        LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) mTextView.getLayoutParams();
        lp1.setMargins(baseTML, 0, 0, 0);

        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextS);

    }

    public void showDialog() {
        showDialog(mText);
    }

    public void showDialog(String text) {
        showDialog(text, true);
    }

    /**
     * The window attributes are changed only while the dialog is hidden, and assigning flags
     * replaces every existing flag with FLAG_FULLSCREEN alone.
     */
    public void showDialog(String text, boolean cancelAble) {
        mText = text;
        if (!isShowing()) {
            Window win = getWindow();
            WindowManager.LayoutParams layoutParams = win.getAttributes();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
            win.setAttributes(layoutParams);
        }
        mUserCancelAble = cancelAble;
        setCancelable(cancelAble);
        setCanceledOnTouchOutside(cancelAble);
        // The first show() creates the dialog and runs onCreate, so mTextView exists before the
        // text is set below.
        if (!isShowing()) {
            show();
        }
        // Empty or null text keeps whatever text the layout already shows.
        if (!TextUtils.isEmpty(mText)) {
            mTextView.setText(text);
        }
    }

    @Override
    public void show() {
        super.show();
        // Only a dialog the user cannot close gets the automatic dismiss.
        if (!mUserCancelAble) {
            mTextView.postDelayed(mAutoDismissRunnable, mDisplayTime);
        }
    }

    /**
     * Removing the callback here stops a dismiss left over from an earlier showing from closing
     * the dialog early when it is shown again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mTextView != null) {
            mTextView.removeCallbacks(mAutoDismissRunnable);
        }
    }

    /**
     * 设置提示文案
     * 
     * @param text
     */
    public void setText(String text) {
        // Only stores the text, which appears on the next showDialog() call.
        mText = text;
    }
}
