/*
 * Gives every Button found in a view tree a three-state colour background and makes it focusable,
 * so a remote's focus is visible. init() replaces the shared instance, and apply() walks the tree
 * recursively from the view it is given.
 */
package com.ixvevio.pay;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * Gives the page's buttons their colours and a focus highlight, so a TV remote shows where it is.
 */
public class ActivityStyler {
	public static ActivityStyler instance;

	private static final int COLOR_NORMAL = 0xFF3B6EA5;
	private static final int COLOR_FOCUSED = 0xFFF39C12;
	private static final int COLOR_PRESSED = 0xFFC0640A;

	public static void init(Activity activity) {
		instance = new ActivityStyler();
	}

	public void apply(View view) {
		if (view instanceof Button) {
			StateListDrawable background = new StateListDrawable();
			// A StateListDrawable uses the first state set that matches, so pressed must come
			// before focused.
			background.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(COLOR_PRESSED));
			background.addState(new int[] { android.R.attr.state_focused }, new ColorDrawable(COLOR_FOCUSED));
			// The empty state set matches any state, so it has to be added last as the fallback.
			background.addState(new int[0], new ColorDrawable(COLOR_NORMAL));
			view.setBackgroundDrawable(background);
			view.setFocusable(true);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				// Buttons are not searched for children, since that branch never recurses.
				apply(group.getChildAt(i));
			}
		}
	}
}
