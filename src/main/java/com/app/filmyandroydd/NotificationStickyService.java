/*
 * Keeps a foreground service running that calls NotificationSyncManager.syncDirect on one
 * background thread every 10 seconds, while a silent ongoing notification keeps the service in the
 * foreground. Both onCreate and onStartCommand post the notification and then start polling;
 * startBackgroundPolling returns early while its executor is live, so repeated starts share one
 * poll loop. A static timed-out flag, set by the first onTimeout, blocks start, onStartCommand and
 * the task-removed restart until resetTimeoutState clears it, and the per-instance isStopping flag
 * makes the timeout teardown run once. On timeout and on task removal, the AlarmManager and
 * WorkManager schedules take over the polling.
 */
package com.app.filmyandroydd;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Foreground service that polls for new notifications on a background executor
 * while it runs, shown with a low priority ongoing notification.
 *
 * After a foreground service timeout it stops itself and falls back to the
 * AlarmManager and WorkManager based sync.
 */
public class NotificationStickyService extends Service {
    private static final String TAG = "NotificationStickyService";
    private static final String CHANNEL_ID = "webnode_sticky_service_channel_v2";
    private static final int NOTIFICATION_ID = 9912;
    /**
     * Static, so it outlives a single service instance within the process; volatile because the
     * poll thread reads it while handleTimeout writes it on another thread.
     */
    private static volatile boolean sIsTimedOut = false;

    private ScheduledExecutorService executorService;
    /**
     * Set once teardown begins; the poll task checks it on every run, so a tick already queued
     * does nothing after that, and both start paths clear it again.
     */
    private final AtomicBoolean isStopping = new AtomicBoolean(false);

    /**
     * Clears the flag set by handleTimeout; until this runs, start returns early and
     * onStartCommand stops each new start request.
     */
    public static void resetTimeoutState() {
        sIsTimedOut = false;
    }

    public static void start(Context context) {
        if (context == null) return;
        // Returns before any intent is built while timed out, so no foreground start is requested
        // at all.
        if (sIsTimedOut) {
            Log.d(TAG, "NotificationStickyService is currently in timed-out state; waiting for user interaction.");
            return;
        }
        try {
            Intent intent = new Intent(context, NotificationStickyService.class);
            // On API 26+ this asks for a foreground start, which the service meets by calling
            // startForeground in onCreate and onStartCommand; any exception, such as a start
            // restriction, is only logged.
            ContextCompat.startForegroundService(context, intent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to start NotificationStickyService", e);
        }
    }

    public static void stop(Context context) {
        if (context == null) return;
        try {
            Intent intent = new Intent(context, NotificationStickyService.class);
            context.stopService(intent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to stop NotificationStickyService", e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service runs only through start and stop calls.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isStopping.set(false);
        // The notification is posted before polling starts so startForeground follows the
        // foreground start request as soon as possible.
        startForegroundServiceNotification();
        startBackgroundPolling();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (sIsTimedOut) {
            Log.w(TAG, "NotificationStickyService is in timed-out state; skipping start until user returns to foreground.");
            // Stops just this start request, and START_NOT_STICKY keeps the system from recreating
            // the service after it dies.
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // On the first start onCreate has already done these steps; repeating them refreshes the
        // notification, and startBackgroundPolling ignores the call while its executor is live.
        isStopping.set(false);
        startForegroundServiceNotification();
        startBackgroundPolling();
        return START_STICKY; // Restarts if killed by the system
    }

    @Override
    public void onTimeout(int startId) {
        super.onTimeout(startId);
        // The one-argument callback carries no service type, so -1 is passed as fgsType and
        // appears only in the log.
        handleTimeout(startId, -1);
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        super.onTimeout(startId, fgsType);
        handleTimeout(startId, fgsType);
    }

    private void handleTimeout(int startId, int fgsType) {
        Log.w(TAG, "NotificationStickyService timeout reached (startId=" + startId + ", fgsType=" + fgsType + 
                "). Stopping foreground service cleanly to prevent ForegroundServiceDidNotStopInTimeException.");
        
        // The flag is set before the once-only guard, so every timeout call leaves later starts
        // blocked even when teardown is already under way.
        sIsTimedOut = true;

        // compareAndSet lets only the first caller run the teardown; any later call returns here.
        if (!isStopping.compareAndSet(false, true)) {
            return;
        }
        
        // 1. Stop background polling
        stopBackgroundPolling();
        
        // 2. Stop foreground and remove its notification
        try {
            // STOP_FOREGROUND_REMOVE drops the ongoing notification together with the foreground
            // state.
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Exception e) {
            Log.e(TAG, "Failed to stopForeground during timeout", e);
        }
        
        // 3. Stop the service itself
        try {
            // stopSelf(startId) stops the service only if startId is the latest start; a zero or
            // negative id uses the unconditional stopSelf instead.
            if (startId > 0) {
                stopSelf(startId);
            } else {
                stopSelf();
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to stopSelf during timeout", e);
            try {
                stopSelf();
            } catch (Exception ignored) {}
        }
        
        // 4. Set up alarm and worker based fallbacks for sync
        try {
            // While timed out the service will not be restarted, so these schedules keep sync
            // going: an alarm 15 minutes out and the periodic WorkManager job.
            NotificationSyncReceiver.scheduleAlarm(getApplicationContext());
            NotificationSyncWorker.schedulePeriodicSync(getApplicationContext());
        } catch (Exception e) {
            Log.e(TAG, "Failed to schedule fallback alarms on timeout", e);
        }
    }

    /**
     * Runs a sync poll every 10 seconds on a single-threaded scheduled executor,
     * holding a partial wake lock during each poll.
     */
    private synchronized void startBackgroundPolling() {
        // Together with synchronized, this check means onCreate followed by onStartCommand creates
        // one executor, not two.
        if (executorService != null && !executorService.isShutdown()) {
            return; // already running
        }

        executorService = Executors.newSingleThreadScheduledExecutor();
        
        // At least 10 seconds between the end of one poll and the start of the next, so the 3 s
        // setting gives 10.
        long intervalSeconds = Math.max(10, Config.WEB_NODE_NOTIFICATIONS_FOREGROUND_POLL_INTERVAL_SECONDS);
        // With a fixed delay, the next run is timed from the end of the previous one, so a slow
        // poll never overlaps another; an exception escaping the task would cancel all later runs,
        // which is why the body catches Exception.
        executorService.scheduleWithFixedDelay(() -> {
            PowerManager.WakeLock wakeLock = null;
            try {
                // Checked first so a run queued before teardown does no network work.
                if (isStopping.get() || sIsTimedOut) {
                    return;
                }
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WebNodeNotification:ServiceWakeLock");
                }
                if (wakeLock != null) {
                    try {
                        // The 15 s timeout releases the lock by itself if the finally block never
                        // runs; syncDirect also takes its own 10 s lock.
                        wakeLock.acquire(15000); // 15 seconds
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to acquire wakeLock in background thread", e);
                    }
                }
                Log.d(TAG, "NotificationStickyService executing background poll...");
                NotificationSyncManager.syncDirect(getApplicationContext());
            } catch (Exception e) {
                Log.e(TAG, "Error during background notification polling in service", e);
            } finally {
                // isHeld skips the release once the timeout has already dropped the lock, since
                // releasing an unheld lock throws.
                if (wakeLock != null && wakeLock.isHeld()) {
                    try {
                        wakeLock.release();
                    } catch (Exception ignored) {}
                }
            }
        }, 0, intervalSeconds, TimeUnit.SECONDS);

        Log.d(TAG, "NotificationStickyService background polling thread started with interval: " + intervalSeconds + "s");
    }

    private void stopBackgroundPolling() {
        if (executorService != null && !executorService.isShutdown()) {
            // shutdownNow interrupts a poll in progress; setting the field to null lets
            // startBackgroundPolling build a fresh executor later.
            executorService.shutdownNow();
            executorService = null;
        }
    }

    /**
     * Creates the channel and the ongoing notification and moves the service into the foreground;
     * if that move throws, the service stops itself.
     */
    private void startForegroundServiceNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        // On Android O+, register a channel for the service notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_MIN keeps the notification silent; once a channel with this id exists,
            // later createNotificationChannel calls keep its current importance.
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Background Sync Service",
                    NotificationManager.IMPORTANCE_MIN // Minimum importance so it stays silent
            );
            channel.setDescription("Keeps notification sync active in background");
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }

        Intent intent = new Intent(this, MainActivity.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls;
        // FLAG_IMMUTABLE is required when targeting API 31+.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, flags);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher) // app launcher icon
                .setContentTitle(getString(R.string.app_name))
                .setContentText("")
                .setPriority(NotificationCompat.PRIORITY_MIN) // make it minimum importance so it remains silent
                .setOngoing(true) // make it permanent/sticky
                .setContentIntent(pendingIntent) // so users click to open app
                .build();

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From API 29 the service type is passed explicitly; the system's runtime limit
                // for the dataSync type is what leads to onTimeout.
                startForeground(NOTIFICATION_ID, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to startForeground for NotificationStickyService", e);
            try {
                // Stopping here keeps the service from running on without the foreground state its
                // start requested.
                stopSelf();
            } catch (Exception ignored) {}
        }
    }

    @Override
    public void onDestroy() {
        // Shuts the executor down so no poll thread outlives the service.
        stopBackgroundPolling();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.d(TAG, "App slide-closed / task removed! Re-scheduling notification sync...");
        // Re-schedule AlarmManager and WorkManager as a fallback
        NotificationSyncReceiver.scheduleAlarm(getApplicationContext());
        NotificationSyncWorker.schedulePeriodicSync(getApplicationContext());
        if (sIsTimedOut) {
            Log.w(TAG, "Foreground service timed out earlier; skipping restart onTaskRemoved to respect Android 15/16 limits.");
            return;
        }
        
        // When slide-closed, restart the sticky foreground service to keep background sync going
        try {
            Intent restartServiceIntent = new Intent(getApplicationContext(), NotificationStickyService.class);
            // setPackage keeps the restart intent inside this app.
            restartServiceIntent.setPackage(getPackageName());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26+ the restarted service has to call startForeground, which its
                // onStartCommand does.
                startForegroundService(restartServiceIntent);
            } else {
                startService(restartServiceIntent);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to restart NotificationStickyService onTaskRemoved", e);
        }
    }
}
