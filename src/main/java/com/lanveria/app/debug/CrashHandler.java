/*
 * Installs itself as the process-wide handler for uncaught exceptions and keeps the handler that
 * was set before it. When a thread dies, its stack trace is appended to a per-day text file in a
 * hidden folder named after the package on external storage, and then the process is killed.
 * register must run before any crash, because it is what stores the previous handler and installs
 * this one.
 */
package com.lanveria.app.debug;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Stays null until register runs.
	 */
	private Thread.UncaughtExceptionHandler mDefaultHandler;// 系统默认的UncaughtException处理类
	private Context mContext;
	/**
	 * Set by createCrashRecordFile and read by handleException right after that call.
	 */
	private String crashFilePath;

	public CrashHandler(Context context) {
		mContext = context;
	}

	public void register() {
		// 获取系统默认的UncaughtException处理器
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		// 设置该CrashHandler为程序的默认处理器
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		ex.printStackTrace();
		// handleException returns true on every path, so control always reaches the kill branch.
		if (!handleException(ex) && mDefaultHandler != null) {
			// 如果用户没有处理则让系统默认的异常处理器来处理
			mDefaultHandler.uncaughtException(thread, ex);
		} else {

			// 退出程序
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(10);
		}

	}

	private boolean handleException(Throwable ex) {
		if (ex == null) {
			return true;
		}

		// Writes only when external storage is mounted, because the target path is computed inside
		// that call.
		if (createCrashRecordFile()) {
			String error = android.util.Log.getStackTraceString(ex);
			recordCrashInfo(crashFilePath, error);
		}

		return true;
	}

	private boolean createCrashRecordFile() {
		boolean isMounted = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (isMounted) {
			String sdPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			String path = sdPath + "/." + mContext.getPackageName()
					+ "/crash/";

			// 判断并创建目录
			File file = new File(path);
			if (!file.exists()) {
				file.mkdirs();
			}

			// 判断并创建文件
			crashFilePath = path + "crash_" + new SimpleDateFormat("yyyy-MM-dd")
					.format(new Date()) + ".txt";
			file = new File(crashFilePath);
			if (!file.exists()) {
				try {
					// A failure here is only printed and the method still returns true. The
					// FileWriter in append mode then tries to create the file itself.
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return true;
		}

		return false;
	}

	private void recordCrashInfo(String filePath, String errInfo) {
		FileWriter fw = null;

		try {
			// Append mode keeps earlier crash records in the same file.
			fw = new FileWriter(filePath, true);
			fw.append("\r\n");
			fw.append("\r\n");
			fw.append("Crash occur at ");
			fw.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
					.format(new Date()));
			fw.append("\r\n");
			fw.append(errInfo);
			fw.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing happens in finally, so the file handle is released even when a write fails.
			if (null != fw) {
				try {
					fw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
