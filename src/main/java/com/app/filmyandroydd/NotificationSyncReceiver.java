/*
 * Handles the alarm that keeps sync going without the foreground service: on boot, on app update
 * or on its own sync action, onReceive starts a threaded sync and books the next alarm, so each
 * firing chains the next one 15 minutes later.
 */
package com.app.filmyandroydd;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles the sync alarm, boot and package replaced broadcasts:
 * runs a notification sync and schedules the next alarm.
 */
public class NotificationSyncReceiver extends BroadcastReceiver {
    private static final String TAG = "NotificationSyncReceiver";
    public static final String ACTION_SYNC = "com.app.filmyandroydd.ACTION_NOTIFICATION_SYNC";
    /**
     * The fixed request code with the same intent means each scheduleAlarm call replaces the
     * previous alarm instead of adding another.
     */
    private static final int REQUEST_CODE = 1001;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        android.util.Log.d(TAG, "NotificationSyncReceiver onReceive action: " + action);

        // Any other action is ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                || ACTION_SYNC.equals(action)) {

            // Run the sync
            NotificationSyncManager.sync(context);

            // Reschedule next alarm cycle
            scheduleAlarm(context);
        }
    }

    /**
     * Schedules a wake-up alarm 15 minutes from now that triggers the next sync,
     * also while the device is idle.
     */
    public static void scheduleAlarm(Context context) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) return;

            Intent intent = new Intent(context, NotificationSyncReceiver.class);
            intent.setAction(ACTION_SYNC);

            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, intent, flags);

            // At least 15 minutes: the 15-minute setting gives 15 × 60 × 1000 = 900000 ms, which
            // the log shows as 900 seconds.
            long intervalMs = Math.max(15, Config.WEB_NODE_NOTIFICATIONS_SYNC_INTERVAL_MINUTES) * 60L * 1000L;
            long triggerAtMs = System.currentTimeMillis() + intervalMs;

            try {
                // setAndAllowWhileIdle sets a one-shot alarm that can fire during idle; the
                // reschedule in onReceive keeps the chain going.
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, pendingIntent);
            } catch (SecurityException e) {
                // Fallback if the alarm is not permitted
                android.util.Log.w(TAG, "Exact alarm permission not granted, falling back to setInexactRepeating", e);
                // The fallback repeats every 15 minutes by itself, with no reschedule needed.
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, triggerAtMs, intervalMs, pendingIntent);
            }
            android.util.Log.d(TAG, "Scheduled AlarmManager sync in " + (intervalMs / 1000) + " seconds");
        } catch (Exception e) {
            android.util.Log.e(TAG, "Failed to schedule NotificationSyncReceiver alarm", e);
        }
    }
}
