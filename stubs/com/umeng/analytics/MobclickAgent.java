/*
 * Stand-in for the Umeng analytics SDK, which can't be had here: it sends nothing and keeps what
 * it is given, in order.
 */
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MobclickAgent {
	public static final List<String> kept = new ArrayList<String>();

	public static void onEvent(Context context, String eventId, Map<String, String> attributes) {
		kept.add("event " + eventId + " " + attributes);
	}

	public static void reportError(Context context, String error) {
		kept.add("error " + error);
	}
}
