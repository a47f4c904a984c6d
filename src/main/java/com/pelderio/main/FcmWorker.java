/*
 * A WorkManager job that only logs a line and reports success; FcmFirebaseMessagingService
 * enqueues one for every data message.
 */
package com.pelderio.main;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class FcmWorker extends Worker {
    public FcmWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Log.d("FcmWorker", "Performing long running task in scheduled job");
        // Returning success means WorkManager will not retry it.
        return ListenableWorker.Result.success();
    }
}
