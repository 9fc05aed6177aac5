/*
 * Stand-in for the carriers' billing SDKs (telecom pay, unified pay), which can't be had here. It
 * takes no payment: every order answers unpaid, unless a test's own call sets it paid.
 */
package com.carrier.billing;

import android.content.Context;

public class CarrierBilling {
	private static boolean paid = false;

	/** For tests only. */
	public static void setPaidForTest(boolean isPaid) {
		paid = isPaid;
	}

	/** True when the order was paid. */
	public static boolean pay(Context context, String order) {
		return paid;
	}
}
