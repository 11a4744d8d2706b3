/*
 * The launcher: waits Config.SPLASH_TIMEOUT ms, then opens MainActivity and finishes.
 */
package com.app.filmyandroydd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class SplashScreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Posting to the main looper delays the switch by Config.SPLASH_TIMEOUT milliseconds
        // without blocking the UI thread.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            startActivity(new Intent(this, MainActivity.class));
            // Finishing removes the splash from the back stack, so Back from MainActivity does not
            // return here.
            finish();
        }, Config.SPLASH_TIMEOUT);
    }
}
