/*
 * Runs syncDirect as WorkManager periodic work, a second fallback beside the alarm.
 * schedulePeriodicSync enqueues one named job, and doWork reports success whether or not the poll
 * found anything.
 */
package com.app.filmyandroydd;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

/**
 * WorkManager worker that runs the notification sync on a 15-minute periodic cycle
 * while a network connection is available.
 */
public class NotificationSyncWorker extends Worker {
    private static final String TAG = "NotificationSyncWorker";
    public static final String WORK_NAME = "WebNodeNotificationSyncWork";

    public NotificationSyncWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        android.util.Log.d(TAG, "NotificationSyncWorker starting periodic sync check...");
        try {
            // Check for notifications on the calling background thread
            boolean success = NotificationSyncManager.syncDirect(getApplicationContext());
            android.util.Log.d(TAG, "NotificationSyncWorker completed with status: " + success);
            return Result.success();
        } catch (Exception e) {
            android.util.Log.e(TAG, "NotificationSyncWorker encountered error", e);
            // A retry happens only for exceptions that escape syncDirect.
            return Result.retry();
        }
    }

    /**
     * Schedule periodic work every 15 minutes (minimum period allowed by Android system).
     */
    public static void schedulePeriodicSync(Context context) {
        try {
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

            long intervalMinutes = Math.max(15, Config.WEB_NODE_NOTIFICATIONS_SYNC_INTERVAL_MINUTES); // Android minimum limit is 15 minutes
            PeriodicWorkRequest syncRequest = new PeriodicWorkRequest.Builder(
                    NotificationSyncWorker.class,
                    intervalMinutes,
                    TimeUnit.MINUTES)
                    .setConstraints(constraints)
                    .build();

            // CANCEL_AND_REENQUEUE replaces any job with this name, so repeated calls from the
            // service and the receiver keep a single job but restart its period each time.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    WORK_NAME,
                    ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE,
                    syncRequest);

            android.util.Log.d(TAG, "Scheduled periodic notification sync worker with interval: " + intervalMinutes + " minutes");
        } catch (Exception e) {
            android.util.Log.e(TAG, "Failed to schedule NotificationSyncWorker", e);
        }
    }
}
