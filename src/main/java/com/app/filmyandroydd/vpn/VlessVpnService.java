/*
 * Runs a foreground service that starts a proxy core from a server URI, sends WebView traffic
 * through it and can end the session after a countdown. The static helpers startVpn and stopVpn
 * send CONNECT or DISCONNECT intents to onStartCommand. connectVless builds the config and starts
 * the core on a worker thread. Back on the main thread it applies the WebView proxy override, and
 * only when that finishes does it publish CONNECTED and start the per-second timer. Session state
 * lives in static volatile fields, read through getters and StateListener callbacks, and
 * disconnectAndStop tears down the timer, core, proxy override, state and service in that order.
 */
package com.app.filmyandroydd.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import com.app.filmyandroydd.MainActivity;
import com.app.filmyandroydd.R;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import libv2ray.CoreCallbackHandler;
import libv2ray.CoreController;
import libv2ray.Libv2ray;

public class VlessVpnService extends Service {

    public static final String ACTION_CONNECT = "com.app.filmyandroydd.vpn.CONNECT";
    public static final String ACTION_DISCONNECT = "com.app.filmyandroydd.vpn.DISCONNECT";
    public static final String EXTRA_SERVER_NAME = "server_name";
    public static final String EXTRA_SERVER_URI = "server_uri";
    public static final String EXTRA_DURATION_MINUTES = "duration_minutes";
    /**
     * Used when a CONNECT intent has no duration extra. A value of 0 or less is treated as an
     * unlimited session by connectVless.
     */
    public static final int DEFAULT_DURATION_MINUTES = 15;

    private static final String CHANNEL_ID = "vless_vpn_channel";
    /**
     * The same id is used by startForeground and updateNotification, so each update replaces the
     * foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 4102;
    private static final String TAG = "VlessVpnService";

    public enum State {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }

    public interface StateListener {
        void onVpnStateChanged(State state, String activeServerName, int remainingSeconds, boolean isUnlimited);
    }

    /**
     * A copy-on-write set lets notifyListeners iterate while callbacks add or remove listeners.
     * Adding the same listener twice keeps one entry.
     */
    private static final Set<StateListener> listeners = new CopyOnWriteArraySet<>();
    private static volatile State currentState = State.DISCONNECTED;
    private static volatile String activeServerName = "";
    /**
     * Holds -1 for unlimited sessions, the seconds left for timed ones, and 0 once disconnected.
     */
    private static volatile int remainingSeconds = 0;
    private static volatile boolean isUnlimited = false;

    public static void addStateListener(StateListener listener) {
        if (listener != null) {
            listeners.add(listener);
            // The new listener gets an immediate snapshot on the caller's thread rather than
            // waiting for the next change. The four fields are read separately, so they can mix
            // values from two updates.
            listener.onVpnStateChanged(currentState, activeServerName, remainingSeconds, isUnlimited);
        }
    }

    public static void removeStateListener(StateListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    public static State getCurrentState() {
        return currentState;
    }

    public static String getActiveServerName() {
        return activeServerName;
    }

    public static int getRemainingSeconds() {
        return remainingSeconds;
    }

    public static boolean isUnlimitedSession() {
        return isUnlimited;
    }

    /**
     * Negative input is clamped to 0, so the -1 of an unlimited session shows 00:00. For example,
     * 125 gives 02:05, and 3600 gives 60:00 because minutes are not wrapped into hours.
     */
    public static String formatCountdown(int totalSeconds) {
        int mins = Math.max(0, totalSeconds) / 60;
        int secs = Math.max(0, totalSeconds) % 60;
        return String.format(Locale.US, "%02d:%02d", mins, secs);
    }

    /**
     * startForegroundService obliges the service to call startForeground. onStartCommand does this
     * for a CONNECT with a non-empty URI; every other path stops the service.
     */
    public static void startVpn(Context ctx, VlessServer server) {
        Intent intent = new Intent(ctx, VlessVpnService.class);
        intent.setAction(ACTION_CONNECT);
        intent.putExtra(EXTRA_SERVER_NAME, server.name);
        intent.putExtra(EXTRA_SERVER_URI, server.uri);
        intent.putExtra(EXTRA_DURATION_MINUTES, server.durationMinutes);
        ContextCompat.startForegroundService(ctx, intent);
    }

    public static void stopVpn(Context ctx) {
        Intent intent = new Intent(ctx, VlessVpnService.class);
        intent.setAction(ACTION_DISCONNECT);
        // If the service is not running, this creates it only to run disconnectAndStop, which
        // stops it again.
        ctx.startService(intent);
    }

    /**
     * Assigned on the connect worker thread, under the service's lock and only while its session is
     * current, and cleared by stopCoreOnly, which may run on the main thread or a background thread.
     */
    private CoreController coreController;
    /**
     * Moved on by each CONNECT, disconnect and destroy on the main thread. A connect worker whose
     * session is no longer current stops its own core and publishes nothing.
     */
    private volatile int session;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Runnable timerRunnable;

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent there is no action to run, so the service stops at once.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        if (ACTION_DISCONNECT.equals(action)) {
            disconnectAndStop(false);
            return START_NOT_STICKY;
        }

        if (ACTION_CONNECT.equals(action)) {
            String serverName = intent.getStringExtra(EXTRA_SERVER_NAME);
            String serverUri = intent.getStringExtra(EXTRA_SERVER_URI);
            int durationMinutes = intent.getIntExtra(EXTRA_DURATION_MINUTES, DEFAULT_DURATION_MINUTES);
            // A missing URI goes through the full teardown, so any earlier session and the
            // published state are reset too.
            if (serverUri == null || serverUri.isEmpty()) {
                disconnectAndStop(false);
                return START_NOT_STICKY;
            }

            // This is called before the worker thread starts, which meets the foreground
            // requirement. A null server name here only affects the notification text.
            startForeground(NOTIFICATION_ID, buildNotification("Connecting...", serverName));
            connectVless(serverName != null ? serverName : "VLESS", serverUri, durationMinutes);
            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    private void connectVless(String serverName, String serverUri, int durationMinutes) {
        // A second CONNECT replaces the running session. The old core is stopped synchronously on
        // the main thread and its timer is cancelled before the new state is published; a core
        // that is still starting is stopped by its own worker.
        final int attempt = ++session;
        stopCoreOnly();
        stopTimer();

        boolean unlimited = (durationMinutes <= 0);
        // For example, 15 minutes gives 900 seconds, while 0 or a negative value gives -1 with
        // unlimited set.
        final int initialSeconds = unlimited ? -1 : durationMinutes * 60;

        updateState(State.CONNECTING, serverName, initialSeconds, unlimited);

        new Thread(() -> {
            try {
                String configJson = VlessUriParser.buildXrayConfigJson(serverUri);
                // The core environment is rooted at the app's private files directory.
                Libv2ray.initCoreEnv(getFilesDir().getAbsolutePath(), "");

                CoreController controller = Libv2ray.newCoreController(new CoreCallbackHandler() {
                    @Override
                    public long startup() {
                        Log.d(TAG, "Xray core startup");
                        return 0;
                    }

                    @Override
                    public long shutdown() {
                        Log.d(TAG, "Xray core shutdown");
                        return 0;
                    }

                    @Override
                    public long onEmitStatus(long code, String msg) {
                        Log.d(TAG, "Xray status [" + code + "]: " + msg);
                        return 0;
                    }
                });

                // The proxy step below is scheduled only if startLoop returns without throwing; an
                // exception goes to the catch block instead.
                controller.startLoop(configJson, 0);
                synchronized (this) {
                    if (attempt != session) {
                        controller.stopLoop();
                        return;
                    }
                    coreController = controller;
                }
                // The override is set on the main thread, and CONNECTED is published only in its
                // completion callback. Listeners therefore never see CONNECTED before WebView
                // routing is in place.
                mainHandler.post(() -> {
                    if (attempt != session) return;
                    applyWebViewProxy(() -> {
                        if (attempt != session) return;
                        updateState(State.CONNECTED, serverName, initialSeconds, unlimited);
                        updateNotification();
                        if (!unlimited) {
                            startCountdownTimer();
                        }
                    });
                });
            } catch (Exception e) {
                Log.e(TAG, "Failed to start VLESS core", e);
                // The toast and the teardown are posted to the main thread, and the teardown
                // resets the state to DISCONNECTED and stops the service.
                mainHandler.post(() -> {
                    if (attempt != session) return;
                    Toast.makeText(getApplicationContext(), "VLESS failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    disconnectAndStop(false);
                });
            }
        }).start();
    }

    private void applyWebViewProxy(Runnable onDone) {
        // Without override support, the session still reports CONNECTED but WebView traffic is not
        // redirected.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            Log.w(TAG, "WebView PROXY_OVERRIDE is not supported on this device WebView");
            onDone.run();
            return;
        }

        // Route WebView traffic through the local Xray proxy, falling back to direct
        ProxyConfig config = new ProxyConfig.Builder()
                .addProxyRule("127.0.0.1:" + VlessUriParser.LOCAL_HTTP_PORT)
                .addDirect()
                .build();
        // Passing mainHandler::post as the executor makes onDone run on the main thread.
        ProxyController.getInstance().setProxyOverride(config, mainHandler::post, onDone);
    }

    private void clearWebViewProxy() {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) return;
        try {
            // The empty completion callback means nothing waits for the override to be cleared.
            ProxyController.getInstance().clearProxyOverride(mainHandler::post, () -> {
            });
        } catch (Exception e) {
            Log.w(TAG, "Error clearing WebView proxy override", e);
        }
    }

    private void startCountdownTimer() {
        stopTimer();
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                // Stops a pending tick after a disconnect or a switch to unlimited without
                // rescheduling it.
                if (currentState != State.CONNECTED || isUnlimited) return;
                // With 900 seconds, ticks count down to 1 after about 899 seconds. The next tick
                // then disconnects, so 00:00 is never shown while connected.
                if (remainingSeconds <= 1) {
                    disconnectAndStop(true);
                    return;
                }
                remainingSeconds--;
                notifyListeners();
                updateNotification();
                // The runnable reschedules itself one second after each run, so handler delays add
                // up instead of holding a fixed rate.
                mainHandler.postDelayed(this, 1000L);
            }
        };
        mainHandler.postDelayed(timerRunnable, 1000L);
    }

    private void stopTimer() {
        if (timerRunnable != null) {
            // run reposts the same instance, so removing that instance also cancels a pending
            // repost.
            mainHandler.removeCallbacks(timerRunnable);
            timerRunnable = null;
        }
    }

    private synchronized void stopCoreOnly() {
        if (coreController != null) {
            try {
                coreController.stopLoop();
            } catch (Exception e) {
                Log.w(TAG, "Error stopping Xray core", e);
            }
            // The field is cleared even if stopLoop threw, so a later stop does not retry the same
            // controller.
            coreController = null;
        }
    }

    private void disconnectAndStop(boolean expired) {
        session++;
        stopTimer();
        // The core is stopped off the main thread, and the posted cleanup below does not wait for
        // it to finish.
        new Thread(this::stopCoreOnly).start();
        mainHandler.post(() -> {
            clearWebViewProxy();
            updateState(State.DISCONNECTED, "", 0, false);
            if (expired) {
                Toast.makeText(getApplicationContext(), "VLESS session ended", Toast.LENGTH_SHORT).show();
            }
            // STOP_FOREGROUND_REMOVE also removes the ongoing notification before the service
            // stops itself.
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        });
    }

    /**
     * The fields are written one at a time without a lock. Listeners see whatever values are
     * current when the posted notification runs.
     */
    private void updateState(State state, String serverName, int remSeconds, boolean unlimited) {
        currentState = state;
        activeServerName = serverName != null ? serverName : "";
        remainingSeconds = remSeconds;
        isUnlimited = unlimited;
        notifyListeners();
    }

    private void notifyListeners() {
        // The fields are read when the runnable executes, not when it is posted, so quick
        // successive updates can deliver the latest values several times.
        mainHandler.post(() -> {
            for (StateListener l : listeners) {
                l.onVpnStateChanged(currentState, activeServerName, remainingSeconds, isUnlimited);
            }
        });
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26; below that the builder's channel id is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "VLESS VPN Status",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Shows active VLESS VPN connection status and timer");
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    private void updateNotification() {
        // The title switches on CONNECTED, and the text shows either a fixed unlimited label or
        // the countdown from formatCountdown.
        String title = currentState == State.CONNECTED
                ? "«Включено»: " + activeServerName
                : "VLESS Connecting...";
        String content = isUnlimited
                ? "Unlimited session"
                : "Отключиться: " + formatCountdown(remainingSeconds);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, buildNotification(title, content));
        }
    }

    private Notification buildNotification(String title, String content) {
        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request codes 0 and 1 keep the open and stop PendingIntents distinct, so neither
        // overwrites the other.
        PendingIntent openPending = PendingIntent.getActivity(
                this,
                0,
                openIntent,
                PendingIntent.FLAG_IMMUTABLE
        );

        Intent stopIntent = new Intent(this, VlessVpnService.class);
        stopIntent.setAction(ACTION_DISCONNECT);
        PendingIntent stopPending = PendingIntent.getService(
                this,
                1,
                stopIntent,
                PendingIntent.FLAG_IMMUTABLE
        );

        // setOnlyAlertOnce stops the per-second countdown updates from alerting again, and the
        // action sends ACTION_DISCONNECT back to this service.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(content)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(openPending)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Отключить", stopPending)
                .build();
    }

    @Override
    public void onDestroy() {
        // Repeats the teardown because the service can be destroyed without going through
        // disconnectAndStop. stopTimer and stopCoreOnly both check for null, so running them again
        // after a disconnect finds nothing left to stop.
        session++;
        stopTimer();
        new Thread(this::stopCoreOnly).start();
        clearWebViewProxy();
        updateState(State.DISCONNECTED, "", 0, false);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; callers use the intents and the static state and listeners
        // instead.
        return null;
    }
}
