/*
 * Downloads one URL to a local file over HTTP GET and reports throttled percent progress plus a
 * final result code to an IDownloadResponse listener. It resumes from the current file size by
 * sending a Range header. run delegates to download, which uses getDownloadedFileSize to pick the
 * resume offset and getServerFileLength to learn the full size from the response headers.
 * Cancellation goes through a static flag set by setCancel, so the flag is shared by every
 * instance in the process and stays set until it is cleared.
 */
package com.lanveria.downloader.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadRunnable implements Runnable {
	/**
	 * Volatile so that a setCancel call from another thread is seen by the copy loop on its next
	 * iteration.
	 */
	private static volatile boolean isCanceled = false; // 任务取消标志
	private String url = null;
	private String saveFilePath = null;
	private IDownloadResponse mResponseListener;
	private int timeout = 10 * 1000;
	/**
	 * Milliseconds that must pass between progress callbacks; a chunk that reaches 100 percent is
	 * reported regardless.
	 */
	private int timerPeriod = 200; // 下载进度回调时间间隔

	public interface IDownloadResponse {
		public static final int RESULT_SUCCESS = 1;
		public static final int RESULT_CANCEL = 2;
		public static final int RESULT_FAILED = 3;

		public void onDownloadResult(String url, int resultCode);

		public void onDownloadProgress(String url, int percent);
	}

	public DownloadRunnable(String url, String saveFilePath, int timeout,
			int timerPeriod, IDownloadResponse listener) {
		this.url = url;
		this.saveFilePath = saveFilePath;
		this.timeout = timeout;
		this.timerPeriod = timerPeriod;
		this.mResponseListener = listener;
	}

	@Override
	public void run() {
		download(url, saveFilePath, mResponseListener);
	}

	public static void setCancel(boolean canceled) {
		isCanceled = canceled;
	}

	public void download(String serverPath, String pathName,
			IDownloadResponse listener) {
		HttpURLConnection conn = null;
		InputStream input = null;
		RandomAccessFile raf = null;
		try {
			Log.v("DownloadRunnable", "url:" + serverPath);
			URL mURL = new URL(serverPath);
			conn = (HttpURLConnection) mURL.openConnection();
			conn.setConnectTimeout(timeout);
			// The connect timeout comes from the constructor, but the read timeout is fixed at ten
			// seconds.
			conn.setReadTimeout(10*1000);
			conn.setDoInput(true);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Accept", "*/*");
			conn.setRequestProperty("Connection", "Keep-Alive");
			// identity keeps the body uncompressed, so the bytes read match the file offsets and
			// the advertised lengths.
			conn.setRequestProperty("Accept-Encoding", "identity");

			long startPos = 0;
			Log.v("DownloadRunnable", "startPos:" + pathName);
			startPos = getDownloadedFileSize(pathName);
			// The existing file length is the resume point; for example, a 500 byte partial file
			// sends Range: bytes=500-.
			if (startPos > 0) {
				conn.setRequestProperty("Range", "bytes=" + startPos + "-");
			}
			conn.connect();
			Log.v("DownloadRunnable", "startPos:" + startPos);

			int code = conn.getResponseCode();
			Log.v("DownloadRunnable", "code:" + code);
			int precent = 0;
			/* 服务器响应成功 */
			if (code == HttpURLConnection.HTTP_OK
					|| code == HttpURLConnection.HTTP_PARTIAL) {
				int length = getServerFileLength(code, conn);

				input = conn.getInputStream();
				if (code == HttpURLConnection.HTTP_OK) {
					// 服务器未按Range续传，从头写入
					startPos = 0;
				}
				raf = new RandomAccessFile(pathName, "rw");
				// Cuts off any bytes past startPos; on a 200 response startPos was reset to 0, so
				// the file is emptied and rewritten from the start.
				raf.setLength(startPos);
				raf.seek(startPos);
				byte[] b = new byte[8192];
				long total = startPos;
				int len = 0;
				long oldtime = System.currentTimeMillis();
				long newtime = 0;
				while (!isCanceled) {
					len = input.read(b);
					if (len <= 0) {
						break;
					}
					raf.write(b, 0, len);
					// Percent uses the absolute file position, so a resumed download starts near
					// its old value: with length 1000 and total 500 it reports 50, and with an
					// unknown length it stays 0.
					total += len;
					// 长度未知时不计进度
					precent = length > 0 ? (int) (100 * total / length) : 0;

					Log.v("DownloadRunnable", "precent:" + precent);
					newtime = System.currentTimeMillis();
					if (listener != null) {

						// Throttles callbacks to one per timerPeriod, but a chunk that completes
						// the file is reported even inside the interval.
						if (precent == 100 || (newtime - oldtime) > timerPeriod) {
							oldtime = newtime;
							listener.onDownloadProgress(serverPath, precent);
						}
					}
				}
				if (listener != null) {
					// Cancellation takes precedence; otherwise success needs 100 percent or an
					// unknown length, and a stream that ends early yields RESULT_FAILED.
					listener.onDownloadResult(serverPath,
							isCanceled ? IDownloadResponse.RESULT_CANCEL
									: ((precent == 100 || length <= 0) ? IDownloadResponse.RESULT_SUCCESS
											: IDownloadResponse.RESULT_FAILED));
					// 结果已回调，不再走下面的失败回调
					return;
				}
			} else if (code == 416) { // Range not satisfiable由于是通过start
										// bytes来断点续传,服务器会先判断start
										// bytes是否已经有内容了,如果有,则说明文件已经下载完毕,这时返回code = 416
				if (listener != null) {
					// A 416 response is treated as an already complete file, so full progress and
					// success are reported without reading a body.
					listener.onDownloadProgress(serverPath, 100);
					listener.onDownloadResult(serverPath,
							IDownloadResponse.RESULT_SUCCESS);
					return;
				}
			} else {
				if (listener != null) {
					listener.onDownloadResult(serverPath,
							IDownloadResponse.RESULT_FAILED);
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The finally block releases the file, stream and connection on every path, including
			// the early returns after a callback.
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		// Reached after an exception, which is then reported as RESULT_FAILED, or on a path above
		// where the listener was null, in which case this check does nothing.
		if (listener != null) {
			listener.onDownloadResult(serverPath, IDownloadResponse.RESULT_FAILED);
		}

	}

	/**
	 * Creates the file and any missing parent directories when it is absent, so the later
	 * RandomAccessFile opens an existing path; any exception yields 0, meaning the download starts
	 * from the beginning.
	 */
	private long getDownloadedFileSize(String path) {
		File file;
		try {
			file = new File(path);
			if (file.exists()) {
				return file.length();
			} else {
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}

				file.createNewFile();
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * For 200 the full size is Content-Length; for 206 it is the total after the slash in
	 * Content-Range, e.g. bytes 500-999/1000 gives 1000, while a * total or a malformed header
	 * yields 0, which the caller treats as an unknown length.
	 */
	private int getServerFileLength(int code, HttpURLConnection conn) {
		if (code == HttpURLConnection.HTTP_OK) {
			return conn.getContentLength();
		} else if (code == HttpURLConnection.HTTP_PARTIAL) {
			String contentRangeString = conn.getHeaderField("Content-Range");
			if (TextUtils.isEmpty(contentRangeString)) {
				return 0;
			}
			String[] receInfo = contentRangeString.split("/");
			if (receInfo.length == 2) {
				try {
					return Integer.valueOf(receInfo[1]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return 0;
	}
}
