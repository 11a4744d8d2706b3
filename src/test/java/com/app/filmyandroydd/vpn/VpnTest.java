/*
 * Drives the VPN feature end to end under Robolectric. It covers the server list read from the
 * preferences cache, the foreground VlessVpnService session, and the two screens for picking a
 * server: a bottom sheet on phones and a full activity on television. Each test starts with three
 * cached servers. It requests starts through VlessVpnService.startVpn or stopVpn, then hands the
 * recorded start intent to the service through deliver, because Robolectric records started
 * services rather than running them. State is read back through static getters and listeners.
 * await polls while idling the main looper, since some of the work finishes on other threads.
 */
package com.app.filmyandroydd.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.filmyandroydd.MainActivity;
import com.app.filmyandroydd.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class VpnTest {
    /**
     * REALITY and TLS_WS are shared by the cache seed and by the direct connects, so the
     * assertions can compare the URI a start intent carries.
     */
    private static final String REALITY = "vless://b831381d-6324-4d53-ad4f-8cda48b30811@de.example:443?security=reality&pbk=KEY&sni=de.example";
    private static final String TLS_WS = "vless://b831381d-6324-4d53-ad4f-8cda48b30811@us.example:443?security=tls&type=ws&path=%2Fws";
    /**
     * There are three entries: de1 lasts 15 minutes, us1 has 0 minutes (treated as unlimited), and
     * qq1 has no duration and a country code with no flag of its own.
     */
    private static final String SERVERS = "[{\"id\":\"de1\",\"name\":\"Germany\",\"uri\":\"" + REALITY + "\",\"country\":\"de\",\"duration_minutes\":15},"
            + "{\"id\":\"us1\",\"name\":\"USA\",\"uri\":\"" + TLS_WS + "\",\"country\":\"us\",\"duration_minutes\":0},"
            + "{\"id\":\"qq1\",\"name\":\"Elsewhere\",\"uri\":\"" + REALITY + "\",\"country\":\"qq\"}]";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This list holds every controller built here. deliver reuses element 0, so it never grows
     * past one.
     */
    private final List<ServiceController<VlessVpnService>> services = new ArrayList<>();

    @Before
    public void seedCache() {
        // commit writes synchronously, so the cache is in place before the test body reads it
        // through VlessRepository.
        app.getSharedPreferences("vless_vpn_prefs", Context.MODE_PRIVATE).edit().putString("cached_servers_json", SERVERS).commit();
    }

    @After
    public void endSessions() {
        for (ServiceController<VlessVpnService> service : services) service.destroy();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Polls up to 500 times, idling the main looper and sleeping 10 ms each round, which is about
     * five seconds of wall time. It then asserts once more, so a timeout fails with the condition
     * still false.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Creates the service, or hands the intent to the running one, as the system does. */
    private ServiceController<VlessVpnService> deliver(Intent intent) {
        // The first call builds the service with the intent and runs onCreate. Later calls send
        // onStartCommand to that same instance, so a second CONNECT or a DISCONNECT reaches the
        // running session.
        if (services.isEmpty()) services.add(Robolectric.buildService(VlessVpnService.class, intent).create());
        return services.get(0).withIntent(intent).startCommand(0, services.size());
    }

    /**
     * startVpn only records a start request. nextVpnStart takes it from the queue and deliver runs
     * it, using a server named "Test" with country "de" and route "all".
     */
    private ServiceController<VlessVpnService> connect(String uri, int minutes) {
        VlessVpnService.startVpn(app, new VlessServer("id", "Test", uri, "de", minutes, "all"));
        return deliver(nextVpnStart());
    }

    /** The next start of the VPN service that the app has asked for, passing over other services. */
    private Intent nextVpnStart() {
        Intent intent;
        do {
            // getNextStartedService removes each intent it returns, so starts of other services
            // are dropped for good. A VPN start must already have been requested.
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(VlessVpnService.class.getName()));
        return intent;
    }

    /**
     * Lists the views in depth-first pre-order: the root first, then each child's subtree in child
     * order.
     */
    private static List<View> views(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }

    /**
     * Matches the whole text exactly. A missing label throws AssertionError, so calling this
     * without using the result asserts that the text is on screen.
     */
    private static TextView text(View root, String text) {
        for (View v : views(root)) {
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        }
        throw new AssertionError("no view reads " + text);
    }

    /**
     * Climbs from the label to its nearest clickable ancestor, which is the tappable card row that
     * holds the icons.
     */
    private static ViewGroup card(View root, String name) {
        View v = text(root, name);
        while (!v.isClickable()) v = (View) v.getParent();
        return (ViewGroup) v;
    }

    private static int imageRes(ViewGroup card) {
        // The flag is expected as the card's first child. The result is the drawable resource id
        // it was inflated from, so it can be compared with R.drawable values.
        return shadowOf(((ImageView) card.getChildAt(0)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void serverListFallsBackToTheCache() throws Exception {
        List<List<VlessServer>> results = new ArrayList<>();
        // This starts as true, so the later assertFalse proves that the callback wrote the flag.
        boolean[] fromNetwork = {true};
        VlessRepository.fetchServers(app, (servers, network) -> {
            results.add(servers);
            fromNetwork[0] = network;
        });
        await(() -> !results.isEmpty());
        // The test expects the list to come from the seeded cache, with the network flag reported
        // as false.
        assertFalse(fromNetwork[0]);
        List<VlessServer> servers = results.get(0);
        assertEquals(3, servers.size());
        assertEquals("Germany", servers.get(0).name);
        assertEquals(REALITY, servers.get(0).uri);
        // 15 minutes should read "15 min", and 0 minutes should count as unlimited.
        assertEquals("15 min", servers.get(0).getDurationLabel());
        assertTrue(servers.get(1).isUnlimited());
    }

    @Test
    public void cachedEntriesFollowTheParsingRules() {
        // The entry without a uri and the bare number 7 should be dropped. Entry b keeps defaults
        // for its missing fields, and entry c has an empty name and a negative duration.
        app.getSharedPreferences("vless_vpn_prefs", Context.MODE_PRIVATE).edit().putString("cached_servers_json",
                "[{\"id\":\"a\",\"name\":\"No uri\"}, 7, {\"id\":\"b\",\"uri\":\"" + REALITY + "\",\"country\":\" DE \"},"
                        + "{\"id\":\"c\",\"name\":\"\",\"uri\":\"" + TLS_WS + "\",\"duration_minutes\":-5}]").commit();
        List<VlessServer> servers = VlessRepository.getCachedServers(app);
        assertEquals(2, servers.size());
        // Fallback names follow each entry's 1-based position in the raw array, counting dropped
        // entries: b at index 2 becomes "Server 3", c at index 3 becomes "Server 4". " DE " is
        // trimmed and lowercased, and a missing duration gives 15.
        assertEquals("Server 3", servers.get(0).name);
        assertEquals("de", servers.get(0).country);
        assertEquals(15, servers.get(0).durationMinutes);
        assertEquals("all", servers.get(0).targetRoute);
        assertEquals("Server 4", servers.get(1).name);
        assertEquals("xx", servers.get(1).country);
        assertEquals("Unlimited", servers.get(1).getDurationLabel());

        // Unparseable JSON should yield an empty list rather than an exception.
        app.getSharedPreferences("vless_vpn_prefs", Context.MODE_PRIVATE).edit().putString("cached_servers_json", "{broken").commit();
        assertTrue(VlessRepository.getCachedServers(app).isEmpty());
    }

    @Test
    public void sessionConnectsCountsDownAndEndsFromTheNotification() throws Exception {
        List<VlessVpnService.State> states = new ArrayList<>();
        // The listener registry is static, so this listener is removed in finally; otherwise it
        // would keep collecting states during later tests.
        VlessVpnService.StateListener listener = (state, name, remaining, unlimited) -> states.add(state);
        VlessVpnService.addStateListener(listener);
        try {
            ServiceController<VlessVpnService> service = connect(REALITY, 15);
            // The foreground notification is titled "Connecting..." before the session is up.
            assertEquals("Connecting...", shadowOf(service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
            await(() -> VlessVpnService.getCurrentState() == VlessVpnService.State.CONNECTED);
            assertTrue(states.contains(VlessVpnService.State.CONNECTING));
            assertEquals("Test", VlessVpnService.getActiveServerName());
            // 15 minutes × 60 gives 900 seconds.
            assertEquals(900, VlessVpnService.getRemainingSeconds());

            // One second of looper time takes the countdown to 899. That shows as 14:59 in the
            // notification, because 899 = 14 × 60 + 59.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals(899, VlessVpnService.getRemainingSeconds());
            // 4102 is the id the service posts its notification under.
            Notification shown = shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(4102);
            assertEquals("Отключиться: 14:59", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

            // The first notification action's PendingIntent carries the disconnect intent.
            // Delivering it as the system would should end the session and make the service stop
            // itself.
            Intent disconnect = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
            deliver(disconnect);
            ShadowLooper.idleMainLooper();
            assertEquals(VlessVpnService.State.DISCONNECTED, VlessVpnService.getCurrentState());
            assertEquals(VlessVpnService.State.DISCONNECTED, states.get(states.size() - 1));
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
        } finally {
            VlessVpnService.removeStateListener(listener);
        }
    }

    @Test
    public void timedSessionEndsByItself() throws Exception {
        // A 1-minute session is 60 seconds: after 59 it is still connected, and the 60th second
        // ends it with a toast.
        connect(REALITY, 1);
        await(() -> VlessVpnService.getCurrentState() == VlessVpnService.State.CONNECTED);
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertEquals(VlessVpnService.State.CONNECTED, VlessVpnService.getCurrentState());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(VlessVpnService.State.DISCONNECTED, VlessVpnService.getCurrentState());
        assertEquals("VLESS session ended", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Keeps the service's log lines that begin "Xray core " and cuts those 10 characters, leaving
     * words such as "startup" or "shutdown".
     */
    private static List<String> coreLogs() {
        return ShadowLog.getLogsForTag("VlessVpnService").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("Xray core ")).map(msg -> msg.substring(10)).collect(Collectors.toList());
    }

    @Test
    public void aCoreStillStartingIsStoppedWhenTheSessionMovesOn() throws Exception {
        // A slow core: the next start waits in the core's startup callback until released.
        AtomicBoolean holdNext = new AtomicBoolean(true);
        // held tells the test that a startup line has been reached. release lets the blocked
        // logging thread continue.
        Semaphore held = new Semaphore(0), release = new Semaphore(0);
        // Every log line now passes through println. The first "Xray core startup" line after
        // holdNext is armed blocks the thread that logged it, keeping that core mid-startup.
        // getAndSet(false) ensures that only one startup is held per arming.
        ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                if (line.endsWith("Xray core startup") && holdNext.getAndSet(false)) {
                    held.release();
                    release.acquireUninterruptibly();
                }
            }
        };
        try {
            VlessVpnService.startVpn(app, new VlessServer("de1", "Germany", REALITY, "de", 15, "all"));
            deliver(nextVpnStart());
            // Waits until the first core is held inside its startup.
            held.acquire();
            // The new session should reach CONNECTED while the first core is still held. After
            // release, that core is shut down, giving startup, startup, shutdown, and the active
            // server stays "Test" rather than "Germany".
            connect(TLS_WS, 0); // a second CONNECT while the first core is still starting
            await(() -> VlessVpnService.getCurrentState() == VlessVpnService.State.CONNECTED);
            release.release();
            await(() -> coreLogs().equals(List.of("startup", "startup", "shutdown")));
            ShadowLooper.idleMainLooper();
            assertEquals(VlessVpnService.State.CONNECTED, VlessVpnService.getCurrentState());
            assertEquals("Test", VlessVpnService.getActiveServerName());

            // Re-arms the hold for the next core's startup.
            holdNext.set(true);
            connect(REALITY, 15);
            held.acquire();
            // After release, the expected log gains three entries: the shutdown of the running
            // core, the held startup, and that core's shutdown. The state stays DISCONNECTED.
            VlessVpnService.stopVpn(app); // disconnect while the core is still starting
            deliver(nextVpnStart());
            ShadowLooper.idleMainLooper();
            release.release();
            await(() -> coreLogs().equals(List.of("startup", "startup", "shutdown", "shutdown", "startup", "shutdown")));
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals(VlessVpnService.State.DISCONNECTED, VlessVpnService.getCurrentState());
        } finally {
            // Restores the default log output and releases once more, so a thread still blocked in
            // println cannot hang later tests.
            ShadowLog.stream = null;
            release.release();
        }
    }

    @Test
    public void malformedUriEndsDisconnectedWithAToast() throws Exception {
        // This URI has neither a user id nor a port. The parser's error should surface as a toast,
        // and the session should end DISCONNECTED.
        connect("vless://no-port-here", 15);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("VLESS failed: Invalid VLESS URI"));
        assertEquals(VlessVpnService.State.DISCONNECTED, VlessVpnService.getCurrentState());
    }

    @Test
    public void vpnButtonOpensBottomSheetToSelectAndConnect() throws Exception {
        // With the default phone configuration the button opens a BottomSheetDialog, and the
        // window's decor view is searched for its cards.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View button = main.findViewById(R.id.vpn_toggle_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof BottomSheetDialog && dialog.isShowing());
        View sheet = dialog.getWindow().getDecorView();

        // "de" maps to flag_de, and the unknown "qq" falls back to flag_xx.
        assertEquals(R.drawable.flag_de, imageRes(card(sheet, "Germany")));
        assertEquals(R.drawable.flag_xx, imageRes(card(sheet, "Elsewhere")));
        text(sheet, "15 min");
        text(sheet, "Unlimited");
        // Tapping a card stores its id as the selection. Germany is tapped last, so the start
        // intent carries REALITY.
        card(sheet, "USA").performClick();
        assertEquals("us1", VlessRepository.getSelectedServerId(app));
        card(sheet, "Germany").performClick();
        assertEquals("de1", VlessRepository.getSelectedServerId(app));

        text(sheet, "Connect").performClick();
        Intent start = nextVpnStart();
        assertEquals(REALITY, start.getStringExtra(VlessVpnService.EXTRA_SERVER_URI));
        deliver(start);
        await(() -> VlessVpnService.getCurrentState() == VlessVpnService.State.CONNECTED);
        // One second after connecting, 15:00 has become 14:59 in the button label.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        text(sheet, "Disconnect (14:59)").performClick();
        deliver(nextVpnStart());
        ShadowLooper.idleMainLooper();
        // After the disconnect is delivered, the sheet should show "Connect" again.
        text(sheet, "Connect");
        dialog.dismiss();
    }

    @Test
    public void unlimitedServerShowsNoCountdown() throws Exception {
        VlessRepository.setSelectedServerId(app, "us1");
        // The dialog is built directly from the cached servers, and the selected us1 has 0
        // minutes.
        VpnControlDialog dialog = new VpnControlDialog(app, VlessRepository.getCachedServers(app), null);
        dialog.show();
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        text(sheet, "Connect").performClick();
        deliver(nextVpnStart());
        await(() -> VlessVpnService.getCurrentState() == VlessVpnService.State.CONNECTED);
        // Five seconds later the label still reads "Unlimited" rather than a countdown.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(VlessVpnService.isUnlimitedSession());
        text(sheet, "Disconnect (Unlimited)");
        ShadowDialog.getLatestDialog().dismiss();
    }

    @Test
    public void staleSelectionFallsBackToTheFirstServer() {
        // The stored id matches no server, so show should fall back to the first one, save "de1"
        // and put the check icon on Germany's third child.
        VlessRepository.setSelectedServerId(app, "gone");
        new VpnControlDialog(app, VlessRepository.getCachedServers(app), null).show();
        assertEquals("de1", VlessRepository.getSelectedServerId(app));
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(R.drawable.ic_check_circle, shadowOf(((ImageView) card(sheet, "Germany").getChildAt(2)).getDrawable()).getCreatedFromResId());
        ShadowDialog.getLatestDialog().dismiss();
    }

    /**
     * With television qualifiers the button is expected to open VpnServersActivity instead of a
     * bottom sheet.
     */
    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    public void onTelevisionVpnButtonOpensServerScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.vpn_toggle_button).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(VpnServersActivity.class.getName(), open.getComponent().getClassName());

        VpnServersActivity screen = Robolectric.buildActivity(VpnServersActivity.class, open).setup().get();
        View root = screen.getWindow().getDecorView();
        // The refresh button is found by its content description. It is disabled while a refresh
        // is in flight, so awaiting isEnabled waits out the refresh started on open.
        View refresh = views(root).stream().filter(v -> "Refresh servers".contentEquals(String.valueOf(v.getContentDescription()))).findFirst().get();
        await(refresh::isEnabled); // the refresh on open has come back
        ViewGroup usa = card(root, "USA");
        // A focused card is expected to fill its background with #DBEAFE.
        usa.requestFocus();
        assertEquals(Color.parseColor("#DBEAFE"), ((GradientDrawable) usa.getBackground()).getColor().getDefaultColor());
        usa.performClick();
        assertEquals("us1", VlessRepository.getSelectedServerId(app));

        // When a manual refresh gets no reply, the screen should toast and keep the cached list.
        refresh.performClick();
        await(() -> "Could not reach server; showing cached list.".equals(ShadowToast.getTextOfLatestToast()));

        // This screen labels its buttons in Russian: "Подключиться" connects and "Отключиться
        // (Unlimited)" disconnects.
        text(root, "Подключиться").performClick();
        deliver(nextVpnStart());
        await(() -> VlessVpnService.getCurrentState() == VlessVpnService.State.CONNECTED);
        text(root, "Отключиться (Unlimited)").performClick();
        deliver(nextVpnStart());
        ShadowLooper.idleMainLooper();
        text(root, "Подключиться");

        // The Back control is found by its content description, and tapping it should finish the
        // activity.
        views(root).stream().filter(v -> "Back".contentEquals(String.valueOf(v.getContentDescription()))).findFirst().get().performClick();
        assertTrue(screen.isFinishing());
    }
}
