/*
 * Fetches new notifications from a server and shows them. resolveApiEndpoint builds a
 * notifications.php URL from a value decrypted by EncryptionUtils; syncDirect adds the saved since
 * timestamp, sends a GET and, for each item in a success response, posts a high-importance system
 * notification through showNativeNotification. NotificationPrefManager keeps the last created_at
 * seen, so each poll asks only for newer entries. sync wraps syncDirect in a new thread, while the
 * service poll thread and the worker call syncDirect directly. Each posted item is also saved as
 * the latest notification and, when MainActivity has a live instance, shown as an in-app banner.
 */
package com.app.filmyandroydd;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Polls the "notifications.php" API for notifications newer than the last saved
 * timestamp and shows each one as a native system notification with sound and vibration.
 */
public class NotificationSyncManager {
    private static final String TAG = "NotificationSync";
    private static final String CHANNEL_ID = "webnode_tv_notifications_v4";
    private static final String CHANNEL_NAME = "App Notifications";

    /**
     * Turns the decrypted base URL into the notifications endpoint and returns an empty string
     * when decryption yields nothing or throws; syncDirect treats that empty string as a reason to
     * skip the sync.
     */
    public static String resolveApiEndpoint(Context context) {
        String configUrl = Config.WEB_NODE_NOTIFICATIONS_API_URL;
        // 1. First check runtime override
        if (configUrl != null && !configUrl.trim().isEmpty()) {
            return configUrl.trim();
        }
        
        // 2. Fallback to encrypted dynamic config
        try {
            String encryptedUrl = Config.DYNAMIC_CONFIG_URL;
            // A null or blank result skips the URL building and falls through to the empty return.
            String decryptedUrl = EncryptionUtils.decrypt(encryptedUrl);
            if (decryptedUrl != null && !decryptedUrl.trim().isEmpty()) {
                Uri parsed = Uri.parse(decryptedUrl);
                // A URL without a scheme defaults to http.
                String scheme = parsed.getScheme() != null ? parsed.getScheme() : "http";
                String authority = parsed.getAuthority();
                
                String path = parsed.getPath() != null ? parsed.getPath() : "";
                String newPath = path;
                // Path examples: /api/router.php becomes /api/notifications.php, /api becomes
                // /api/notifications.php, /api/ gains only the file name, and a path already
                // ending in notifications.php is kept as is.
                if (path.endsWith("router.php")) {
                    newPath = path.substring(0, path.length() - "router.php".length()) + "notifications.php";
                } else if (!path.endsWith("notifications.php")) {
                    if (!path.endsWith("/")) {
                        newPath = path + "/";
                    }
                    newPath = newPath + "notifications.php";
                }
                
                // Build the endpoint URL with the api query parameter
                Uri.Builder builder = new Uri.Builder()
                        .scheme(scheme)
                        .encodedAuthority(authority) // keep exactly as returned (e.g., port included)
                        .path(newPath) // path gets encoded by the builder
                        .appendQueryParameter("api", "1");
                return builder.build().toString();
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "Failed to resolve API endpoint from dynamic config", e);
        }
        return "";
    }

    /**
     * Main sync point, run in a background thread to check for new notifications from the server.
     */
    public static void sync(Context context) {
        // The application context keeps the thread from holding an Activity or Service reference;
        // the boolean result is discarded.
        new Thread(() -> syncDirect(context.getApplicationContext())).start();
    }

    /**
     * Core network poll executed directly on the calling background thread.
     * Used by WorkManager and Foreground Service threads.
     */
    public static boolean syncDirect(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = null;
        if (pm != null) {
            try {
                // The 10 s lock covers one poll, whose connect and read timeouts are 8 s each, and
                // expires by itself if the release never runs.
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WebNodeNotification:SyncDirectWakeLock");
                wakeLock.acquire(10000); // 10 seconds
            } catch (Exception e) {
                android.util.Log.e(TAG, "Failed to acquire wakeLock", e);
            }
        }
        HttpURLConnection conn = null;
        try {
            String baseEndpoint = resolveApiEndpoint(context);
            if (baseEndpoint.isEmpty()) {
                android.util.Log.w(TAG, "Cannot sync: API endpoint could not be resolved.");
                // Returns false before any network work; the finally block still releases the wake
                // lock.
                return false;
            }

            // since is the created_at of the last item processed, so the server is asked only for
            // newer entries.
            long lastTimestamp = NotificationPrefManager.getLastNotificationTimestamp(context);
            android.util.Log.d(TAG, "Checking notifications newer than timestamp: " + lastTimestamp);

            // Build the polling query with Uri.Builder
            Uri parsed = Uri.parse(baseEndpoint);
            Uri.Builder builder = parsed.buildUpon();
            
            // Append parameters
            builder.appendQueryParameter("since", String.valueOf(lastTimestamp));
            
            String route = Config.WEB_NODE_NOTIFICATIONS_ROUTE;
            if (!route.trim().isEmpty()) {
                builder.appendQueryParameter("route", route.trim());
            }
            String finalUrl = builder.build().toString();
            android.util.Log.d(TAG, "Polling URL: " + finalUrl);

            URL url = new URL(finalUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // These timeouts bound each attempt to about 16 s, so the service poll loop and the
            // worker are never held indefinitely.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("Accept", "application/json");

            // Any status other than 200 is logged, and the method returns false.
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined without separators, which JSON parsing tolerates.
                    sb.append(line);
                }
                reader.close();

                String jsonStr = sb.toString().trim();
                android.util.Log.d(TAG, "API Response: " + jsonStr);

                JSONObject root = new JSONObject(jsonStr);
                // Only a status of success, in any letter case, returns true, even when there are
                // no items; a parse error or any other status ends in false.
                if ("success".equalsIgnoreCase(root.optString("status"))) {
                    JSONArray notificationsArray = root.optJSONArray("notifications");
                    if (notificationsArray != null && notificationsArray.length() > 0) {
                        for (int i = 0; i < notificationsArray.length(); i++) {
                            JSONObject item = notificationsArray.getJSONObject(i);
                            String idStr = item.optString("id");
                            String title = item.optString("title");
                            String message = item.optString("message");
                            String deepLinkUrl = item.optString("url"); // Extracts optional link!
                            // A missing created_at reads as 0.
                            long createdAt = item.optLong("created_at", 0);

                            // Fire native system notification with vibration and sound
                            int notifId = idStr.hashCode();
                            showNativeNotification(context, notifId, title, message, deepLinkUrl);

                            // Update last notification timestamp
                            NotificationPrefManager.setLastNotificationTimestamp(context, createdAt);
                        }
                    }
                    return true;
                }
            } else {
                android.util.Log.e(TAG, "HTTP error during notification sync: " + responseCode);
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error checking notifications", e);
        } finally {
            // Disconnecting closes the response stream and its socket, also after a failed read.
            if (conn != null) conn.disconnect();
            if (wakeLock != null && wakeLock.isHeld()) {
                try {
                    wakeLock.release();
                } catch (Exception ignored) {}
            }
        }
        return false;
    }

    /**
     * Makes sure the high-importance channel exists, posts the notification, saves it as the
     * latest, then mirrors it to the in-app banner.
     */
    private static void showNativeNotification(Context context, int notificationId, String title, String message, String deepLinkUrl) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        // Vibrates 300ms, pauses 200ms, vibrates 300ms
        long[] vibratePattern = new long[]{0, 300, 200, 300};

        // Create Channel for Android Oreo+ with Heads-up / Floating Notification support
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel existingChannel = manager.getNotificationChannel(CHANNEL_ID);
            // Recreating a channel cannot raise its importance, so a lower-importance channel is
            // deleted first and rebuilt at IMPORTANCE_HIGH; a channel already at high importance
            // is reused.
            if (existingChannel != null && existingChannel.getImportance() < NotificationManager.IMPORTANCE_HIGH) {
                manager.deleteNotificationChannel(CHANNEL_ID);
            }

            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH // Enables Heads-up floating popup!
            );
            channel.setDescription("Important notifications and updates");
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setVibrationPattern(vibratePattern);
            channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
            manager.createNotificationChannel(channel);
        }

        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP delivers the intent to a MainActivity already on top instead
        // of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Pass the link so MainActivity can open it when tapped
        if (deepLinkUrl != null && !deepLinkUrl.trim().isEmpty()) {
            intent.putExtra("ONESIGNAL_URL", deepLinkUrl.trim());
        }

        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // A request code per notification keeps each item's link extra separate; with one shared
        // code, FLAG_UPDATE_CURRENT would overwrite the earlier links.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, flags);

        // On API 26+ sound and vibration come from the channel; the builder's sound and vibration
        // values apply on older versions.
        Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher) // default icon
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_MAX) // Essential for Heads-up mode!
                .setCategory(NotificationCompat.CATEGORY_EVENT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setVibrate(vibratePattern)
                .setDefaults(NotificationCompat.DEFAULT_ALL) // Includes sound + lights!
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        if (defaultSound != null) {
            builder.setSound(defaultSound);
        }

        // Save latest notification in preferences
        NotificationPrefManager.saveLatestNotification(context, title, message, deepLinkUrl, true);

        manager.notify(notificationId, builder.build());
        android.util.Log.d(TAG, "Posted native system notification: " + title);

        // Also show the in-app banner if the activity is alive
        try {
            // The banner shows only when a static instance exists and is not finishing; any
            // failure is only logged, and the system notification already posted stays.
            MainActivity activity = MainActivity.getInstance();
            if (activity != null && !activity.isFinishing()) {
                activity.showNotificationBanner(title, message, deepLinkUrl);
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "Failed to display in-app notification banner", e);
        }
    }
}
