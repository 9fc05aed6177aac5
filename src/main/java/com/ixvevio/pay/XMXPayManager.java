package com.ixvevio.pay;

import android.content.Context;
import android.content.Intent;

/**
 * Holds the order being paid between the game and the pay-way page.
 */
public class XMXPayManager {
	private static XMXPayManager instance;

	private Context context;
	private PayInfo callbackInfo;
	private PayParams params;
	private PayRequestTask.ProgressListener listener;

	private XMXPayManager(Context context) {
		this.context = context;
	}

	public static synchronized XMXPayManager getInstance(Context context) {
		if (instance == null) {
			// Keeps the application context, so no activity is held; the first caller's context is
			// kept.
			instance = new XMXPayManager(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Keeps the order and opens the pay-way page; the listener gets code 1, 2 or 3 from the pay
	 * request, or 0 when the user cancels.
	 */
	public void startPay(PayInfo info, PayParams params, PayRequestTask.ProgressListener listener) {
		this.callbackInfo = info;
		this.params = params;
		this.listener = listener;
		Intent intent = new Intent(context, PayWayAct.class);
		// Needed to start an activity from a context that is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public PayInfo getCallbackInfo() {
		return callbackInfo;
	}

	/**
	 * Uses the params and listener of the last startPay.
	 */
	public void pay(PayInfo info) {
		PayRequestTask task = new PayRequestTask(info, params);
		task.listener = listener;
		task.execute();
	}

	public void cancelPay() {
		// Does nothing when startPay was never called.
		if (listener != null && callbackInfo != null) {
			listener.onProgress(0, callbackInfo);
		}
	}

	/**
	 * Drops the pending order.
	 */
	public static synchronized void clear() {
		// The next getInstance builds a manager without order, params or listener.
		instance = null;
	}
}
