/*
 * Supplies the VPN server list and a few stored choices, all kept in one private SharedPreferences
 * file. fetchServers resolves the API endpoint and runs a GET on a background thread. A 200 reply
 * whose status is "success" first has its servers array stored as the cache and is then parsed.
 * Every other outcome, including an empty endpoint, falls back to parsing that cached array. Both
 * paths deliver the list through a main-looper Handler, so the callback always runs on the UI
 * thread with a flag saying whether the data is fresh.
 */
package com.app.filmyandroydd.vpn;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.app.filmyandroydd.Config;
import com.app.filmyandroydd.EncryptionUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the VLESS server list from the vless.php API, with a local JSON cache.
 */
public class VlessRepository {

    private static final String TAG = "VlessRepository";
    /**
     * One preferences file holds the server cache, the selected server id and the
     * unlimited-duration flag.
     */
    private static final String PREF_NAME = "vless_vpn_prefs";
    private static final String KEY_CACHED_SERVERS = "cached_servers_json";
    private static final String KEY_SELECTED_SERVER_ID = "selected_server_id";
    private static final String KEY_DURATION_UNLIMITED = "duration_unlimited";

    /** Builds the vless.php API endpoint from the encrypted base URL; returns "" on failure. */
    public static String resolveVlessApiEndpoint() {
        try {
            String enc = Config.DYNAMIC_CONFIG_URL;
            String dec = EncryptionUtils.decrypt(enc);
            if (dec == null || dec.trim().isEmpty()) return "";
            Uri src = Uri.parse(dec.trim());
            // A missing scheme defaults to http. The authority is copied with encodedAuthority so
            // an already-encoded host or port is not escaped a second time.
            String scheme = src.getScheme() != null ? src.getScheme() : "http";
            String authority = src.getAuthority();
            String path = src.getPath() != null ? src.getPath() : "";
            // Only the route parameter of the source URL is carried over. Every other query
            // parameter is dropped, and api=1 is always appended before route.
            String route = src.getQueryParameter("route");
            if (path.endsWith("router.php")) {
                path = path.substring(0, path.length() - "router.php".length()) + "vless.php";
            } else if (!path.endsWith("vless.php")) {
                if (!path.endsWith("/")) path = path + "/";
                path = path + "vless.php";
            }
            Uri.Builder b = new Uri.Builder().scheme(scheme).encodedAuthority(authority).path(path).appendQueryParameter("api", "1");
            if (route != null && !route.trim().isEmpty()) b.appendQueryParameter("route", route.trim());
            return b.build().toString();
        } catch (Exception e) {
            Log.e(TAG, "Failed to resolve VLESS API endpoint", e);
            return "";
        }
    }

    /**
     * fromNetwork is false when the list came from the cache, and that list may be empty.
     */
    public interface FetchCallback {
        void onResult(List<VlessServer> servers, boolean fromNetwork);
    }

    public static void fetchServers(Context context, FetchCallback callback) {
        // The application context is captured so the background thread does not hold on to an
        // Activity.
        final Context app = context.getApplicationContext();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String endpoint = resolveVlessApiEndpoint();
            if (!endpoint.isEmpty()) {
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(endpoint);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    // Connecting and reading each wait at most 6 seconds before throwing, which
                    // sends control to the cache fallback.
                    connection.setConnectTimeout(6000);
                    connection.setReadTimeout(6000);
                    int code = connection.getResponseCode();
                    if (code == 200) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        StringBuilder resp = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) resp.append(line);
                        reader.close();
                        String json = resp.toString().trim();
                        JSONObject root = new JSONObject(json);
                        if ("success".equals(root.optString("status"))) {
                            JSONArray arr = root.optJSONArray("servers");
                            // A success reply without a servers array is treated as empty and
                            // overwrites the cache with no servers.
                            if (arr == null) arr = new JSONArray();
                            // The raw array is cached before parsing. Entries that
                            // parseServersArray drops are therefore still stored, and they are
                            // filtered out again on every cache read.
                            saveCachedServersJson(app, arr.toString());
                            final List<VlessServer> fresh = parseServersArray(arr);
                            main.post(() -> callback.onResult(fresh, true));
                            // Returning here skips the fallback below. A non-200 code, a status
                            // other than success, or any exception reaches it instead.
                            return;
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Network fetch failed, falling back to cache", e);
                } finally {
                    if (connection != null) connection.disconnect();
                }
            }
            final List<VlessServer> cached = getCachedServers(app);
            main.post(() -> callback.onResult(cached, false));
        }).start();
    }

    public static List<VlessServer> getCachedServers(Context context) {
        // An absent cache reads as "[]" and gives an empty list, and corrupt JSON is also turned
        // into an empty list.
        String json = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getString(KEY_CACHED_SERVERS, "[]");
        try {
            return parseServersArray(new JSONArray(json));
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    private static void saveCachedServersJson(Context context, String json) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_CACHED_SERVERS, json)
            .apply();
    }

    /**
     * Entries that are not objects, or that have an empty uri, are skipped. Missing fields default
     * to country xx, 15 minutes and route all. A blank name becomes "Server N" from the 1-based
     * array position, so if entry 0 is skipped, the next unnamed entry is still "Server 2".
     */
    private static List<VlessServer> parseServersArray(JSONArray arr) {
        List<VlessServer> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            String id = o.optString("id", "");
            String name = o.optString("name", "");
            String uri = o.optString("uri", "");
            String country = o.optString("country", "xx");
            int duration = o.optInt("duration_minutes", 15);
            String route = o.optString("target_route", "all");
            if (uri.isEmpty()) continue;
            out.add(new VlessServer(id, name.isEmpty() ? "Server " + (i + 1) : name, uri, country, duration, route));
        }
        return out;
    }

    public static String getSelectedServerId(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getString(KEY_SELECTED_SERVER_ID, "");
    }

    /**
     * Null is stored as the empty string, which is also what getSelectedServerId returns when
     * nothing has been saved.
     */
    public static void setSelectedServerId(Context context, String id) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_SELECTED_SERVER_ID, id != null ? id : "")
            .apply();
    }

    public static boolean isDurationUnlimited(Context context) {
        // Reads as false until setDurationUnlimited has stored a value.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_DURATION_UNLIMITED, false);
    }

    public static void setDurationUnlimited(Context context, boolean unlimited) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_DURATION_UNLIMITED, unlimited)
            .apply();
    }
}
