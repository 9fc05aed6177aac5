package com.lanveria.app.common;

import android.app.Activity;

/***
 * 子线程任务包装，异步完成两件事情
 * 1. 【耗时操作】仅进行耗时操作，并<b>不更新任何UI</b>
 * 2. 【UI更新】在1完成后，***立即更新UI***
 *
 */
public final class ThreadTask 
{
	/**
	 * 
	 * @param act :调用时，Activity所在窗口
	 * @param description :进行任务1耗时操作时，显示的提示信息
	 * @param enableAbort :true: 任务1耗时操作过程中，允许点击返回中止任务，UI操作不再执行。false：不允许中止。
	 * @param ott : 任务出口，具体含义见OnThreadTask
	 */
	public static void start(Activity act,String description,boolean enableAbort,OnThreadTask ott)
	{	
		// Resetting these fields lets one OnThreadTask be reused; any dialog reference or abort left
		// from a previous run is dropped.
		ott.tips = description;
		ott.progressDialog = null;
		ott.backPressed = false;
		// Must be called on the UI thread, because AsyncTask runs onPreExecute on the calling
		// thread.
		new SyncTaskSimpleWrap(act, ott,enableAbort).execute();
	}
}
