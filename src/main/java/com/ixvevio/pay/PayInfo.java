/*
 * Carries one order: name, unit price, quantity, notify URL and custom data are fixed by the
 * constructor. The pay way, callback URL and callback id are set afterwards and stay 0 or null
 * until then.
 */
package com.ixvevio.pay;

/**
 * 一笔待支付的订单
 */
public class PayInfo {
	private String name;
	private double price;
	private int quantity;
	private String notifyUrl;
	private String customData;
	/**
	 * 0 until setPay_Way is called, which is neither of the documented ways.
	 */
	private int pay_Way;
	private String callbackURL;
	private String callbackId;

	public PayInfo(String name, double price, int quantity, String notifyUrl, String customData) {
		this.name = name;
		this.price = price;
		this.quantity = quantity;
		this.notifyUrl = notifyUrl;
		this.customData = customData;
	}

	public String getName() {
		return name;
	}

	public double getPrice() {
		return price;
	}

	public int getQuantity() {
		return quantity;
	}

	public String getNotifyUrl() {
		return notifyUrl;
	}

	public String getCustomData() {
		return customData;
	}

	/** 1 支付宝, 2 微信 */
	public int getPay_Way() {
		return pay_Way;
	}

	public void setPay_Way(int pay_Way) {
		this.pay_Way = pay_Way;
	}

	public String getCallbackURL() {
		return callbackURL;
	}

	public void setCallbackURL(String callbackURL) {
		this.callbackURL = callbackURL;
	}

	public String getCallbackId() {
		return callbackId;
	}

	public void setCallbackId(String callbackId) {
		this.callbackId = callbackId;
	}
}
