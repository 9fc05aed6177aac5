/*
 * Routes clicks from PayWayAct's three buttons by comparing references: Alipay sets pay way 1 and
 * WeChat sets 2 on the pending PayInfo, starts the payment and closes the screen without
 * cancelling, while the cancel button goes through cancelAndFinish.
 */
package com.ixvevio.pay;

import android.view.View;

final class PayWayClickListener implements android.view.View.OnClickListener {

	final PayWayAct activity;

	PayWayClickListener(PayWayAct act) {
		activity = act;
	}

	@Override
	public final void onClick(View view) {
		if (view == activity.alipayButton) {
			XMXPayManager manager = XMXPayManager
					.getInstance(activity.getApplicationContext());
			PayInfo info = manager.getCallbackInfo();
			if (info != null) {
				info.setPay_Way(1);
				manager.pay(info);
			}
			// Closes the screen even when there was no pending PayInfo to pay.
			activity.finish();
			return;
		} else if (view == activity.wechatButton) {
			XMXPayManager manager = XMXPayManager
					.getInstance(activity.getApplicationContext());
			PayInfo info = manager.getCallbackInfo();
			if (info != null) {
				info.setPay_Way(2);
				manager.pay(info);
			}
			activity.finish();
			return;
		} else if (view == activity.cancelButton) {
			activity.cancelAndFinish();
		}
	}
}
