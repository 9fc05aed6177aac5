/*
 * Uploads a head image file from the app's files directory as a multipart/form-data POST and
 * passes the server reply to Lua as the event "TVUploadHeadResult". upload parses a JSON argument
 * into the api value and a file name. uploadHead then runs handlePicture on a ThreadTask, and
 * onAfterUIRun forwards the result. The result is null when the file cannot be opened, the request
 * fails, or the response is not HTTP 200. handlePicture is static and takes a type flag that
 * selects the form field used for the file.
 */
package com.lanveria.app.image;

import android.util.Log;

import com.lanveria.app.common.OnThreadTask;
import com.lanveria.app.common.ThreadTask;
import com.lanveria.app.core.HandlerManager;
import com.lanveria.enginetexas.Game;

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
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TVUploadHeadImage {
	private static final String BOUNDARY = "";//边界标识
	private static final String MULTIPART_FROM_DATA = "multipart/form-data";
	private static final String CONTENT_TYPE = "application/octet-stream"; //内容类型
	
	private Game activity;
	
	/**
	 * 上传头像逻辑处理。
	 * @param data 上传头像数据和其他接口参数
	 */
	public void upload(String data) {
		try {
			JSONObject jsonObj = new JSONObject(data);
			// Both "param" and "filePath" are required; a missing key throws JSONException, which
			// is only printed, and no upload starts.
			String param = jsonObj.getString("param");
			Log.v("TVUpload", "TVUploadHead.param:" + param);
			
			// The JSON file name is appended to <filesDir>/update/images/, so "a.jpg" becomes
			// .../update/images/a.jpg.
			String filePath = Game.mActivity.getApplication().getFilesDir() .toString();
			filePath += "/update/images/";
			filePath += jsonObj.getString("filePath");
			Log.v("TVUpload", "TVUploadHead.filePath:" + filePath);
			
			uploadHead(activity, param, filePath);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 启动上传头像线程
	 * @param param 上传头像的数据
	 * @param filePath 图像文件路径
	 */
	public void uploadHead(Game activity, final String param, final String filePath) {
		 ThreadTask.start(activity, "上传图片", true, new OnThreadTask() {
			// Written in onThreadRun on the worker thread and read later in onAfterUIRun, carrying
			// the server reply across threads.
			private String result = null;
			@Override
			public void onThreadRun() {
				Log.v("TVUpload", "start upload");
				HashMap<String, String> params = new HashMap<String, String>();  
				params.put("api", param);
				// The endpoint comes from the system property lanveria.upload.url, with a built-in
				// default when the property is unset.
				final String URI = System.getProperty("lanveria.upload.url", "http://upload.example/api/api.php"); //上传url
				result = handlePicture(URI, filePath, params, 1);
				Log.v("TVUpload", "TVUploadHead.result:" + result);
			}
			
			@Override
			public void onAfterUIRun() {
				Log.v("TVUpload", "TVUploadHead.onAfterUIRun");
				
				Game.mActivity.runOnLuaThread(new Runnable() {
					
					@Override
					public void run() {
						HandlerManager.getHandlerManager().luaCallEvent("TVUploadHeadResult", result);
					}
				});
				
			}
			
			@Override
			public void onUIBackPressed() {
				
			}
		});
	}

	/**
	 * 上传头像处理
	 * @param urlString 链接
	 * @param filePath 图片路径
	 * @param params 参数
	 * @param type 1为头像修改操作，否则为反馈
	 * @return 服务器响应
	 */
	public static String handlePicture(String urlString, String filePath, Map<String, String> params, int type) {
		HttpURLConnection connection = null;
		DataOutputStream outputStream = null;

		// boundary separates the body parts; the Content-Type header, each part delimiter and the
		// closing delimiter all use the same value.
		final String lineEnd = "\r\n";  
        final String twoHyphens = "--";  
        final String boundary = "*****";
		int bufferSize;
		byte[] buffer;  
		int maxBufferSize = 1024 * 1024;  
		  
		File file = new File(filePath);
		FileInputStream fileInputStream = null;  
		try {
			fileInputStream = new FileInputStream(file);  
		} catch (FileNotFoundException e1) {
			// An unreadable file returns null before any connection is opened.
			return null;
		}

		try {
			URL url = new URL(urlString);
			connection = (HttpURLConnection) url.openConnection();

			// Allow Inputs & Outputs
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false); // Don't use a cached Copy
			connection.setRequestMethod("POST");

			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Content-Type", MULTIPART_FROM_DATA + ";boundary=" + boundary);
			
			outputStream = new DataOutputStream(connection.getOutputStream());
			
			// Body order: the api text part, the file part's delimiter and headers, a blank line,
			// the raw bytes, CRLF, then "--" + boundary + "--".
			outputStream.writeBytes(addParam("api", params.get("api"), twoHyphens, boundary, lineEnd));
			outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			
			// type 1 sends the file as field icon named icon.jpg; any other value sends field
			// pfile named feedBackImg.jpg.
			if(type == 1)
			{
				outputStream.writeBytes("Content-Disposition: form-data; " + "name=\"icon\";filename=\"icon.jpg\""
						+ lineEnd);
				
			} else {
				outputStream.writeBytes("Content-Disposition: form-data; " + "name=\"pfile\";filename=\"feedBackImg.jpg\""
						+ lineEnd);
			}
			outputStream.writeBytes("Content-Type: " + CONTENT_TYPE + lineEnd);
            outputStream.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);  
            outputStream.writeBytes(lineEnd);
            
            // 写入数据
            // create a buffer of maximum size  
            bufferSize = fileInputStream.available();  
            // Each chunk size is what available() reports, capped at 1 MiB (1024 * 1024).
            bufferSize = Math.min(bufferSize, maxBufferSize);  
            buffer = new byte[bufferSize];  
            
            // read file and write it into form...  
            int byteRead = fileInputStream.read(buffer, 0, bufferSize);  
            
            // 循环读取图片
            while (byteRead > 0) {  
                outputStream.write(buffer, 0, bufferSize);  
                bufferSize = fileInputStream.available();  
                bufferSize = Math.min(bufferSize, maxBufferSize);  
                byteRead = fileInputStream.read(buffer, 0, bufferSize);  
            }
            
            outputStream.writeBytes(lineEnd); 
            outputStream.writeBytes(twoHyphens + boundary + twoHyphens
                    + lineEnd); 
            
            fileInputStream.close(); 
    		outputStream.flush();
    		outputStream.close();
            // Cleared so the finally block does not close the stream a second time.
            outputStream = null;
		} catch (MalformedURLException ex) {
			Log.v("TVUpload", "[MalformedURLException while sending a picture]");
		} catch (IOException ioe) {
			Log.v("TVUpload", "[IOException while sending a picture]");
		} finally {
			// Runs on every exit from the try above, including the caught exceptions, so the file
			// stream is always closed.
			try {
				fileInputStream.close();
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
			}
		}

		try {
			// The response is read only after the body has been sent. An IOException or a code
			// other than 200 falls through to return null, and the connection is disconnected
			// either way.
			int code = connection.getResponseCode();
			StringBuilder sb = new StringBuilder();
			if(code == HttpURLConnection.HTTP_OK) {
				connection.getContent().toString();
				InputStream urlStream = connection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(urlStream));
				String sCurrentLine = "";
				// Lines are joined without separators, so a multi-line reply becomes one string.
				while ((sCurrentLine = reader.readLine()) != null) {
					sb.append(sCurrentLine);
				}
				reader.close();
				return sb.toString();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			connection.disconnect();
		}
		return null;
	}
	
	/**
     * 添加提交参数
     */
    private static String addParam(String key, String value, String twoHyphens, String boundary, String lineEnd) {
        // Builds one text part: delimiter line, Content-Disposition naming the field, a blank
        // line, then the value and CRLF. For example, key api and value x give
        // "--*****\r\nContent-Disposition: form-data; name=\"api\"\r\n\r\nx\r\n".
        StringBuilder param_str = new StringBuilder();
        param_str.append(twoHyphens + boundary + lineEnd);
        param_str.append("Content-Disposition: form-data; name=\"").append(key)
                .append("\"");
        param_str.append(lineEnd);
        param_str.append(lineEnd);
        param_str.append(value);
        param_str.append(lineEnd);
        return param_str.toString();
    }

	
}
