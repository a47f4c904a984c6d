/*
 * Starts a task on AsyncTask's serial executor with the given parameters, so tasks started through
 * it run one at a time.
 */
package com.pelderio.helper;

import android.os.AsyncTask;

/**
 * Runs a loading task one after another with the other tasks, so two loads of one list never
 * overlap and each reads the page the one before it left.
 */
public class AsyncTaskRunner {

	@SafeVarargs
	public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
		task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, params);
	}
}
