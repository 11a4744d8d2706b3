/*
 * Checks the launch path in one pass: the splash, moved past its timeout, asks for MainActivity
 * and finishes, and a MainActivity built from that same intent loads Config.HOME_URL and registers
 * itself as the live instance.
 */
package com.app.filmyandroydd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;


@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void splashGivesWayToMainActivityLoadingHomeUrl() {
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Advancing the main looper's clock by exactly the timeout runs the splash's delayed post
        // without any real waiting.
        ShadowLooper.idleMainLooper(Config.SPLASH_TIMEOUT, TimeUnit.MILLISECONDS);

        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        // Building from the recorded intent rather than a new one shows that the splash passes no
        // link extra, so the home page is what loads.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        WebView webView = main.findViewById(R.id.webView);
        assertEquals(Config.HOME_URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(main, MainActivity.getInstance());
    }
}
