package com.pelderio.helper;

import android.os.AsyncTask;

/** Runs a loading task on the shared thread pool, so several lists can load at once. */
public class AsyncTaskRunner {

	@SafeVarargs
	public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
