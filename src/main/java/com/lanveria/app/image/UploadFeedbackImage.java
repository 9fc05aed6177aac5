/*
 * Uploads one feedback image from local storage to a server as a multipart POST and reports the
 * outcome to script code. The constructor reads the image directory, the upload file name and an
 * api value from a JSON string under the bundle's "data" key. If external storage is not
 * writeable, it only shows a toast and the fields stay empty. doUploadPhotoAction joins directory
 * and name into a path and runs uploadFeedbackImage on a ThreadTask worker. When that finishes, or
 * on back press, it posts a luaCallEvent under strDicName on the Lua thread: an isSave flag on
 * success, null otherwise.
 */
package com.lanveria.app.image;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanveria.app.common.OnThreadTask;
import com.lanveria.app.common.SDTools;
import com.lanveria.app.common.ThreadTask;
import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.app.php.PHPResult;
import com.lanveria.enginetexas.Game;
import com.lanveria.enginetexas.tv.R;
import com.lanveria.util.JsonUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadFeedbackImage {

	public static final String METHOD_VISITOR_UPLOADICON = "IconAndroid.upload";
	private static final String TAG = "UploadFeedbackImage";

	private String uploadFileName = "";
	private String api = "";
	Game activity = null;
	Bundle bundle = null;
	private String imagePath = "";
	/**
	 * Event name under which doUploadPhotoAction reports success, failure and cancellation through
	 * luaCallEvent.
	 */
	String strDicName = "uploadFeedbackImage";
	final HashMap<String, String> paramMap = new HashMap<String, String>();

	public UploadFeedbackImage(Game activity, Bundle bundle) {
		this.activity = activity;
		this.bundle = bundle;
	
		if (!SDTools.isExternalStorageWriteable()) {
			Toast.makeText(this.activity,
					R.string.lanveria_headImg_noSDCard, Toast.LENGTH_SHORT)
					.show();
		} else {
			// The bundle value comes back as Object, hence the cast; a null or empty string skips
			// parsing and leaves all three fields empty.
			String jsonstr = (String) bundle.get("data");
			if (!TextUtils.isEmpty(jsonstr)) {
				try {
					Log.d("feedback.dev", jsonstr);
					JSONObject jsonResult = new JSONObject(jsonstr);
					// All three keys are read in order, so a missing key leaves the later fields
					// empty.
					imagePath = jsonResult.getString("imagePath");
					uploadFileName = jsonResult.getString("uploadFileName");
					api = jsonResult.getString("api");
				} catch (JSONException e) {
					// A parse failure is only printed; the object is still built, keeping
					// whichever fields were set before the failing key.
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Sends the file to thePicServer with an api text part and a pfile part, then fills result. On
	 * HTTP 200 it sets code 0 and json to the reply, and returns true only then. A missing file,
	 * bad URL, I/O error or any other status sets code -2. It blocks on network I/O, so it is
	 * called from the worker thread.
	 */
	public boolean uploadFeedbackImage(String filename,
			String thePicServer, HashMap<String, String> paramMap,
			PHPResult result) {
		HttpURLConnection httpUrlConn = null;

		String lineEnd  = "\r\n";
		String twoHyphens = "--";
		// The Content-Type header and every delimiter share this boundary: each part opens with
		// "--" plus it, and the body closes with "--" plus it plus "--".
		String boundary = "*****";
		int bufferSize, bytesAvailable;
		// Chunks are capped at 1 MiB (1,048,576 bytes); a 3,000,000-byte file goes out as
		// 1,048,576 + 1,048,576 + 902,848.
		int maxBufferSize = 1 * 1024 * 1024;
		byte[] buffer;
		FileInputStream fileInputStream;
		DataOutputStream os = null;
		try {
			fileInputStream = new FileInputStream(new File(filename));
			try {
				httpUrlConn = (HttpURLConnection) new URL(thePicServer)
						.openConnection();
				// Only the connect timeout is set, at 10 seconds; reading the reply uses the
				// connection's default.
				httpUrlConn.setConnectTimeout(10000);
				httpUrlConn.setDoInput(true);
				httpUrlConn.setDoOutput(true);
				httpUrlConn.setUseCaches(false);
				httpUrlConn.setRequestMethod("POST");
				httpUrlConn.setRequestProperty("Connection", "Keep-Alive");
				
				httpUrlConn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary); 
						
				// Opening the output stream commits the request, so every request property must be
				// set before this call.
				os = new DataOutputStream(httpUrlConn.getOutputStream());

				// The first write opens with its own boundary line, so one more delimiter opens the
				// file part.
				os.writeBytes(addParam("api", api, twoHyphens, boundary, lineEnd));
				os.writeBytes(twoHyphens + boundary + lineEnd);

				os.writeBytes("Content-Disposition: form-data; name=\"pfile\";filename=\"" + uploadFileName + "\"" + lineEnd);
				os.writeBytes("Content-Type: " + "application/octet-stream" + lineEnd);
				os.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);
				os.writeBytes(lineEnd);				

				// available() gives the bytes left in the file; at end of file it is 0, so the
				// next read asks for 0 bytes, returns 0 and ends the loop.
				bytesAvailable = fileInputStream.available();
				bufferSize = Math.min(bytesAvailable, maxBufferSize);
				buffer = new byte[bufferSize];
				int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				while (bytesRead > 0) {
					os.write(buffer, 0, bufferSize);
					bytesAvailable = fileInputStream.available();
					bufferSize = Math.min(bytesAvailable, maxBufferSize);
					bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				}

				// CRLF ends the binary content before the closing delimiter line.
				os.writeBytes(lineEnd);
				os.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
				fileInputStream.close();
				os.flush();
				os.close();
			} catch (MalformedURLException e) {
				result.code = -2;
				Log.e("DEBUG",
						"[MalformedURLException while sending a picture]");
				return false;
			} catch (IOException e) {
				result.code = -2;
				Log.e("DEBUG", "[IOException while sending a picture]");
				return false;
			} finally {
				// Also runs after success, closing the file and stream a second time; errors from
				// close are ignored.
				try {
					fileInputStream.close();
					if (os != null) {
						os.close();
					}
				} catch (IOException e) {
				}
			}
		} catch (FileNotFoundException e) {
			Log.e("DEBUG", "[FileNotFoundException]");
			result.code = -2;
			return false;
		}

		try {
			// Reached only once the whole body was written; getResponseCode waits for the server's
			// reply.
			int code = httpUrlConn.getResponseCode();
			final StringBuilder sbResult = new StringBuilder();
			if (code == HttpURLConnection.HTTP_OK) {
				final InputStream stream = httpUrlConn.getInputStream();
				final BufferedReader reader = new BufferedReader(
						new InputStreamReader(stream));
				String sCurrentLine = "";
				// readLine drops line breaks, so a multi-line reply is joined into one string.
				while ((sCurrentLine = reader.readLine()) != null) {
					sbResult.append(sCurrentLine);
				}
				reader.close();

				result.code = 0;
				result.json = sbResult.toString();
				return true;
			}
			result.code = -2;
		} catch (IOException e) {
			result.code = -2;
		} finally {
			// Runs on every path out of this block, including the successful return.
			httpUrlConn.disconnect();
		}
		return false;
	}

	/**
	 * Builds one text part. For name "api" and value "x" it yields "--*****", CRLF, the
	 * Content-Disposition line naming api, an empty line, then "x" and CRLF.
	 */
	private final static String addParam(String name, String value,
			String twoHyphens, String boundary, String lineEnd) {
		StringBuffer sb = new StringBuffer();
		sb.append(twoHyphens).append(boundary).append(lineEnd);
		sb.append("Content-Disposition: form-data; name=\"").append(name)
				.append("\"").append(lineEnd).append(lineEnd);
		sb.append(value).append(lineEnd);
		return sb.toString();
	}

	/**
	 * Formats the current local time to seconds, so two calls within the same second return the
	 * same name.
	 */
	public static String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}

	public void doUploadPhotoAction() {

		// Built when the action starts, from the fields the constructor filled.
		final String filePath = imagePath + "/" + uploadFileName;

		ThreadTask.start(activity, "上传图片", false, new OnThreadTask() {

			// Filled on the worker thread by onThreadRun and read afterwards by onAfterUIRun.
			PHPResult result = new PHPResult();

			@Override
			public void onThreadRun() {
				// The server address comes from the system property lanveria.feedback.url, with a
				// built-in default when that property is unset.
				uploadFeedbackImage(filePath,
						System.getProperty("lanveria.feedback.url", "http://feedback.example/api/api.php"), paramMap,
						result);
			}

			@Override
			public void onAfterUIRun() {
				activity.runOnLuaThread(new Runnable() {

					@Override
					public void run() {

						if (result.code == 0) {
							// Stays 0 if the reply isn't JSON or lacks ret.isSave, so a malformed
							// success still reports isSave 0.
							int isSave = 0;
							JSONObject jsonRoot;
							try {
								jsonRoot = new JSONObject(result.json);
								isSave = jsonRoot.getJSONObject("ret")
										.getInt("isSave");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							TreeMap<String, Object> map = new TreeMap<String, Object>();
							map.put("isSave", isSave);
							JsonUtil jsonUtil = new JsonUtil(map);
							String jsonText = jsonUtil.toString();
							HandlerManager.getHandlerManager().luaCallEvent(
									strDicName, jsonText);
						} else {
							// Any failed upload reports a null payload under the same event name.
							HandlerManager.getHandlerManager().luaCallEvent(
									strDicName, null);
						}
					}
				});
			}

			@Override
			public void onUIBackPressed() {
				// Backing out also reports null, so script code cannot tell cancellation from
				// failure.
				activity.runOnLuaThread(new Runnable() {

					@Override
					public void run() {
						HandlerManager.getHandlerManager().luaCallEvent(
								strDicName, null);
					}
				});
			}
		});
	}	
}
