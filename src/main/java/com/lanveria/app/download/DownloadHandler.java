/*
 * Starts file downloads through the system DownloadManager when the platform offers it, and
 * otherwise hands the URL to whatever activity views it. The viewer is also used when enqueueing
 * throws. Each enqueued request is remembered in a map keyed by its download id. A broadcast
 * receiver, registered on the given context during construction, matches completion broadcasts
 * against that map and refreshes the item from the DownloadManager record. It then passes url and
 * local path to the listener, or opens the file for installation when no listener is set.
 * exitDownload must be called when the owner is done so the receiver is unregistered.
 */
package com.lanveria.app.download;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.lanveria.app.debug.Log;

import java.io.File;
import java.security.MessageDigest;
import java.util.HashMap;

public class DownloadHandler {
	private static final String TAG_LOG = "DownloadHandler";

	private Context mContext;
	/**
	 * Only assigned when isUseSysDownload is true, and only used behind that flag.
	 */
	private DownloadManager mDownloadManager;

	private static final String DL_ID = "downloadId";
	/**
	 * When null, a completed download is opened through installApplication instead.
	 */
	private OnCompleteListener mCompleteListener;

	/**
	 * Filled partly at enqueue time (id, url, name, caller path), then completed by
	 * parseDownloadByItem when the download finishes.
	 */
	public class DownloadItem {
		public String name;// 下载文件名字
		public String path;// 下载文件地址
		public String url;// 下载链接地址
		public long downloadId;// 下载ID
		public String type;// 下载type
	}

	// key是downloadid，value是对应的下载项目
	private HashMap<Long, DownloadItem> mDownloadCache = new HashMap<Long, DownloadItem>();

	public static interface OnCompleteListener {
		void onComplete(String url, String path);

	}

	// 使用消息广播机制进行下载
	private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
		@TargetApi(Build.VERSION_CODES.GINGERBREAD)
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				long dlid = intent
						.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
				// A null entry means the id came from a download this instance did not enqueue,
				// including ones from an earlier instance, since the map lives only in memory.
				DownloadItem di = mDownloadCache.get(dlid);
				if (di == null) {
					// 不是本实例发起的下载
					return;
				}
				// Fills name and type, and fills path from the local URI when the caller gave no
				// destination, so the listener and the installer both get a usable file path.
				di = parseDownloadByItem(di);

				if (mCompleteListener != null) {
					mCompleteListener.onComplete(di.url, di.path);
				} else {
					// 默认自动安装
					installApplication(mContext, di.path, di.type);

				}
			}

			// Notification clicks and download-list views are only logged, with no further action.
			if (action.equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
				long id = intent.getLongExtra(
						DownloadManager.EXTRA_DOWNLOAD_ID, 0);
				Log.e("DownloadDebug", "ACTION_NOTIFICATION_CLICKED:" + id);

			}

			if (action.equals(DownloadManager.ACTION_VIEW_DOWNLOADS)) {
				long id = intent.getLongExtra(
						DownloadManager.EXTRA_DOWNLOAD_ID, 0);
				Log.e("DownloadDebug", "ACTION_VIEW_DOWNLOADS:" + id);
			}

		}
	};

	private SharedPreferences mSP;
	private boolean isUseSysDownload = false;

	public DownloadHandler(Context context) {
		mContext = context;
		init();
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void init() {
		// The system DownloadManager needs API 9 (Gingerbread), so older devices always take the
		// browser route.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			isUseSysDownload = false;
		} else {
			isUseSysDownload = true;
		}

		if (isUseSysDownload) {
			mDownloadManager = (DownloadManager) mContext
					.getSystemService(Context.DOWNLOAD_SERVICE);

			// The receiver is registered only on this branch.
			regeisterReceiver();
		}

	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void regeisterReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
		filter.addAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
		mContext.registerReceiver(mDownloadReceiver, filter);

	}

	/**
	 * Call once when this instance no longer needs completion events; afterwards completed
	 * downloads reach neither the listener nor the installer.
	 */
	public void exitDownload() {

		unregeisterReceiver();

	}

	private void unregeisterReceiver() {
		if (mDownloadReceiver != null) {
			mContext.unregisterReceiver(mDownloadReceiver);
		}

	}

	/**
	 * Omitted arguments are passed on as null. A null path sends the file to the public Downloads
	 * directory, and a null name becomes the MD5 hex of the URL.
	 */
	public void startDownload(String url) {
		startDownload(url, null);
	}

	public void startDownload(String url, String path) {
		startDownload(url, path, null);

	}

	public void startDownload(String url, String path, String name) {
		startDownload(url, path, name, null);

	}

	public void startDownload(String url, String path, String name, String desc) {
		if (isUseSysDownload) {
			try {
				downloadBySystem(url, path, name, desc);
			} catch (Exception e) {
				// Any exception while building or enqueueing the request falls back to opening the
				// URL in another app, so the caller never sees the failure.
				downloadByBrowser(url);
			}
		} else {
			downloadByBrowser(url);
		}
	}

	private void downloadByBrowser(String downloadUrl) {

		// mimetype is null when the URL has no recognised extension, and the intent then carries
		// only the URI.
		String fileExtenstion = MimeTypeMap
				.getFileExtensionFromUrl(downloadUrl);
		String mimetype = MimeTypeMap.getSingleton()
				.getMimeTypeFromExtension(fileExtenstion);

		Intent i = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse(downloadUrl);
		i.setDataAndType(uri, mimetype);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(i);
	}

	// @param dest_path, 绝对路径，若不填充，默认下载到系统的download目录下
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void downloadBySystem(String downurl, String dest_path,
			String name, String desc) {

		Uri uri = Uri.parse(downurl);
		DownloadManager.Request request = new DownloadManager.Request(uri);

		// 设置下载的网络类型，默认是任意类型都可以下载
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
				| DownloadManager.Request.NETWORK_MOBILE);

		request.setAllowedOverRoaming(false);

		if (TextUtils.isEmpty(name)) {
			// Gives a name that is stable for the same URL, used both as the notification title
			// and as the file name in Downloads.
			name = string2MD5(downurl);
		}

		request.setTitle(name);

		// 设置通知栏上面显示的描述
		if (!TextUtils.isEmpty(desc)) {
			request.setDescription(desc);

		}

		// Without an explicit path, the file goes to the public Downloads directory under name.
		// Otherwise dest_path is used as the full absolute file path, and its parent directories
		// are created first.
		if (TextUtils.isEmpty(dest_path)) {
			File dirs = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			dirs.mkdirs();
			request.setDestinationInExternalPublicDir(
					Environment.DIRECTORY_DOWNLOADS, name);

		} else {
			// 设置文件的保存的路径
			File dest = new File(dest_path);
			File parent = dest.getParentFile();
			if (!parent.exists()) {
				parent.mkdirs();
			}

			Uri dest_uri = Uri.fromFile(dest);
			request.setDestinationUri(dest_uri);
		}

		// API 9 and 10 only offer the running notification. From API 11 the notification also
		// stays after completion.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				// 设置下载中通知栏的提示消息
				request.setShowRunningNotification(true);

			} else {
				// 下载中和下载完成后通知栏都显示提示消息
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

			}

		}
		// di.path keeps the caller's value, possibly null, so the completion handler can tell
		// whether it must read the local URI.
		DownloadItem di = new DownloadItem();
		di.downloadId = mDownloadManager.enqueue(request);
		di.url = downurl;
		di.name = name;
		di.path = dest_path;
		mDownloadCache.put(di.downloadId, di);
		Log.e("DownloadDebug", "\u5f00\u59cb\u4e0b\u8f7d\uff1a" + di.downloadId);

	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void queryDownloadStatus() {
		// 创建查询对象//
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(mSP.getLong(DL_ID, 0));

		Cursor c = null;
		try {
			c = mDownloadManager.query(query);
			if (c.moveToFirst()) {
				// 获取下载任务的状态，数据库中对应的字段为status
				int status = c.getInt(c
						.getColumnIndex(DownloadManager.COLUMN_STATUS));
				c.getInt(c.getColumnIndex(DownloadManager.COLUMN_URI));
				switch (status) {
				// 下载失败//
				case DownloadManager.STATUS_FAILED:
					Log.v("down", "STATUS_FAILED");
					// 清除已经下载的内容//
					mDownloadManager.remove(mSP.getLong(DL_ID, 0));
					mSP.edit().clear().commit();
					break;
				// 下载暂停//
				case DownloadManager.STATUS_PAUSED:
					Log.v("down", "STATUS_PAUSED");
				case DownloadManager.STATUS_PENDING:
					Log.v("down", "STATUS_PENDING");
				case DownloadManager.STATUS_RUNNING:
					// 正在下载，不做任何事情//
					Log.v("down", "STATUS_RUNNING");
					break;
				// 下载完成//
				case DownloadManager.STATUS_SUCCESSFUL:
					Log.v("down", "\u4e0b\u8f7d\u5b8c\u6210");
					break;
				}
			}
		} catch (Exception e) {
			Log.e(TAG_LOG, e.toString());
		} finally {
			if (c != null) {
				try {
					if ((Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
						c.close();
					}
				} catch (Exception e) {
					Log.e(TAG_LOG, e.toString());
				}
			}
		}

	}

	/**
	 * Each char is cast to a byte, keeping only its low 8 bits, then hashed. The 16 digest bytes
	 * are written as 32 lowercase hex characters.
	 */
	private static String string2MD5(String inStr) {
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			System.out.println(e.toString());
			e.printStackTrace();
			return "";
		}
		char[] charArray = inStr.toCharArray();
		byte[] byteArray = new byte[charArray.length];

		for (int i = 0; i < charArray.length; i++)
			byteArray[i] = (byte) charArray[i];

		byte[] md5Bytes = md5.digest(byteArray);

		StringBuffer hexValue = new StringBuffer();
		for (int i = 0; i < md5Bytes.length; i++) {
			// Masking turns the signed byte into 0..255, e.g. byte -1 gives 255, which prints as
			// ff; byte 10 gives 10, which is below 16 and so is padded to 0a.
			int val = md5Bytes[i] & 0xff;
			if (val < 16)
				hexValue.append("0");
			hexValue.append(Integer.toHexString(val));
		}
		return hexValue.toString();
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private DownloadItem parseDownloadByItem(DownloadItem di) {

		// 创建查询对象//
		DownloadManager.Query query = new DownloadManager.Query();

		// Filtering by the stored id yields at most the one row for this download.
		query.setFilterById(di.downloadId);

		Cursor c = null;
		try {
			c = mDownloadManager.query(query);
			if (c.moveToFirst()) {

				// 获取下载的文件名
				di.name = c.getString(c
						.getColumnIndex(DownloadManager.COLUMN_TITLE));
				if (TextUtils.isEmpty(di.path)) {
					di.path = c.getString(c
							.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
					if (di.path != null) {
						di.path = di.path.replace("file://", "");
					}
				}

				if (TextUtils.isEmpty(di.url)) {
					di.url = c.getString(c
							.getColumnIndex(DownloadManager.COLUMN_URI));
				}

				// 获取文件的type
				di.type = c.getString(c
						.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));

			}
		} finally {
			if (c != null) {
				try {
					c.close();
				} catch (Exception e) {
					Log.e(TAG_LOG, e.toString());
				}
			}
		}
		// Returns the same object it was given, updated in place; if no row matched, the fields
		// are left as they were at enqueue.
		return di;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private DownloadItem parseDownload(long dId) {

		// 创建查询对象//
		DownloadManager.Query query = new DownloadManager.Query();

		query.setFilterById(dId);

		Cursor c = null;
		try {
			c = mDownloadManager.query(query);
			if (c.moveToFirst()) {

				DownloadItem di = new DownloadItem();
				di.downloadId = dId;
				// 获取下载的文件名
				di.name = c.getString(c
						.getColumnIndex(DownloadManager.COLUMN_TITLE));
				di.path = c.getString(
						c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
						.replace("file://", "");
				di.url = c.getString(c
						.getColumnIndex(DownloadManager.COLUMN_URI));
				// 获取文件的type
				di.type = c.getString(c
						.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));

				return di;
			}
		} catch (Exception e) {
			Log.e(TAG_LOG, e.toString());
		} finally {
			if (c != null) {
				try {
					c.close();
				} catch (Exception e) {
					Log.e(TAG_LOG, e.toString());
				}
			}

		}
		return null;

	}

	// 安装app
	public boolean installApplication(Context c, String path, String type) {
		// Returns true only when storage is mounted, the path is non-empty, the file exists and
		// the view intent has been started. type is the media type taken from the DownloadManager
		// record.
		boolean installed = false;

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			if (!TextUtils.isEmpty(path)) {
				// Stripping the scheme lets both a file URI and a bare path be accepted.
				String filestr = path.replace("file://", "");
				Log.d("DownloadDebug", "\u7a0b\u5e8f\u7684\u5730\u5740\uff1a" + filestr);
				File file = new File(filestr);
				if (file.exists()) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(new File(filestr)), type);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					c.startActivity(intent);
					installed = true;
				}

			}

		}
		return installed;
	}

	// 设置下载完成后的监听函数
	public void setCompleteListener(OnCompleteListener listener) {

		// Takes effect for downloads that complete after the call, and replaces automatic
		// installation for them.
		mCompleteListener = listener;
	}

}
