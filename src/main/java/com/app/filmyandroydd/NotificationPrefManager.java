/*
 * Keeps notification bookkeeping in one private SharedPreferences file. It stores a high-water
 * timestamp of the newest notification handled, plus the title, message, URL and unread flag of
 * the latest one. Every method is static synchronized, so calls lock on the class object and run
 * one at a time within the process. Writes use apply, which updates the in-memory values at once
 * and saves to disk in the background.
 */
package com.app.filmyandroydd;

import android.content.Context;
import android.content.SharedPreferences;

public class NotificationPrefManager {
    private static final String PREF_NAME = "webnode_notification_prefs";
    private static final String KEY_LAST_TIMESTAMP = "last_notification_timestamp";
    private static final String KEY_INITIALIZED = "is_notification_initialized";
    private static final String KEY_LATEST_TITLE = "latest_notification_title";
    private static final String KEY_LATEST_MESSAGE = "latest_notification_message";
    private static final String KEY_LATEST_URL = "latest_notification_url";
    private static final String KEY_HAS_UNREAD = "has_unread_notification";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Timestamps are whole seconds. On the first call, or the first after reset, this stores the
     * current time as the baseline and returns it, so the stored value starts at that moment
     * rather than at 0.
     */
    public static synchronized long getLastNotificationTimestamp(Context context) {
        SharedPreferences prefs = getPrefs(context);

        boolean initialized = prefs.getBoolean(KEY_INITIALIZED, false);

        if (!initialized) {
            // first run - set safety timestamp
            long now = System.currentTimeMillis() / 1000L;

            prefs.edit()
                    .putBoolean(KEY_INITIALIZED, true)
                    .putLong(KEY_LAST_TIMESTAMP, now)
                    .apply();

            return now;
        }

        return prefs.getLong(KEY_LAST_TIMESTAMP, 0);
    }

    public static synchronized void setLastNotificationTimestamp(Context context, long timestamp) {
        SharedPreferences prefs = getPrefs(context);

        long current = prefs.getLong(KEY_LAST_TIMESTAMP, 0);

        // The value only moves forward. With 1700 stored, 1650 or 1700 change nothing and 1750
        // replaces it. Setting the initialized flag here stops a later get from overwriting a
        // value stored before the first get.
        if (timestamp > current) {
            prefs.edit()
                    .putBoolean(KEY_INITIALIZED, true)
                    .putLong(KEY_LAST_TIMESTAMP, timestamp)
                    .apply();
        }
    }

    /**
     * Removes every key, including the latest notification and the unread flag. The next timestamp
     * read then seeds a fresh baseline.
     */
    public static synchronized void reset(Context context) {
        getPrefs(context).edit().clear().apply();
    }


    /**
     * Nulls are stored as empty strings, matching the getters' defaults, so these getters never
     * return null.
     */
    public static synchronized void saveLatestNotification(Context context, String title, String message, String url, boolean unread) {
        getPrefs(context).edit()
                .putString(KEY_LATEST_TITLE, title != null ? title : "")
                .putString(KEY_LATEST_MESSAGE, message != null ? message : "")
                .putString(KEY_LATEST_URL, url != null ? url : "")
                .putBoolean(KEY_HAS_UNREAD, unread)
                .apply();
    }

    public static synchronized void setUnreadStatus(Context context, boolean hasUnread) {
        getPrefs(context).edit().putBoolean(KEY_HAS_UNREAD, hasUnread).apply();
    }

    public static synchronized boolean hasUnreadNotification(Context context) {
        return getPrefs(context).getBoolean(KEY_HAS_UNREAD, false);
    }

    public static synchronized String getLatestTitle(Context context) {
        return getPrefs(context).getString(KEY_LATEST_TITLE, "");
    }

    public static synchronized String getLatestMessage(Context context) {
        return getPrefs(context).getString(KEY_LATEST_MESSAGE, "");
    }

    public static synchronized String getLatestUrl(Context context) {
        return getPrefs(context).getString(KEY_LATEST_URL, "");
    }
}
