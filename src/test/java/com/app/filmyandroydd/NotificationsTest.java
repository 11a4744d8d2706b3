/*
 * Tests the notification pipeline against a local HTTP server. NotificationSyncManager fetches the
 * items newer than the stored timestamp, posts them and saves the latest; the boot and alarm
 * receiver, the foreground polling service and the periodic WorkManager job each drive that same
 * sync. Each test points Config.WEB_NODE_NOTIFICATIONS_API_URL at a new server and sets the
 * timestamp to 1000. Teardown clears the URL, the route and the service's timeout state, because
 * all three are static and would otherwise outlive the test. Other tests follow what a tapped
 * notification or the in-app banner loads in MainActivity.
 */
package com.app.filmyandroydd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalNotificationsServer server;

    @Before
    public void setUp() throws Exception {
        // Each new server binds a free port, so its URL changes every time and has to be copied
        // into Config.
        server = new LocalNotificationsServer();
        Config.WEB_NODE_NOTIFICATIONS_API_URL = server.url();
        NotificationPrefManager.setLastNotificationTimestamp(app, 1000);
    }

    @After
    public void tearDown() {
        server.close();
        // Left set, the URL would point later tests at a server that is already closed.
        Config.WEB_NODE_NOTIFICATIONS_API_URL = "";
        Config.WEB_NODE_NOTIFICATIONS_ROUTE = "";
        // Left set, the timeout state would keep the next test's start() from asking for the
        // service.
        NotificationStickyService.resetTimeoutState();
    }

    private static String answer(String... items) {
        return "{\"status\":\"success\",\"notifications\":[" + String.join(",", items) + "]}";
    }

    /**
     * The message is always the title plus " message", which later assertions rely on; an empty
     * url gives "url":"".
     */
    private static String item(String id, String title, String url, long createdAt) {
        return "{\"id\":\"" + id + "\",\"title\":\"" + title + "\",\"message\":\"" + title + " message\",\"url\":\""
                + url + "\",\"created_at\":" + createdAt + "}";
    }

    private List<Notification> posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Tests do not rely on posting order, so notifications are looked up by title, and a missing
     * title fails the test.
     */
    private static Notification titled(List<Notification> notifications, String title) {
        for (Notification n : notifications) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return n;
        }
        throw new AssertionError("no notification " + title);
    }

    private static String loadedUrl(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    /**
     * MainActivity adds its banner directly under android.R.id.content, so the first TextView
     * child found there is taken to be the banner.
     */
    private static TextView banner(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof TextView) return (TextView) content.getChildAt(i);
        }
        return null;
    }

    /**
     * The sync may finish after the broadcast returns, so this polls up to about five seconds (500
     * tries of 10 ms) before asserting the exact count.
     */
    private void awaitPosted(int count) throws InterruptedException {
        for (int i = 0; i < 500 && posted().size() < count; i++) Thread.sleep(10);
        assertEquals(count, posted().size());
    }

    private ShadowAlarmManager.ScheduledAlarm nextAlarm() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    /** Starts WorkManager as the manifest's InitializationProvider does in a new process. */
    private void startWorkManager() throws Exception {
        // Clearing WorkManager's static instances and the AppInitializer singleton lets the
        // startup provider initialise again, as in a fresh process, instead of finding the
        // previous test's instances.
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field initializer = AppInitializer.class.getDeclaredField("sInstance");
        initializer.setAccessible(true);
        initializer.set(null, null);
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
    }

    @Test
    public void syncPostsNewerItemsAndAdvancesTheTimestamp() throws Exception {
        server.body = answer(item("1", "Hello", "https://example.org/a", 2000), item("2", "Plain", "", 2001));
        // The first query combines the URL's api=1 with since taken from the stored timestamp of
        // 1000.
        assertTrue(NotificationSyncManager.syncDirect(app));
        assertEquals("api=1&since=1000", server.queries.get(0));

        List<Notification> notifications = posted();
        assertEquals(2, notifications.size());
        Intent tap = shadowOf(titled(notifications, "Hello").contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://example.org/a", tap.getStringExtra("ONESIGNAL_URL"));
        assertEquals("Hello message", titled(notifications, "Hello").extras.getCharSequence(Notification.EXTRA_TEXT));
        // An item with an empty url gets a tap intent with no ONESIGNAL_URL extra at all.
        assertFalse(shadowOf(titled(notifications, "Plain").contentIntent).getSavedIntent().hasExtra("ONESIGNAL_URL"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(titled(notifications, "Hello").getChannelId()).getImportance());

        // Plain, the last and newest item at 2001, becomes the saved latest item, and the
        // timestamp moves to its created_at.
        assertEquals("Plain", NotificationPrefManager.getLatestTitle(app));
        assertTrue(NotificationPrefManager.hasUnreadNotification(app));
        assertEquals(2001, NotificationPrefManager.getLastNotificationTimestamp(app));

        server.body = answer();
        assertTrue(NotificationSyncManager.syncDirect(app));
        // The next query starts at 2001, and an empty answer posts nothing, so the count stays at
        // two.
        assertEquals("api=1&since=2001", server.queries.get(1));
        assertEquals(2, posted().size());
    }

    @Test
    public void routeIsSentWhenSet() {
        // The route is trimmed of spaces and appended after since as route=tv.
        Config.WEB_NODE_NOTIFICATIONS_ROUTE = " tv ";
        assertTrue(NotificationSyncManager.syncDirect(app));
        assertEquals("api=1&since=1000&route=tv", server.queries.get(0));
    }

    @Test
    public void withoutTheOverrideTheSyncIsSkipped() {
        // With the URL empty, syncDirect sends no request and returns false.
        Config.WEB_NODE_NOTIFICATIONS_API_URL = "";
        assertFalse(NotificationSyncManager.syncDirect(app));
        assertTrue(server.queries.isEmpty());
    }

    @Test
    public void errorAnswersPostNothing() {
        // Three failures: an HTTP 500 with a valid body, a body that is not JSON, and JSON whose
        // status is error. None of them may post or move the timestamp.
        String[][] answers = {
                {"500", answer(item("1", "Hello", "", 2000))},
                {"200", "<html>not json</html>"},
                {"200", "{\"status\":\"error\",\"notifications\":[" + item("1", "Hello", "", 2000) + "]}"},
        };
        for (String[] a : answers) {
            server.status = Integer.parseInt(a[0]);
            server.body = a[1];
            // The body serves as the assertion message, so a failure names the answer that was
            // wrongly accepted.
            assertFalse(a[1], NotificationSyncManager.syncDirect(app));
        }
        assertTrue(posted().isEmpty());
        assertEquals(1000, NotificationPrefManager.getLastNotificationTimestamp(app));
    }

    @Test
    public void tappedNotificationOpensItsLink() {
        server.body = answer(item("1", "Hello", "https://example.org/a", 2000), item("2", "Plain", "", 2001));
        NotificationSyncManager.syncDirect(app);
        Intent withLink = shadowOf(titled(posted(), "Hello").contentIntent).getSavedIntent();
        Intent withoutLink = shadowOf(titled(posted(), "Plain").contentIntent).getSavedIntent();

        // A cold start from the tap loads the item's link in onCreate.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, withLink).setup();
        assertEquals("https://example.org/a", loadedUrl(controller.get()));

        // A second tap on the running activity arrives through onNewIntent and replaces the page.
        controller.newIntent(new Intent(withLink).putExtra("ONESIGNAL_URL", "https://example.org/b"));
        assertEquals("https://example.org/b", loadedUrl(controller.get()));
        // An intent without the extra leaves the current page, so /b stays loaded.
        controller.newIntent(withoutLink);
        assertEquals("https://example.org/b", loadedUrl(controller.get()));
    }

    @Test
    public void foregroundStartsPollingServiceThatFallsBackOnTimeout() throws Exception {
        // WorkManager has to be running before the service falls back on it after a timeout.
        startWorkManager();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // onResume only asks for the service; Robolectric records that request, so the test builds
        // the service itself.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(NotificationStickyService.class.getName(), start.getComponent().getClassName());

        ServiceController<NotificationStickyService> service =
                Robolectric.buildService(NotificationStickyService.class, start).create().startCommand(0, 1);
        // The service runs in the foreground under an ongoing notification and polls the server at
        // least once.
        Notification ongoing = shadowOf(service.get()).getLastForegroundNotification();
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(server.awaitQueries(1));

        // onTimeout with the data-sync type is the system telling a foreground service that its
        // allowed time is used up. The service stops itself and books two fallbacks: an alarm for
        // ACTION_SYNC and one unique WorkManager job.
        service.get().onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm();
        assertEquals(NotificationSyncReceiver.ACTION_SYNC, shadowOf(alarm.operation).getSavedIntent().getAction());
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(NotificationSyncWorker.WORK_NAME).get();
        assertEquals(1, work.size());

        // Timed out: no start until the user comes back.
        NotificationStickyService.start(app);
        // After a timeout, start() requests nothing until resetTimeoutState runs, which
        // MainActivity.onResume does, so a pause and resume brings the request back.
        assertNull(shadowOf(app).getNextStartedService());
        main.pause().resume();
        assertNotNull(shadowOf(app).getNextStartedService());
        service.destroy();
    }

    @Test
    public void taskRemovalReschedulesAndRestartsTheService() {
        ServiceController<NotificationStickyService> service = Robolectric.buildService(NotificationStickyService.class).create();
        // Removing the app's task books the next alarm and asks for the service to start again.
        service.get().onTaskRemoved(null);
        assertNotNull(nextAlarm());
        assertEquals(NotificationStickyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        service.destroy();
    }

    @Test
    public void bootAndTheAlarmSyncAndBookTheNextAlarm() throws Exception {
        server.body = answer(item("1", "Booted", "", 2000));
        // The time taken before the broadcast bounds the alarm: it must fall 15 minutes later,
        // with up to five seconds of slack.
        long before = System.currentTimeMillis();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast to the receiver; the post may come later,
        // hence awaitPosted.
        ShadowLooper.idleMainLooper();
        awaitPosted(1);
        titled(posted(), "Booted");
        ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        long delay = alarm.getTriggerAtMs() - before;
        assertTrue(delay >= 15 * 60 * 1000L && delay < 15 * 60 * 1000L + 5000);

        server.body = answer(item("2", "Alarmed", "", 2001));
        // Sending the alarm's PendingIntent stands for the system firing it.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        awaitPosted(2);
        titled(posted(), "Alarmed");
        // The second query starts from 2000, the created_at of the item posted at boot.
        assertEquals("api=1&since=2000", server.queries.get(1));
        // The alarmed sync books a new alarm, no earlier than the one that just fired.
        assertTrue(nextAlarm().getTriggerAtMs() >= alarm.getTriggerAtMs());
    }

    @Test
    public void receiverIgnoresOtherActions() throws Exception {
        // With an unrelated action the receiver books no alarm and sends no query; awaitQueries
        // waits its full five seconds to confirm that no request arrives.
        new NotificationSyncReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(nextAlarm());
        assertFalse(server.awaitQueries(1));
    }

    @Test
    public void periodicWorkIsEnqueuedAndItsWorkRunsTheSync() throws Exception {
        startWorkManager();
        // Scheduling creates exactly one unique work under WORK_NAME, tagged with the worker's
        // class name.
        NotificationSyncWorker.schedulePeriodicSync(app);
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(NotificationSyncWorker.WORK_NAME).get();
        assertEquals(1, work.size());
        assertTrue(work.get(0).getTags().contains(NotificationSyncWorker.class.getName()));

        // What WorkManager does when the work is due: create the worker and run it.
        Executor direct = Runnable::run;
        // A direct executor runs WorkManager's tasks on the test thread, and doWork is called
        // directly, so its request can be checked as soon as it returns.
        WorkerParameters parameters = new WorkerParameters(work.get(0).getId(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, 0, direct, new WorkManagerTaskExecutor(direct),
                WorkerFactory.getDefaultWorkerFactory(), null, null);
        assertEquals(ListenableWorker.Result.success(), new NotificationSyncWorker(app, parameters).doWork());
        assertFalse(server.queries.isEmpty());
    }

    @Test
    public void postedItemShowsAsBannerThatOpensItsLink() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        server.body = answer(item("1", "Hello", "https://example.org/a", 2000));
        // Syncing from another thread checks that the banner is handed over to the UI thread;
        // idling the main looper then runs it.
        Thread poll = new Thread(() -> NotificationSyncManager.syncDirect(app));
        poll.start();
        poll.join();
        ShadowLooper.idleMainLooper();

        // With MainActivity live, the sync shows the latest item as a banner reading the title, a
        // newline, then the message.
        TextView banner = banner(main);
        assertEquals("Hello\nHello message", banner.getText().toString());
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Tapping the banner loads the item's url, marks the item read and hides the banner.
        banner.performClick();
        assertEquals("https://example.org/a", loadedUrl(main));
        assertFalse(NotificationPrefManager.hasUnreadNotification(app));
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void unreadLatestShowsOnResumeAndBannerWithoutLinkKeepsThePage() {
        // An unread item saved before the activity starts is shown by onResume without any sync.
        NotificationPrefManager.saveLatestNotification(app, "Title", "Message", "", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView banner = banner(main);
        assertEquals("Title\nMessage", banner.getText().toString());
        // An empty url leaves HOME_URL loaded, and the tap still marks the item read.
        banner.performClick();
        assertEquals(Config.HOME_URL, loadedUrl(main));
        assertFalse(NotificationPrefManager.hasUnreadNotification(app));
    }

    @Test
    public void timestampStartsAtFirstReadAndOnlyMovesForward() {
        // After reset, the first read sets the baseline to the current time in seconds, so it must
        // fall within one second of now and stay fixed on the next read.
        NotificationPrefManager.reset(app);
        long now = System.currentTimeMillis() / 1000L;
        long baseline = NotificationPrefManager.getLastNotificationTimestamp(app);
        assertTrue(baseline >= now && baseline <= now + 1);
        assertEquals(baseline, NotificationPrefManager.getLastNotificationTimestamp(app));

        // A smaller value is ignored, while a larger one is stored.
        NotificationPrefManager.setLastNotificationTimestamp(app, baseline - 50);
        assertEquals(baseline, NotificationPrefManager.getLastNotificationTimestamp(app));
        NotificationPrefManager.setLastNotificationTimestamp(app, baseline + 50);
        assertEquals(baseline + 50, NotificationPrefManager.getLastNotificationTimestamp(app));

        // A value stored before the first read is kept rather than replaced by the baseline.
        NotificationPrefManager.reset(app);
        NotificationPrefManager.setLastNotificationTimestamp(app, 42);
        assertEquals(42, NotificationPrefManager.getLastNotificationTimestamp(app));
    }
}
