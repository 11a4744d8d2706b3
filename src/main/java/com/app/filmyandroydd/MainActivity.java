/*
 * The web-view shell: shows Config.HOME_URL, or the link of a tapped notification, in its WebView.
 * While it lives it is the app's crash reporter's source of the current page and the target of
 * the in-app notification banner; coming to the foreground starts the notification polling, and
 * its VPN button opens the server list.
 */
package com.app.filmyandroydd;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.app.filmyandroydd.vpn.VlessRepository;
import com.app.filmyandroydd.vpn.VpnControlDialog;
import com.app.filmyandroydd.vpn.VpnServersActivity;

import java.io.PrintWriter;
import java.io.StringWriter;

public class MainActivity extends AppCompatActivity {
    private static final String EXTRA_URL = "ONESIGNAL_URL";

    private static volatile MainActivity instance;

    private WebView webView;
    private TextView notificationBanner;

    /** The live MainActivity, or null when none is created. */
    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webView);
        if (Config.BUGTRAP_ENABLED) {
            installCrashReporter();
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra(EXTRA_URL);
        webView.loadUrl(url != null ? url : Config.HOME_URL);

        View vpnButton = findViewById(R.id.vpn_toggle_button);
        vpnButton.setVisibility(Config.VPN_SHOW_FLOATING_BUTTON ? View.VISIBLE : View.GONE);
        vpnButton.setOnClickListener(v -> openVpn());

        if (Config.WEB_NODE_NOTIFICATIONS_ENABLED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String url = intent.getStringExtra(EXTRA_URL);
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Config.WEB_NODE_NOTIFICATIONS_ENABLED) {
            // The user is back, so a service that timed out earlier may run again.
            NotificationStickyService.resetTimeoutState();
            NotificationStickyService.start(this);
        }
        if (NotificationPrefManager.hasUnreadNotification(this)) {
            showNotificationBanner(NotificationPrefManager.getLatestTitle(this),
                    NotificationPrefManager.getLatestMessage(this),
                    NotificationPrefManager.getLatestUrl(this));
        }
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Shows a banner over the top of the page; safe to call from any thread. Tapping it opens its
     * url, when it has one, and marks the latest notification read.
     */
    public void showNotificationBanner(String title, String message, String url) {
        runOnUiThread(() -> {
            if (notificationBanner == null) {
                notificationBanner = new TextView(this);
                notificationBanner.setTextColor(Color.WHITE);
                notificationBanner.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                notificationBanner.setPadding(dp(16), dp(12), dp(16), dp(12));
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(Color.parseColor("#0F172A"));
                bg.setCornerRadius(dp(12));
                notificationBanner.setBackground(bg);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
                lp.setMargins(dp(12), dp(12), dp(12), 0);
                ((ViewGroup) findViewById(android.R.id.content)).addView(notificationBanner, lp);
            }
            notificationBanner.setText(title + "\n" + message);
            notificationBanner.setOnClickListener(v -> {
                if (url != null && !url.trim().isEmpty()) {
                    webView.loadUrl(url.trim());
                }
                NotificationPrefManager.setUnreadStatus(this, false);
                notificationBanner.setVisibility(View.GONE);
            });
            notificationBanner.setVisibility(View.VISIBLE);
        });
    }

    /** On a television the full server screen, elsewhere the bottom sheet. */
    private void openVpn() {
        int uiModeType = getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
        if (uiModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
            VpnServersActivity.launch(this);
        } else {
            new VpnControlDialog(this, VlessRepository.getCachedServers(this), null).show();
        }
    }

    /**
     * An uncaught exception opens the crash report in a new task with the trace and the current
     * page, then ends the process.
     */
    private void installCrashReporter() {
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            StringWriter trace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(trace));
            Intent intent = new Intent(getApplicationContext(), BugTrapActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("error", trace.toString());
            // WebView may only be read on the main thread.
            intent.putExtra("url", Looper.myLooper() == Looper.getMainLooper() ? webView.getUrl() : null);
            startActivity(intent);
            android.os.Process.killProcess(android.os.Process.myPid());
        });
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }
}
