/*
 * Static helpers for a user's head image. uploadVisitorIcon does a multipart POST of a local file
 * plus form fields, and uploadPhoto wraps it in a ThreadTask. Other helpers build a square crop
 * intent, resize a bitmap and make a timestamped file name. uploadPhoto runs the upload on a
 * worker, then on the Lua thread calls luaCallEvent under the caller's event name. The payload is
 * the image name with the raw reply, or null on failure or back press. Result codes are 0 for
 * success and -1 for timeouts and unexpected exceptions. Missing files, bad URLs, I/O errors and
 * non-200 replies give -2.
 */
package com.lanveria.app.image;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;

import com.lanveria.app.common.OnThreadTask;
import com.lanveria.app.common.ThreadTask;
import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.app.php.PHPResult;
import com.lanveria.enginetexas.Game;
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
import java.net.SocketTimeoutException;
import java.net.URL;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class UploadHeadImage {
	
	public static final String METHOD_VISITOR_UPLOADICON = "IconAndroid.upload";
	private static final String TAG = "UserManager";
	public static final int SEX_MAIL = 0;
	public static final int SEX_FEMAIL = 1;
	public static final int SEX_SECRET = 2;
	static final int CAMERA_WITH_DATA = 0;
	static final int PHOTO_PICKED_WITH_DATA = 1;
	/**
	 * Edge length in pixels, used both as the crop output size and as the resize target.
	 */
	private static final int IMG_SIZE = 300;

	/**
	 * Each entry of param becomes a text field before the file part, which is named icon with
	 * filename avator.jpg. Keys and values go through toString. A null param, key or value throws
	 * a NullPointerException, which the catch-all below turns into code -1.
	 */
	public static boolean uploadVisitorIcon(String fileName, Map param,
			PHPResult result, String uploadUrl) {

		HttpURLConnection httpUrlConn = null;
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		String boundary = "*****";
		int bufferSize, bytesAvailable;
		int maxBufferSize = 1 * 1024 * 1024;
		byte[] buffer;
		FileInputStream fileInputStream;
		try {
			fileInputStream = new FileInputStream(new File(fileName));
			try {
				httpUrlConn = (HttpURLConnection) new URL(uploadUrl)
						.openConnection();
				httpUrlConn.setConnectTimeout(10000);
				// Unlike the feedback upload, reads also time out after 10 seconds, which surfaces
				// as SocketTimeoutException and code -1.
				httpUrlConn.setReadTimeout(10000);
				httpUrlConn.setDoInput(true);
				httpUrlConn.setDoOutput(true);
				httpUrlConn.setUseCaches(false);
				httpUrlConn.setRequestMethod("POST");
				httpUrlConn.setRequestProperty("Connection", "Keep-Alive");
				httpUrlConn.setRequestProperty(
						"Content-Type",
						"multipart/form-data;boundary="
								+ boundary);
				DataOutputStream os = new DataOutputStream(
						httpUrlConn.getOutputStream());

				// Field order follows the map's iteration order; a TreeMap sends fields sorted by
				// key.
				Set set = param.entrySet();
				Iterator it = set.iterator();
				while (it.hasNext()) {
					Map.Entry map = (Map.Entry) it.next();
					Object key = map.getKey();
					Object value = map.getValue();
					os.writeBytes(addParam(key.toString(), value.toString(),
							twoHyphens, boundary, lineEnd));
				}
				// Each field part carries its own opening delimiter, so only the file part needs
				// this separate one.
				os.writeBytes(twoHyphens + boundary + lineEnd);
				os.writeBytes("Content-Disposition: form-data; name=\"icon"
						+ "\";" + "filename=\"avator.jpg\"" + lineEnd);
				os.writeBytes("Content-Type: " + "application/octet-stream"
						+ lineEnd);
				os.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);
				os.writeBytes(lineEnd);

				// available() is logged as the file size and sizes the first chunk, capped at 1
				// MiB.
				bytesAvailable = fileInputStream.available();

				Log.i("", "文件大小：" + bytesAvailable);
				bufferSize = Math.min(bytesAvailable, maxBufferSize);
				buffer = new byte[bufferSize];
				int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

				while (bytesRead > 0) {
					os.write(buffer, 0, bufferSize);
					bytesAvailable = fileInputStream.available();
					bufferSize = Math.min(bytesAvailable, maxBufferSize);
					bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				}

				os.writeBytes(lineEnd);
				os.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
				fileInputStream.close();
				os.flush();
				os.close();
				Log.i(TAG, "往服务器写数据完成");
			} catch (MalformedURLException e) {
				result.code = -2;
				Log.e("DEBUG",
						"[MalformedURLException while sending a picture]");
				return false;
			} catch (SocketTimeoutException e) {
				result.code = -1;
				Log.e("DEBUG", "[SocketTimeoutException while sending a picture]");
				httpUrlConn.disconnect();
				return false;
			} catch (IOException e) {
				result.code = -2;
				Log.e("DEBUG", "[IOException while sending a picture]");
				if (httpUrlConn != null) {
					httpUrlConn.disconnect();
				}
				return false;
			} catch (Exception e) {
				result.code = -1;
				Log.e("DEBUG", "[Exception while sending a picture]");
				httpUrlConn.disconnect();
				return false;
			} finally {
				// The file is closed on every path, but the output stream is closed only on the
				// success path above.
				try {
					fileInputStream.close();
				} catch (IOException e) {
				}
			}
		} catch (FileNotFoundException e) {
			Log.e("DEBUG", "[FileNotFoundException]");
			result.code = -2;
			return false;
		} catch (Exception e) {
			result.code = -1;
			Log.e("DEBUG", "[Exception while sending a picture]");
			return false;
		}

		try {
			int code = httpUrlConn.getResponseCode();
			final StringBuilder sbResult = new StringBuilder();
			Log.i(TAG, "上传头像，服务器返回：" + code);
			if (code == HttpURLConnection.HTTP_OK) {
				final InputStream stream = httpUrlConn.getInputStream();
				final BufferedReader reader = new BufferedReader(
						new InputStreamReader(stream));
				String sCurrentLine = "";
				while ((sCurrentLine = reader.readLine()) != null) {
					sbResult.append(sCurrentLine);
				}
				reader.close();
				Log.i(TAG, "读数据完成");
				Log.i(TAG, "结果：" + sbResult.toString());

				result.code = 0;
				result.json = sbResult.toString();
				return true;
			}
			result.code = -2;
		} catch (SocketTimeoutException e) {
			result.code = -1;
		} catch (IOException e) {
			result.code = -2;
		} finally {
			httpUrlConn.disconnect();
		}
		return false;
	}

	/**
	 * Same text-part layout as in the feedback uploader: delimiter, Content-Disposition with the
	 * name, an empty line, then the value and CRLF.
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
	 * Second resolution means names collide for calls within the same second.
	 */
	public static String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}

	/**
	 * The file at filePath is what gets uploaded, to uri. On success the event payload pairs
	 * imageName with the server reply under Info.
	 */
	public static void uploadPhoto(final Game activity, final Bitmap bitmap,
			final String filePath, final Map paramMap,
			final String strDicName, final String imageName,final String uri) {

		ThreadTask.start(activity, "上传图片", false, new OnThreadTask() {

			PHPResult result = new PHPResult();

			@Override
			public void onThreadRun() {
				uploadVisitorIcon(filePath, paramMap, result, uri);
			}

			@Override
			public void onAfterUIRun() {
				activity.runOnLuaThread(new Runnable() {

					@Override
					public void run() {

						if (result.code == 0) {
							TreeMap<String, Object> map = new TreeMap<String, Object>();
							map.put("Name", imageName);
							// The reply is put into the map as raw text, without being parsed
							// here.
							map.put("Info", result.json);
							JsonUtil jsonUtil = new JsonUtil(map);
							String jsonText = jsonUtil.toString();
							HandlerManager.getHandlerManager().luaCallEvent(
									strDicName, jsonText);
						} else {
							HandlerManager.getHandlerManager().luaCallEvent(
									strDicName, null);
						}
					}
				});
			}

			@Override
			public void onUIBackPressed() {
				// Cancelling reports null, the same payload as a failed upload.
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

	/**
	 * Takes a height-by-height square from the top-left corner, so the bitmap must be at least as
	 * wide as it is tall. For example, height 600 gives scale 0.5, turning a 600x600 region into a
	 * 300x300 bitmap.
	 */
	private static Bitmap comPressBitmap(Bitmap bitmapOrg) {
		int height = bitmapOrg.getHeight();

		// one scale factor from the height, applied to both axes
		float scale = ((float) IMG_SIZE) / height;

		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);

		Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, height,
				height, matrix, true);
		return resizedBitmap;
	}

	/**
	 * Builds an intent for the crop action asking for a 1:1 crop at IMG_SIZE by IMG_SIZE, with
	 * return-data set so the cropped bitmap is requested in the result.
	 */
	public static Intent getCropImageIntent(Uri photoUri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(photoUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", IMG_SIZE);
		intent.putExtra("outputY", IMG_SIZE);
		intent.putExtra("return-data", true);
		return intent;
	}
}
