/*
 * Lets the user pick and crop a square head image from the gallery, saves it under the app's image
 * storage directory with a timestamp name, hands it to UploadHeadImage, and reports the result to
 * Lua. doPickPhotoFromGallery must run first: it stores Api and Url from its JSON argument and
 * launches the chooser with PHOTO_PICKED_WITH_DATA. onSaveBitmap is then called with the result
 * Intent and reads those fields. The event name given to the constructor is used for every Lua
 * callback.
 */
package com.lanveria.app.image;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.lanveria.app.common.SDTools;
import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.enginetexas.Game;
import com.lanveria.enginetexas.tv.R;
import com.lanveria.made.AppActivity;
import com.lanveria.util.JsonUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveImage {
	private Game activity;
	// 是否保存成功
	private static boolean savesucess = false;
	private String imageName = "headIcon03";
	private String Api = "";
	private String Url = "";
	/**
	 * Target longest side in pixels when a picture is decoded from a URI; used to derive
	 * inSampleSize.
	 */
	private static final int MAXSIZE = 384;
	private String strDicName;// 广播名称

	// 日志打印
	private static final String TAG_LOG = "SaveImage";
	// 从相册选取照片回调值
	public static final int PHOTO_PICKED_WITH_DATA = 1001;

	public SaveImage() {

	}

	public SaveImage(Game activity, String strDicName) {
		this.activity = activity;
		this.strDicName = strDicName;
	}

	public void doPickPhotoFromGallery(String imageNamePar) {
		// Without writable external storage, only a toast is shown and no chooser is started.
		if (!SDTools.isExternalStorageWriteable()) {
			Toast.makeText(activity, R.string.lanveria_headImg_noSDCard, 2000).show();
		} else {
			// A malformed argument or a missing key leaves Api and Url at their previous values.
			try {
				JSONObject jsonResult = new JSONObject(imageNamePar);
				Api = jsonResult.getString("Api");
				Url = jsonResult.getString("Url");
			} catch (JSONException e) {
			}
			final Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			// These extras ask the picker for a 1:1 crop scaled to 300x300, returned inline as the
			// "data" extra that onSaveBitmap checks first.
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 300);
			intent.putExtra("outputY", 300);
			intent.putExtra("return-data", true);
			activity.startActivityForResult(Intent.createChooser(intent, "请选择头像"), PHOTO_PICKED_WITH_DATA);
		}
	}

	public void onSaveBitmap(Intent data) {
		if (data != null) {
			String imagePath = AppActivity.sys_get_string("android_storage_root") + File.separator + AppActivity.sys_get_string("android_storage_images") + File.separator;
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
			// The name has second resolution, so it changes at most once per second.
			imageName = dateFormat.format(new Date());
			savesucess = false;
			// The inline bitmap from the crop extras is preferred; the URI branch covers pickers
			// that return only a content or file URI.
			Bitmap photo = data.getParcelableExtra("data");
			if (photo != null) {
				savesucess = SDTools.saveBitmap(activity, imagePath, imageName, photo);
				photo.recycle();
				photo = null;
			} else {
				String srcPath = null;
				Uri uri = data.getData();
				if (uri != null) {
					srcPath = getPath(uri);
					if (srcPath == null) {
						savesucess = false;
					}
					BitmapFactory.Options options = new BitmapFactory.Options();
					// The first decode reads only the dimensions and allocates no pixels.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(srcPath, options);
					// Integer division of the longest side by MAXSIZE gives the sample size. For
					// example, 1600x1200 gives 1600/384 = 4 and decodes at 400x300. Images under
					// 384 pixels give 0, which the decoder treats as 1.
					int wRatio = (options.outHeight > options.outWidth ? options.outHeight : options.outWidth) / MAXSIZE;
					options.inSampleSize = wRatio;
					options.inJustDecodeBounds = false;
					photo = BitmapFactory.decodeFile(srcPath, options);
					if (photo != null) {
						savesucess = SDTools.saveBitmap(activity, imagePath, imageName, photo);
						photo.recycle();
						photo = null;
					}
				}
			}
			if (savesucess) {
				String path = imagePath + imageName;
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("api", Api);
				// photo is null here, because every successful save recycles and clears it; path
				// names the saved file.
				UploadHeadImage.uploadPhoto(activity, photo, path, params, strDicName, imageName + "", Url);
				// Posted after uploadPhoto returns, and carries the Url and the timestamp name.
				activity.runOnLuaThread(new Runnable() {
					@Override
					public void run() {
						TreeMap<String, Object> map = new TreeMap<String, Object>();
						map.put("Url", Url);
						map.put("Name", imageName + "");
						JsonUtil jsonUtil = new JsonUtil(map);
						String result = jsonUtil.toString();
						HandlerManager.getHandlerManager().luaCallEvent(strDicName, result);
					}
				});
			} else {
				activity.runOnLuaThread(new Runnable() {
					@Override
					public void run() {
						HandlerManager.getHandlerManager().luaCallEvent(strDicName, null);
					}
				});
			}
		}
	}

	private String getPath(Uri uri) {
		String data = null;
		if (null == uri) {
			Log.e(this + "", "null uri!");
		} else {
			Cursor cursor = null;
			try {
				String[] projection = new String[] { MediaStore.Images.Media.DATA };
				cursor = activity.getContentResolver().query(uri, projection, null, null, null);
				if (null == cursor) {
					data = uri.toString();
					data = data.replace("file://", "");
				} else {
					int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					data = cursor.getString(column_index);
				}
			} catch (SecurityException se) {

			} catch (IllegalArgumentException ie) {

			} catch (Exception e) {
				Log.e(TAG_LOG, e.toString());
			} finally{
				if(null != cursor){
					try {
						cursor.close();
					} catch (Exception e2) {
						Log.e(TAG_LOG, e2.toString());
					}
				}
			}
		}
		return data;
	}
}
