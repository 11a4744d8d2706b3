/*
 * The README's start command. Under Robolectric it plays the system's part and no more: it creates
 * the manifest's content providers, sends BOOT_COMPLETED, then fires the alarm that the receiver
 * books, printing the next alarm and the notifications after each. Then it starts the launcher
 * activity as a launcher intent would, runs the main looper's clock past the splash, creates each
 * activity and service that the app asks the system to start, prints what MainActivity shows (the
 * URL loaded, the visible views, the notifications posted) and writes a screenshot to
 * target/start-screenshot.png. It then taps the VPN button and prints the bottom sheet (screenshot
 * target/vpn-sheet.png); when the sheet lists a server it connects, shows the countdown and
 * disconnects. The environment variable WEB_NODE_NOTIFICATIONS_API_URL, when set, is copied into
 * the Config field of that name, and VLESS_CACHED_SERVERS may name a JSON file of servers to stand
 * in the app's preferences as the list that an earlier fetch of vless.php would have cached.
 */
package com.app.filmyandroydd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import com.app.filmyandroydd.vpn.VlessRepository;
import com.app.filmyandroydd.vpn.VlessVpnService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Activity> activities = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Test
    public void start() throws Exception {
        String api = System.getenv("WEB_NODE_NOTIFICATIONS_API_URL");
        if (api != null) Config.WEB_NODE_NOTIFICATIONS_API_URL = api;
        String servers = System.getenv("VLESS_CACHED_SERVERS");
        if (servers != null) {
            app.getSharedPreferences("vless_vpn_prefs", Context.MODE_PRIVATE).edit()
                    .putString("cached_servers_json", new String(Files.readAllBytes(Paths.get(servers)))).commit();
        }
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");

        // The device boots with the app installed: the system delivers BOOT_COMPLETED, then the alarm
        // that the receiver books.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager.ScheduledAlarm alarm = printSync("BOOT_COMPLETED sent");
        if (alarm != null) {
            alarm.operation.send();
            printSync("Alarm fired");
        }

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        app.startActivity(launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        runSystem();
        ShadowLooper.idleMainLooper(Config.SPLASH_TIMEOUT, TimeUnit.MILLISECONDS);
        runSystem();

        // The notification service polls on its own thread: give it a few seconds.
        for (int i = 0; i < 6; i++) {
            Thread.sleep(500);
            ShadowLooper.idleMainLooper();
        }
        MainActivity main = MainActivity.getInstance();
        System.out.println("Activities started: " + activities);
        System.out.println("Services started: " + services.keySet());
        System.out.println("MainActivity WebView URL: " + shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
        System.out.println("Visible views:");
        printViews(main.getWindow().getDecorView(), "  ");
        printNotifications();

        screenshot(main.getWindow().getDecorView(), "target/start-screenshot.png");

        main.findViewById(R.id.vpn_toggle_button).performClick();
        runSystem();
        Dialog sheet = ShadowDialog.getLatestDialog();
        View sheetView = sheet.getWindow().getDecorView();
        System.out.println("VPN bottom sheet:");
        printViews(sheetView, "  ");
        screenshot(sheetView, "target/vpn-sheet.png");
        Button action = null;
        for (View view : all(sheetView)) if (view instanceof Button) action = (Button) view;
        if (!VlessRepository.getCachedServers(app).isEmpty()) {
            action.performClick();
            runSystem();
            for (int i = 0; i < 100 && VlessVpnService.getCurrentState() != VlessVpnService.State.CONNECTED; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            System.out.println("VPN " + VlessVpnService.getCurrentState() + " to " + VlessVpnService.getActiveServerName()
                    + ", button: " + action.getText());
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            System.out.println("One second later, button: " + action.getText());
            action.performClick();
            runSystem();
            System.out.println("VPN " + VlessVpnService.getCurrentState() + ", button: " + action.getText());
        }
        sheet.dismiss();

        for (ServiceController<? extends Service> service : services.values()) service.destroy();
    }

    /** Gives the receiver's sync thread two seconds, then prints the next alarm and the notifications. */
    private ShadowAlarmManager.ScheduledAlarm printSync(String step) throws InterruptedException {
        for (int i = 0; i < 4; i++) {
            Thread.sleep(500);
            ShadowLooper.idleMainLooper();
        }
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        System.out.println(step + "; next alarm in "
                + (alarm == null ? "none" : (alarm.getTriggerAtMs() - System.currentTimeMillis() + 30_000) / 60_000 + " min"));
        printNotifications();
        return alarm;
    }

    private void printNotifications() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            Intent tap = n.contentIntent != null ? shadowOf(n.contentIntent).getSavedIntent() : null;
            System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + (tap != null && tap.hasExtra("ONESIGNAL_URL") ? " | opens " + tap.getStringExtra("ONESIGNAL_URL") : ""));
        }
    }

    private static void screenshot(View view, String path) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + path);
    }

    private static List<View> all(View view) {
        List<View> views = new ArrayList<>();
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views.addAll(all(((ViewGroup) view).getChildAt(i)));
        }
        return views;
    }

    /** Creates each activity and service that the app has asked the system to start. */
    @SuppressWarnings("unchecked")
    private void runSystem() throws ClassNotFoundException {
        ShadowApplication system = shadowOf(app);
        boolean more = true;
        while (more) {
            more = false;
            Intent intent;
            while ((intent = system.getNextStartedActivity()) != null) {
                if (intent.getComponent() == null) {
                    System.out.println("Asked of the system, outside the app: " + intent.getAction());
                    continue;
                }
                Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
                activities.add(Robolectric.buildActivity(type, intent).setup().get());
                more = true;
            }
            while ((intent = system.getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> service = services.get(name);
                if (service == null) {
                    service = Robolectric.buildService((Class<Service>) Class.forName(name), intent).create();
                    services.put(name, service);
                }
                service.withIntent(intent).startCommand(0, 1);
                more = true;
            }
            ShadowLooper.idleMainLooper();
        }
    }

    private static void printViews(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
