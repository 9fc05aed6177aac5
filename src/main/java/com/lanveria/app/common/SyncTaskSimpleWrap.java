/*
 * Runs an OnThreadTask on an AsyncTask: onPreExecute may show a progress dialog with the task's
 * tips, doInBackground calls onThreadRun, and onPostExecute dismisses the dialog and calls
 * onAfterUIRun unless a cancel set backPressed. The dialog and backPressed live on the
 * OnThreadTask, so the cancel listener and onPostExecute share them.
 */
package com.lanveria.app.common;

import android.app.Activity;
import android.os.AsyncTask;

final public class SyncTaskSimpleWrap extends AsyncTask<Void, Void, Void> 
{
	private OnThreadTask thread;
	private Activity act;
	private boolean enableAbort;
	public SyncTaskSimpleWrap(Activity act,OnThreadTask thread, boolean enableAbort)
	{
		this.act = act;
		this.thread = thread;
		this.enableAbort = enableAbort;
	}
	
	@Override
	protected void onPreExecute()
	{
		if(thread.tips != null && thread.tips.length() > 0 && act != null
				&& !act.isFinishing())
		{
			thread.progressDialog = LanveriaProgressDialog.show(act, thread.tips);
			if(enableAbort)
			{
				thread.progressDialog.setOnCancelListener(new LanveriaProgressDialog.onCancelListener() {
					
					@Override
					public void onCancel() {
						if(thread.progressDialog !=null)
						{
							thread.progressDialog.dismiss();
							thread.progressDialog = null;	
						}
						thread.backPressed = true;
						thread.onUIBackPressed();
					}
				});	
			}
		}
	}

	@Override
	protected Void doInBackground(Void... params) 
	{
		// Any exception from onThreadRun is swallowed, so onAfterUIRun still runs afterwards.
		try
		{
			thread.onThreadRun();
		}
		catch(Exception e)
		{
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) 
	{
		if(thread.backPressed)
		{
			thread.progressDialog= null;			
		}
		else
		{
			if(thread.progressDialog!=null&&act!=null&& !act.isFinishing())
			{
				thread.progressDialog.dismiss();
				thread.progressDialog = null;
			}
			thread.onAfterUIRun();			
		}
	}
}
