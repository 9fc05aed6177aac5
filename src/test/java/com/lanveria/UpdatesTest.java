package com.lanveria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.webkit.WebView;

import com.lanveria.app.EmbedWebView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import io.sigpipe.jbsdiff.Diff;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;
import org.junit.Test;

public class UpdatesTest extends LuaTest {
	/**
	 * The MIME type that each expected installer VIEW line ends with.
	 */
	private static final String APK = "application/vnd.android.package-archive";

	/**
	 * The same path that PatchUpdateDir reports, minus the trailing slash, under external storage
	 * in a folder named after the package with a leading dot.
	 */
	private File updateDir() {
		return new File(Environment.getExternalStorageDirectory(), "." + host.game.getPackageName() + "/update");
	}

	@Test
	public void unzipNewGamesUnpacksTheShippedArchive() throws Exception {
		call("unzipNewGames", null);
		File config = new File(host.game.getFilesDir(), "holdem/config.lua");
		assertTrue(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8).contains("holdem"));
	}

	@Test
	public void unzipPatchUnpacksBesideTheArchiveAndSkipsAMissingOne() throws Exception {
		File zip = new File(host.game.getFilesDir(), "patch/p1.zip");
		zip.getParentFile().mkdirs();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("lua/table.lua"));
		out.write("return 2".getBytes());
		out.close();
		// The zip path is relative to the files folder, and the assertion below expects the
		// entries under patch/ beside the archive, not at the files root.
		host.run("set unzipPatch zipPath patch/p1.zip");
		call("unzipPatch", null);
		assertEquals("return 2", new String(Files.readAllBytes(new File(zip.getParentFile(), "lua/table.lua").toPath())));

		host.run("set unzipPatch zipPath patch/p2.zip");
		// A zip that does not exist reports no lines at all.
		assertTrue(call("unzipPatch", null).isEmpty());
	}

	@Test
	public void updateFolderIsMadeReportedAndDeleted() throws Exception {
		assertEquals(updateDir() + "/", dict(call("PatchUpdateDir", null), "patchUpdate", "patchDir"));
		assertTrue(updateDir().isDirectory());
		new File(updateDir(), "lua/old").mkdirs();
		// Deletion may finish after the call returns, so the loop polls up to 100 times at 20 ms,
		// about two seconds, before the assertion.
		call("deleteUpdate", null);
		for (int i = 0; i < 100 && updateDir().exists(); i++) {
			Thread.sleep(20);
		}
		assertFalse(updateDir().exists());
	}

	@Test
	public void mergeNewApkPatchesTheInstalledApk() throws Exception {
		byte[] installed = Files.readAllBytes(new File(host.game.getApplicationInfo().sourceDir).toPath());
		// The new APK is the installed one shifted right by four zero bytes, which gives a real,
		// non-empty bsdiff patch to merge.
		byte[] next = new byte[installed.length + 4];
		System.arraycopy(installed, 0, next, 4, installed.length);
		ByteArrayOutputStream patch = new ByteArrayOutputStream();
		Diff.diff(installed, next, patch);
		File patchFile = new File(updateDir(), "texas.patch");
		updateDir().mkdirs();
		Files.write(patchFile.toPath(), patch.toByteArray());

		host.run("set patchUpdate patchPath " + patchFile);
		List<String> lines = call("MergeNewApk", null);
		File merged = new File(updateDir(), "new.apk");
		// The merged path is reported twice, as the patchUpdate/newApkPath write and in the JSON
		// result line, and both must name update/new.apk.
		assertEquals(merged.getPath(), dict(lines, "patchUpdate", "newApkPath"));
		assertEquals(merged.getPath(), new JSONObject(result(lines, "MergeNewApk")).getString("newApkPath"));
		assertArrayEquals(next, Files.readAllBytes(merged.toPath()));

		Files.write(patchFile.toPath(), "not a patch".getBytes());
		// Bytes that jbsdiff can't read as a patch leave no MergeNewApk result line, so result
		// gives null.
		assertNull(result(call("MergeNewApk", null), "MergeNewApk"));
	}

	@Test
	public void verifyMd5ComparesTheNewApk() throws Exception {
		File apk = new File(host.game.getFilesDir(), "new.apk");
		Files.write(apk.toPath(), "apk bytes".getBytes());
		host.run("set patchUpdate newApkPath " + apk);
		// The expected MD5 is given in upper case and still answers 1, so the comparison ignores
		// case. A different digest answers 0.
		host.run("set patchUpdate md5 " + DigestUtils.md5Hex("apk bytes").toUpperCase());
		assertEquals("{\"result\":1}", result(call("VerifyMD5", null), "VerifyMD5"));
		host.run("set patchUpdate md5 " + DigestUtils.md5Hex("other bytes"));
		assertEquals("{\"result\":0}", result(call("VerifyMD5", null), "VerifyMD5"));
	}

	@Test
	public void installCallsOpenTheInstallerForTheApk() throws Exception {
		File apk = new File(host.game.getFilesDir(), "new.apk");
		Files.write(apk.toPath(), "apk".getBytes());
		host.run("set patchUpdate newApkPath " + apk);
		assertShows(call("PatchApkInstall", null), "screen started android.intent.action.VIEW file://" + apk + " " + APK);
		assertShows(call("installAPK", "{\"path\":\"" + apk + "\"}"), "screen started android.intent.action.VIEW file://" + apk + " " + APK);
	}

	@Test
	public void updateApkViewsTheUrlAndLeaves() {
		List<String> lines = call("updateAPK", "{\"url\":\"http://texas.example/texas.apk\"}");
		assertShows(lines, "screen started android.intent.action.VIEW http://texas.example/texas.apk");
		assertShows(lines, "screen - activity Game");
	}

	@Test
	public void downloadFileReportsProgressThenItsResult() throws Exception {
		File target = new File(host.game.getFilesDir(), "dl/avatar.png");
		String url = host.server.url() + "/files/avatar.png";
		List<String> events = results(call("downloadFile", "{\"url\":\"" + url + "\",\"path\":\"" + target + "\"}"), "downloadFile");
		assertEquals(100, new JSONObject(events.get(events.size() - 2)).getInt("progress"));
		assertEquals(1, new JSONObject(events.get(events.size() - 1)).getInt("result"));
		assertArrayEquals(Files.readAllBytes(new File("example/files/avatar.png").toPath()), Files.readAllBytes(target.toPath()));

		events = results(call("downloadFile", "{\"url\":\"" + url + "x\",\"path\":\"" + target + "x\"}"), "downloadFile");
		assertEquals(3, new JSONObject(events.get(0)).getInt("result"));

		// a server that gives no length, and for a partly downloaded file either ignores the range
		// (/whole) or gives the rest without saying of what
		byte[] avatar = Files.readAllBytes(new File("example/files/avatar.png").toPath());
		HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		plain.createContext("/", exchange -> {
			String range = exchange.getRequestHeaders().getFirst("Range");
			// A Range header such as "bytes=100-" loses its non-digits and gives 100. On /whole
			// the range is ignored and the whole file is sent from byte 0.
			int from = range == null || exchange.getRequestURI().getPath().equals("/whole") ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			// A length of 0 sends the body chunked with no Content-Length, and a 206 here carries
			// no Content-Range.
			exchange.sendResponseHeaders(from > 0 ? 206 : 200, 0);
			exchange.getResponseBody().write(avatar, from, avatar.length - from);
			exchange.close();
		});
		plain.start();
		try {
			for (String path : new String[] { "/whole", "/rest" }) {
				File part = new File(host.game.getFilesDir(), "dl" + path);
				// The first 100 bytes already sit in the file. Both /whole, with a 200 and the
				// full body, and /rest, with a 206 and bytes 100 onward, must end as the complete
				// avatar, not 100 bytes too long.
				Files.write(part.toPath(), Arrays.copyOf(avatar, 100));
				url = "http://127.0.0.1:" + plain.getAddress().getPort() + path;
				events = results(call("downloadFile", "{\"url\":\"" + url + "\",\"path\":\"" + part + "\"}"), "downloadFile");
				assertEquals(1, new JSONObject(events.get(events.size() - 1)).getInt("result"));
				assertArrayEquals(avatar, Files.readAllBytes(part.toPath()));
			}
		} finally {
			plain.stop(0);
		}
	}

	@Test
	public void pageDownloadGoesToTheDownloadManager() throws Exception {
		call("NewWebView", "{\"x\":0,\"y\":0,\"w\":640,\"h\":360,\"bx\":0,\"by\":0,\"bw\":96,\"bh\":48,\"url\":\"http://act.example/a.html\","
				+ "\"tip\":\"\",\"mid\":42,\"money\":1000}");
		WebView webView = EmbedWebView.instance.getWebView();
		// The page's script bridge is fetched from the Robolectric shadow and called by
		// reflection, because its class is not visible to this test.
		Object js = shadowOf(webView).getJavascriptInterface("df_interface");
		js.getClass().getMethod("sendData", String.class).invoke(js, "{\"cmd\":1002,\"url\":\"http://act.example/poker.apk\"}");
		DownloadManager dm = (DownloadManager) host.game.getSystemService(Context.DOWNLOAD_SERVICE);
		Cursor downloads = dm.query(new DownloadManager.Query());
		// Command 1002 must enqueue exactly one DownloadManager request, for the given URL.
		assertTrue(downloads.moveToFirst());
		assertEquals("http://act.example/poker.apk", downloads.getString(downloads.getColumnIndex(DownloadManager.COLUMN_URI)));
		assertFalse(downloads.moveToNext());
		// a completion this page did not start is not its own
		host.game.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 99L));
		// No assertion follows, so this part only checks that handling a completion for an id the
		// page never enqueued does not throw.
		host.run("wait 0");
	}
}
