/*
 * Stand-in for the game's servers (upload, feedback, pay and file downloads), which can't be had
 * here. It serves on loopback only, from one folder:
 *   /api/api.php       multipart: stores the file part, answers {"ret":{"isSave":1,"name","size"}}
 *                      (a part without headers before it gets 400);
 *                      form with field api (feedback): keeps it, answers {"ret":{"list":[...]}};
 *   /api/request-pay   checks the form's sign with the merchant secret; a good one gets an order
 *                      that stays unpaid, a bad one {"success":false,"msg":"sign"};
 *   GET /files/NAME    a file from the folder, with byte ranges.
 */
package com.lanveria.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
	private final HttpServer server;
	private final File folder;
	private final String paySecret;
	private final List<String> feedback = new ArrayList<String>();
	private int stored;
	private int orders;

	public StandInServer(File folder, String paySecret) throws IOException {
		this.folder = folder;
		this.paySecret = paySecret;
		folder.mkdirs();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/api/api.php", this::api);
		server.createContext("/api/request-pay", this::pay);
		server.createContext("/files/", this::file);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public File getFolder() {
		return folder;
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void api(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		try {
			JSONObject ret = new JSONObject();
			if (type.startsWith("multipart/form-data")) {
				String boundary = type.substring(type.indexOf("boundary=") + "boundary=".length());
				byte[] file = filePart(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1));
				if (file == null) {
					answer(exchange, 400, "{}");
					return;
				}
				String name = "upload" + (++stored);
				Files.write(new File(folder, name).toPath(), file);
				ret.put("isSave", 1).put("name", name).put("size", file.length);
			} else {
				feedback.add(form(body).get("api"));
				ret.put("list", new JSONArray(feedback));
			}
			answer(exchange, 200, new JSONObject().put("ret", ret).toString());
		} catch (JSONException e) {
			answer(exchange, 500, "{}");
		}
	}

	/**
	 * The content of the first part that carries a file name; null when there is none, or when a
	 * part before it has no headers.
	 */
	private static byte[] filePart(byte[] body, byte[] delimiter) {
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int from = start + delimiter.length;
			int next = indexOf(body, delimiter, from);
			int end = next < 0 ? body.length : next;
			String part = new String(body, from, end - from, StandardCharsets.ISO_8859_1);
			int headersEnd = part.indexOf("\r\n\r\n");
			if (headersEnd < 0) {
				return null;
			}
			if (part.substring(0, headersEnd).contains("filename=")) {
				return Arrays.copyOfRange(body, from + headersEnd + 4, Math.max(from + headersEnd + 4, end - 2));
			}
			start = next;
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private synchronized void pay(HttpExchange exchange) throws IOException {
		Map<String, String> fields = form(exchange.getRequestBody().readAllBytes());
		String sign = fields.remove("sign");
		StringBuilder signText = new StringBuilder();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			signText.append(field.getKey()).append('=').append(field.getValue()).append('&');
		}
		signText.append(paySecret);
		try {
			JSONObject reply = new JSONObject();
			if (DigestUtils.md5Hex(signText.toString()).equals(sign)) {
				String orderId = "order" + (++orders);
				reply.put("success", true).put("data", new JSONObject().put("url", url() + "/pay/" + orderId).put("order_id", orderId));
			} else {
				reply.put("success", false).put("msg", "sign");
			}
			answer(exchange, 200, reply.toString());
		} catch (JSONException e) {
			answer(exchange, 500, "{}");
		}
	}

	private static Map<String, String> form(byte[] body) {
		Map<String, String> fields = new TreeMap<String, String>();
		for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	private void file(HttpExchange exchange) throws IOException {
		File file = new File(folder, exchange.getRequestURI().getPath().substring("/files/".length()));
		if (!file.isFile()) {
			answer(exchange, 404, "{}");
			return;
		}
		byte[] data = Files.readAllBytes(file.toPath());
		String range = exchange.getRequestHeaders().getFirst("Range");
		int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
		if (from >= data.length && range != null) {
			exchange.sendResponseHeaders(416, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		if (range != null) {
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
		}
		exchange.sendResponseHeaders(range == null ? 200 : 206, data.length - from);
		OutputStream out = exchange.getResponseBody();
		out.write(data, from, data.length - from);
		out.close();
	}

	private static void answer(HttpExchange exchange, int code, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
