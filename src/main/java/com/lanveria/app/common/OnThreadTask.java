package com.lanveria.app.common;

/***
 * ThreadTask的任务出口
 * 1. onThreadRun: 子线程中的耗时操作，不更新UI
 * 2. onAfterUIRun: 耗时操作完成后，在UI线程中更新UI
 * 3. onUIBackPressed: 允许中止时，用户按返回键中止了任务
 */
public abstract class OnThreadTask {
	/** 耗时操作时显示的提示信息 */
	public String tips;
	public LanveriaProgressDialog progressDialog;
	/** 用户已按返回键中止任务 */
	public boolean backPressed;

	/**
	 * Runs on a worker thread; views may only be touched in onAfterUIRun.
	 */
	public abstract void onThreadRun();

	public abstract void onAfterUIRun();

	public abstract void onUIBackPressed();
}
