/*
 * Runs a caller-supplied AsyncCallbacks pair as an async task: doInBackground passes the stored
 * context and input to the callback's doInBackground, and onPostExecute hands the result to its
 * onTaskCompleted. Exceptions from either callback are logged and swallowed, so a failed
 * background call returns null. executeTask picks the executor by platform level and absorbs
 * rejection.
 */
package com.moe.pushlibrary.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.moe.imageLib.AsyncTask;
import com.moe.pushlibrary.MoEHelper;

import java.util.concurrent.RejectedExecutionException;

/*
 * Custom async task
 */
public class MoEAsyncTask<Input, Result> extends
        AsyncTask<Void, Void, Result> {
    private AsyncCallbacks<Input, Result> mCallback;
    private Context mContext;
    private Input input;

    public MoEAsyncTask(AsyncCallbacks<Input, Result> callbacks, Input input2,
                        Context con) {
        super();
        // Null callbacks are rejected up front because both overrides dereference mCallback;
        // context and input may be null and are passed on unchanged.
        if (null == callbacks) {
            throw new IllegalArgumentException("AsyncCallbacks cannot be null");
        }
        this.mCallback = callbacks;
        this.mContext = con;
        this.input = input2;
    }

    @Override
    protected Result doInBackground(Void... params) {
        Result rs = null;
        try {
            rs = mCallback.doInBackground(mContext, input);
        } catch (Exception e) {
            Log.e(MoEHelper.TAG, "MoEAsyncTask:doInBackground", e);
        }
        return rs;
    }

    @Override
    protected void onPostExecute(Result result) {
        try {
            this.mCallback.onTaskCompleted(mContext, result);
        } catch (Exception e) {
            // Unlike a background failure, which is always logged, a completion failure is logged
            // only in debug builds.
            if (MoEHelper.APP_DEBUG)
                Log.e(MoEHelper.TAG, "MoEAsyncTask:onPostExecute", e);
        }
    }

    /**
     * Executes the task
     */
    public void executeTask() {
        try {
            // From Honeycomb on, the task runs on the shared thread pool executor; older levels
            // use plain execute().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                executeHoneyComb();
            else
                executeHoneyless();
        } catch (RejectedExecutionException ree) {
            Log.e(MoEHelper.TAG,
                    "MoEAsyncTask: the executor rejected the task, so it is dropped", ree);
        }
    }

    private void executeHoneyless() {
        execute();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void executeHoneyComb() {
        executeOnExecutor(THREAD_POOL_EXECUTOR);
    }

    public interface AsyncCallbacks<Input, Result> {
        Result doInBackground(Context reciverContext, Input inputObj);

        void onTaskCompleted(Context context, Result result);
    }
}
