package com.moe.imageLib;

/**
 * The library's AsyncTask: android.os.AsyncTask under this package's name.
 */
public abstract class AsyncTask<Params, Progress, Result> extends
		android.os.AsyncTask<Params, Progress, Result> {
}
