/*
 * Exercises the crash report: MainActivity's handler turns an uncaught exception into an intent
 * for BugTrapActivity. The report screen builds a summary from that intent's url and error extras,
 * copies summary and trace to the clipboard, and restarts at the splash. Apart from the first
 * test, each test builds the report straight from a hand-made intent, so the screen is checked
 * without a real crash.
 */
package com.app.filmyandroydd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BugTrapTest {

    /**
     * setup runs the activity through create, start and resume, so its views are filled from the
     * intent's extras.
     */
    private static BugTrapActivity report(Intent intent) {
        return Robolectric.buildActivity(BugTrapActivity.class, intent).setup().get();
    }

    private static String text(BugTrapActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void uncaughtExceptionOpensReportWithTraceAndPage() {
        // The default handler is process wide, so the previous one is put back in finally;
        // otherwise this test's handler would stay installed for later tests.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            ((WebView) main.findViewById(R.id.webView)).loadUrl("https://example.org/page");

            // Calling the handler on the test thread, which is the main looper's thread here,
            // makes it read the WebView's URL rather than leave the url extra null.
            Thread.getDefaultUncaughtExceptionHandler()
                    .uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(BugTrapActivity.class.getName(), intent.getComponent().getClassName());
            // NEW_TASK lets the report open in a task of its own, apart from the crashed one.
            assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            BugTrapActivity activity = report(intent);
            String summary = text(activity, R.id.tv_error_message);
            // The page line and a blank line come first when a url extra is present, followed by
            // device and version details.
            assertTrue(summary.startsWith("URL: https://example.org/page\n\n"));
            assertTrue(summary.contains("Device: "));
            assertTrue(summary.contains("App Version: 1.0 (1)"));
            String trace = text(activity, R.id.tv_stack_trace);
            assertTrue(trace.startsWith("java.lang.IllegalStateException: boom"));
            // The trace must name this test class, so it is the full printed stack of the
            // exception, not only its message.
            assertTrue(trace.contains("at com.app.filmyandroydd.BugTrapTest"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void reportWithoutUrlLeavesOutTheUrlLine() {
        // Without a url extra the summary starts directly at the device line.
        BugTrapActivity activity = report(new Intent().putExtra("error", "trace"));
        assertTrue(text(activity, R.id.tv_error_message).startsWith("Device: "));
    }

    @Test
    public void copyPutsSummaryAndTraceOnTheClipboard() {
        BugTrapActivity activity = report(new Intent().putExtra("error", "trace").putExtra("url", "https://a.example"));
        activity.findViewById(R.id.btn_copy).performClick();

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip is the on-screen summary and the trace joined by a single newline.
        assertEquals(text(activity, R.id.tv_error_message) + "\ntrace",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Error info copied to clipboard", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restartOpensSplashInAFreshTaskAndCloses() {
        BugTrapActivity activity = report(new Intent().putExtra("error", "trace"));
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.btn_restart).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), intent.getComponent().getClassName());
        // Exactly these two flags: the splash opens in a fresh task with the old stack cleared,
        // and the report finishes itself.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
        assertTrue(activity.isFinishing());
    }
}
