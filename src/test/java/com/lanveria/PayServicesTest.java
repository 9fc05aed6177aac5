/*
 * Checks the payment, carrier billing, analytics and feedback calls. PayManager shows a splash and
 * a pay-choice activity; clicking a choice posts the order to the host's server and answers Lua
 * through payResult with a code, 1 paid, 0 cancelled, 2 request failed, 3 refused. The remaining
 * tests check that carrier billing results, analytics lines and feedback replies reach Lua under
 * their event names.
 */
package com.lanveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.carrier.billing.CarrierBilling;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ixvevio.pay.PayWayAct;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class PayServicesTest extends LuaTest {

	/**
	 * Builds a fixed PayManager order in which only the quantity and the signing secret vary.
	 */
	private List<String> payManager(int quantity, String secret) {
		return call("PayManager", "{\"name\":\"1000金币\",\"price\":6,\"quantity\":" + quantity + ",\"notify_url\":\"http://texas.example/notify\","
				+ "\"custom_data\":\"mid=42\",\"key\":\"texas\",\"secret\":\"" + secret + "\"}");
	}

	@Test
	public void alipayGetsAnUnpaidOrderFromThePayServer() throws Exception {
		List<String> lines = payManager(2, "texas-secret");
		assertShows(lines, "screen + pay splash");
		// The shown amount is price times quantity: 6 × 2 = 12.0.
		assertShows(lines, "screen + activity PayWayAct [选择支付方式, 支付金额:   12.0元,   , 选择支付宝, 选择微信, 取消]");
		lines = host.run("click 选择支付宝");
		JSONObject paid = new JSONObject(result(lines, "payResult"));
		assertEquals(1, paid.getInt("code"));
		assertEquals("order1", paid.getString("order_id"));
		assertEquals(host.server.url() + "/pay/order1", paid.getString("url"));
		assertShows(lines, "screen - activity PayWayAct [选择支付方式, 支付金额:   12.0元,   , 选择支付宝, 选择微信, 取消]");
		assertShows(call("closePaySplash", null), "screen - pay splash");
	}

	@Test
	public void wechatWithAWrongSignIsRefusedAndAFailedRequestFails() throws Exception {
		payManager(1, "not-the-secret");
		// An order signed with the wrong secret is refused with code 3.
		assertEquals("{\"code\":3}", result(host.run("click 选择微信"), "payResult"));

		// Pointing the pay URL at a path the server lacks makes the request fail with code 2.
		System.setProperty("lanveria.pay.url", host.server.url() + "/no-such-api");
		payManager(1, "texas-secret");
		assertEquals("{\"code\":2}", result(host.run("click 选择微信"), "payResult"));
	}

	@Test
	public void cancelAndBackCancelThePayment() {
		payManager(1, "texas-secret");
		assertEquals("{\"code\":0}", result(host.run("click 取消"), "payResult"));
		payManager(1, "texas-secret");
		((PayWayAct) host.top()).onBackPressed();
		// The back press answers code 0 on the next wait and leaves the game on top again.
		assertEquals("{\"code\":0}", result(host.run("wait 0"), "payResult"));
		assertTrue(host.top() == host.game);
	}

	@Test
	public void alipayCodeIsAQrImageOfTheContent() throws Exception {
		File dir = host.game.getFilesDir();
		String param = "{\"content\":\"https://qr.example/pay/order1\",\"Path\":\"" + dir + "/\",\"Name\":\"qr.png\",\"size\":240}";
		// The reply gives Name and the folder with / written as \/; the saved PNG is then decoded
		// as a QR code to check it holds the content.
		assertEquals("{\"Name\":\"qr.png\",\"Path\":\"" + dir.getPath().replace("/", "\\/") + "\\/\"}", result(call("alipayCode", param), "alipayCode"));
		Bitmap qr = BitmapFactory.decodeFile(new File(dir, "qr.png").getPath());
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
		assertEquals("https://qr.example/pay/order1", new QRCodeReader().decode(image).getText());

		// A negative size gives no result.
		assertNull(result(call("alipayCode", param.replace("240", "-1")), "alipayCode"));
	}

	@Test
	public void carrierBillingAnswersUnpaidUnlessSetPaid() {
		host.run("set IAPPayInfo json_data {\"price\":6}");
		// StartTelecomPay reads its price from IAPPayInfo while startTongYiPay takes it as a
		// parameter; both answer result 0 until setPaidForTest(true).
		assertEquals("{\"pay\":\"telecom\",\"result\":0}", result(call("StartTelecomPay", null), "IAPResponseInfo"));
		assertEquals("{\"pay\":\"tongyi\",\"result\":0}", result(call("startTongYiPay", "{\"price\":6}"), "IAPResponseInfo"));
		CarrierBilling.setPaidForTest(true);
		assertEquals("{\"pay\":\"tongyi\",\"result\":1}", result(call("startTongYiPay", "{\"price\":6}"), "IAPResponseInfo"));
	}

	@Test
	public void analyticsKeepsEventsAndErrors() {
		assertShows(call("umengEvent", "{\"eventId\":\"enter_table\",\"attributes\":{\"level\":\"3\"}}"), "analytics event enter_table {level=3}");
		assertShows(call("umengError", "{\"error\":\"table.lua:10: nil\"}"), "analytics error table.lua:10: nil");
	}

	@Test
	public void feedbackCallsPostTheirJsonAndGetTheReply() throws Exception {
		String[] calls = { "openFeedback", "notifygetFeedback", "sendFeedbackInfo", "sendFeedbackResult", "closeTicketResult" };
		for (int i = 0; i < calls.length; i++) {
			// Every call posts to one list kept by the server: after call i it holds i + 1 entries
			// and entry i carries n = i.
			JSONArray list = new JSONObject(result(call(calls[i], "{\"mid\":42,\"n\":" + i + "}"), calls[i])).getJSONObject("ret").getJSONArray("list");
			assertEquals(i + 1, list.length());
			assertEquals(i, new JSONObject(list.getString(i)).getInt("n"));
		}
		// With the host stopped the post fails and the call ends without a result.
		host.stop();
		assertNull(result(call("openFeedback", "{\"mid\":42}"), "openFeedback"));
	}
}
