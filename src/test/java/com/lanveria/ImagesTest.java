/*
 * Tests the calls that download images to a given path, pick images through the chooser and upload
 * them, and send crash files. Image picks are faked with the host's pick command, and each upload
 * is checked by reading back the file the host's server stored and comparing bytes with what was
 * sent.
 */
package com.lanveria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class ImagesTest extends LuaTest {

	/**
	 * Parses the server reply carried in Info, requires isSave 1, and returns the bytes the server
	 * stored under the returned name.
	 */
	private byte[] uploaded(String info) throws Exception {
		JSONObject ret = new JSONObject(info).getJSONObject("ret");
		assertEquals(1, ret.getInt("isSave"));
		return Files.readAllBytes(new File(host.server.getFolder(), ret.getString("name")).toPath());
	}

	private static byte[] bytes(File file) throws Exception {
		return Files.readAllBytes(file.toPath());
	}

	@Test
	public void downloadedImagesLandAtPathAndName() throws Exception {
		File dir = new File(host.game.getFilesDir(), "heads/");
		dir.mkdirs();
		String param = "{\"Name\":\"a.png\",\"Url\":\"" + host.server.url() + "/files/avatar.png\",\"Path\":\"" + dir + "/\"}";
		// The reply echoes Name and Url; JSONObject writes each / as \/, so the expected URL is
		// escaped the same way.
		assertEquals("{\"Name\":\"a.png\",\"Url\":\"" + host.server.url().replace("/", "\\/") + "\\/files\\/avatar.png\"}",
				result(call("DownloadImage", param), "DownloadImage"));
		assertNotNull(BitmapFactory.decodeFile(new File(dir, "a.png").getPath()));

		// A file the server lacks, or a URL with no host, ends without a result.
		assertNull(result(call("DownloadHeadImage", param.replace("avatar.png", "missing.png")), "DownloadHeadImage"));
		assertNull(result(call("DownloadHeadImage", "{\"Name\":\"b.png\",\"Url\":\"http:\",\"Path\":\"" + dir + "/\"}"), "DownloadHeadImage"));
	}

	@Test
	public void uploadImagePicksSavesThenUploads() throws Exception {
		// mid and token go into the UploadImage dictionary before the call, where the upload reads
		// them.
		host.run("set UploadImage mid 42");
		host.run("set UploadImage token t0k");
		assertShows(call("UploadImage", null), "screen started android.intent.action.GET_CONTENT image/*");
		// One pick yields two results in order: first the picked file's name with the upload URL,
		// then the same name with the server reply in Info.
		List<String> events = results(host.run("pick example/files/avatar.png"), "UploadImage");
		JSONObject picked = new JSONObject(events.get(0));
		assertEquals(host.server.url() + "/api/api.php", picked.getString("Url"));
		JSONObject upload = new JSONObject(events.get(1));
		assertEquals(picked.getString("Name"), upload.getString("Name"));
		assertArrayEquals(bytes(new File(host.game.getImagePath(), picked.getString("Name"))), uploaded(upload.getString("Info")));

		// a later pick that answers with no image is no success
		call("UploadImage", null);
		// receiveResult matches the intent that was started, so the chooser is rebuilt with the
		// same type and title; the empty result Intent carries no image.
		Intent request = Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), "请选择头像");
		shadowOf(host.game).receiveResult(request, Activity.RESULT_OK, new Intent());
		assertNull(result(host.run("wait 0"), "UploadImage"));
	}

	@Test
	public void uploadHeadImageAnswersUnderTheCallbackName() throws Exception {
		String param = "{\"Path\":\"example/files/\",\"Name\":\"avatar.png\",\"Url\":\"" + host.server.url()
				+ "/api/api.php\",\"Api\":\"{}\",\"upLoadFileCallBack\":\"onHeadUploaded\"}";
		JSONObject reply = new JSONObject(result(call("UploadHeadImage", param), "onHeadUploaded"));
		assertEquals("avatar.png", reply.getString("Name"));
		assertArrayEquals(bytes(new File("example/files/avatar.png")), uploaded(reply.getString("Info")));

		// the next upload's parameter is read under the callback's name
		host.run("set onHeadUploaded onHeadUploaded_parm " + param.replace("avatar.png", "none.png"));
		// With a null parameter the call reads onHeadUploaded_parm set just before; a missing file
		// gives no result.
		assertNull(result(call("UploadHeadImage", null), "onHeadUploaded"));
		// a server that does not answer 200
		host.run("set onHeadUploaded onHeadUploaded_parm " + param.replace("api.php", "none.php"));
		// none.php is not answered with 200, which also gives no result.
		assertNull(result(call("UploadHeadImage", null), "onHeadUploaded"));
	}

	@Test
	public void tvUploadHeadPostsTheStoredImage() throws Exception {
		File head = new File(host.game.getFilesDir(), "update/images/head.png");
		head.getParentFile().mkdirs();
		Files.copy(new File("example/files/avatar.png").toPath(), head.toPath());
		// filePath is a bare name resolved under files/update/images, where the head was copied.
		String reply = result(call("TVUploadHead", "{\"param\":\"{\\\"mid\\\":42}\",\"filePath\":\"head.png\"}"), "TVUploadHeadResult");
		assertArrayEquals(bytes(head), uploaded(reply));
	}

	@Test
	public void chosenImageIsSavedThenUploadedAsFeedback() throws Exception {
		call("chooseImage", null);
		JSONObject chosen = new JSONObject(result(host.run("pick example/files/avatar.png"), "chooseImage"));
		// imagePath and uploadFileName together locate the copy the game saved from the pick.
		File saved = new File(chosen.getString("imagePath"), chosen.getString("uploadFileName"));
		assertNotNull(BitmapFactory.decodeFile(saved.getPath()));

		chosen.put("api", "{\"mid\":42}");
		assertEquals("{\"isSave\":1}", result(call("uploadFeedbackImage", chosen.toString()), "uploadFeedbackImage"));
		// The server stores its first upload as upload1.
		assertArrayEquals(bytes(saved), bytes(new File(host.server.getFolder(), "upload1")));
		// The system property overrides the feedback endpoint, here with one that fails.
		System.setProperty("lanveria.feedback.url", host.server.url() + "/api/none.php");
		assertNull(result(call("uploadFeedbackImage", chosen.toString()), "uploadFeedbackImage"));

		call("chooseImage", null);
		// A pick with no file gives no result.
		assertNull(result(host.run("pick"), "chooseImage"));
	}

	@Test
	public void crashFilesAreSentThenDeleted() throws Exception {
		// Crash files are looked for under external storage, in the crash subfolder of a hidden
		// folder named after the package.
		File crash = new File(Environment.getExternalStorageDirectory(), "." + host.game.getPackageName() + "/crash/crash_2026-12-01.txt");
		crash.getParentFile().mkdirs();
		Files.write(crash.toPath(), "Crash occur at 2026-12-01 20:00:00\r\nboom".getBytes());
		byte[] content = bytes(crash);
		// count is the number of files sent; each one is deleted once sent.
		assertEquals("{\"count\":1}", result(call("uploadDumpFile", "{\"mid\":42}"), "uploadDumpFile"));
		assertFalse(crash.exists());
		assertArrayEquals(content, bytes(new File(host.server.getFolder(), "upload1")));
	}
}
