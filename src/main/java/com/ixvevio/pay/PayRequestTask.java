/*
 * Posts a payment-order request for one PayInfo on a background thread and reports the result back
 * on the UI thread. requestPayment builds a form POST from the PayInfo fields and the PayParams
 * key and secret, then reads the whole reply as text and parses it as JSON. On success it writes
 * the returned url and order id into the same PayInfo. Each outcome becomes a single progress
 * code, which onProgressUpdate hands to the ProgressListener together with that PayInfo. The
 * listener and the PayInfo writes share a lock on the task itself.
 */
package com.ixvevio.pay;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付请求
 */
public final class PayRequestTask extends AsyncTask<Void, Integer, Void> {
	/**
	 * The endpoint can be replaced through a system property, and the built-in address is used
	 * only when that property is not set.
	 */
	private final String url = System.getProperty("lanveria.pay.url", "https://pay.shafa.com/api/request-pay");
	private final String tag = "PayTask";

	private PayInfo payInfo;
	private PayParams config;
	/**
	 * Package-private and assigned from outside after construction, so it may still be null when
	 * progress arrives; it is read under the task's lock.
	 */
	ProgressListener listener;

	public static interface ProgressListener {
		void onProgress(int progress, PayInfo info);
	}

	/**
	 * Runs on the UI thread after publishProgress, nothing is delivered once the task is
	 * cancelled, and only the first value is used.
	 */
	@Override
	protected final void onProgressUpdate(Integer[] values) {
		if (isCancelled()) {
			return;
		}
		if (values != null && values.length > 0) {
			int progress = values[0].intValue();
			synchronized (this) {
				if (listener != null) {
					listener.onProgress(progress, payInfo);
				}
			}
		}
	}

	@Override
	protected final Void doInBackground(Void[] args) {
		return requestPayment();
	}

	public PayRequestTask(PayInfo info, PayParams params) {
		payInfo = info;
		config = params;
	}

	/**
	 * Failures while sending or reading only print a stack trace and leave the response text
	 * empty, which ends as code 2 below.
	 */
	private Void requestPayment() {
		HttpClient httpclient = PayHttpUtil.createClient();

		final HttpPost httpPost = new HttpPost();
		httpPost.setURI(URI.create(url));
		httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");
		try {
			String entity = null;
			// The body is built only when both the PayInfo and the PayParams are present, and
			// buildRequestBody receives the secret with the field map.
			if (config != null && payInfo != null) {
				Map<String, String> nvps = new HashMap<String, String>();
				nvps.put("name", payInfo.getName());
				nvps.put("price", String.valueOf(payInfo.getPrice()));
				nvps.put("quantity", String.valueOf(payInfo.getQuantity()));
				nvps.put("payment_type", "" + payInfo.getPay_Way());
				nvps.put("notify_url", payInfo.getNotifyUrl());
				nvps.put("custom_data", payInfo.getCustomData().toString());
				nvps.put("key", config.key);
				entity = PayHttpUtil.buildRequestBody(nvps, config.secret);
			}
			StringEntity param = new StringEntity(entity);
			httpPost.setEntity(param);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		HttpResponse httpResponse = null;
		try {
			httpResponse = httpclient.execute(httpPost);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		StringBuilder stringBuilder = new StringBuilder();
		// A missing response or any status other than 200 leaves the builder empty.
		if (httpResponse != null && httpResponse.getStatusLine() != null) {
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream inputStream = null;
				BufferedReader reader = null;
				try {
					inputStream = httpResponse.getEntity().getContent();
					reader = new BufferedReader(new InputStreamReader(
							inputStream));
					String temp;
					while ((temp = reader.readLine()) != null) {
						// Each line gets a newline appended, so a reply received as one line of
						// JSON ends with a single trailing newline.
						stringBuilder.append(temp + "\n");
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Both are closed in finally, so they are released even when reading throws
					// partway through.
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		Log.d("jdoe", "result " + stringBuilder.toString());

		// progress codes: 1 = order created, 3 = rejected by server, 2 = request failed
		if (!TextUtils.isEmpty(stringBuilder.toString())) {
			// Stays false if any JSONException is thrown, for example when success, data, url or
			// order_id is missing, and that case falls through to code 2.
			boolean ok = false;
			try {
				String result = stringBuilder.toString();
				JSONObject contJO = new JSONObject(result);
				final boolean success = contJO.getBoolean("success");

				// A rejected request still needs a "msg" field; without it getString throws and
				// the result becomes 2 instead of 3.
				if (!success) {
					contJO.getString("msg");
					publishProgress(3);
					ok = true;
				} else {
					JSONObject dataJo = contJO.getJSONObject("data");
					String url = dataJo.getString("url");
					String order_id = dataJo.getString("order_id");

					// The lock is the same one onProgressUpdate holds, and setting the fields
					// before publishProgress(1) means the listener sees the url and order id.
					synchronized (this) {
						payInfo.setCallbackURL(url);
						payInfo.setCallbackId(order_id);
					}

					publishProgress(1);
					ok = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (!ok) {
				publishProgress(2);
			}
		} else {
			publishProgress(2);
		}

		return null;
	}

}
