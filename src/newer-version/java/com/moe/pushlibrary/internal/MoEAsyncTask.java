/*
 * Wraps a callback pair in an AsyncTask subclass: doInBackground passes the stored context and
 * input to the callback's doInBackground, and onPostExecute passes the result with the same
 * context to onTaskCompleted. Callers build the task and start it through executeTask.
 */
package com.moe.pushlibrary.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.moe.imageLib.AsyncTask;
import com.moe.pushlibrary.MoEHelper;

import java.util.concurrent.RejectedExecutionException;

public class MoEAsyncTask<Input, Result> extends AsyncTask<Void, Void, Result> {

	private AsyncCallbacks<Input, Result> mCallback;
	private Context mContext;
	private Input input;

	public MoEAsyncTask(AsyncCallbacks<Input, Result> mCallback, Input input, Context mContext) {
		// Both forwarding methods call the callback unchecked, so null is refused here; context
		// and input may be null.
		if (mCallback == null) {
			throw new IllegalArgumentException("AsyncCallbacks cannot be null");
		}
		this.mCallback = mCallback;
		this.mContext = mContext;
		this.input = input;
	}

	@Override
	protected Result doInBackground(Void... inputs) {
		Result result = null;
		try {
			result = mCallback.doInBackground(mContext, input);
		} catch (Exception exception) {
			Log.e(MoEHelper.TAG, "MoEAsyncTask:doInBackground", exception);
		}
		return result;
	}

	@Override
	protected void onPostExecute(Result result) {
		mCallback.onTaskCompleted(mContext, result);
	}

	public void executeTask() {

		try {
			// API 11 and later use the thread pool executor, earlier versions plain execute; a
			// rejection is only logged, so the caller gets no signal that the task did not start.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				executeHoneyComb();
			else
				executeHoneyless();
		}catch (RejectedExecutionException ree) {
			Log.e(MoEHelper.TAG, "MOEASYNC is angry, Controller giving too much work...will sleep for a while");
		}
	}

	private void executeHoneyless() {
		execute();
	}

	@TargetApi(11)
	private void executeHoneyComb() {
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}



	public interface AsyncCallbacks<Input, Result> {
		public Result doInBackground(Context mContext, Input inputs);

		public void onTaskCompleted(Context mContext, Result result);
	}
}
