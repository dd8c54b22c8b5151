/*
 * Shows the splash image for 3000 ms through a delayed Handler post, then starts MainActivity and
 * finishes itself.
 */
package com.elrelio.dm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.elrelio.dm.R;

public class Splash extends AppCompatActivity {
    private Handler handler;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Created on the main thread, so the delayed runnable runs there too and can start an
        // activity.
        this.handler = new Handler();
        setContentView(R.layout.activity_splash);
        ((ImageView) findViewById(R.id.splashImage)).setImageResource(R.mipmap.splash);
        this.handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                Splash.this.startActivity(new Intent(Splash.this, MainActivity.class));
                Splash.this.finish();
            }
        }, 3000L);
    }

    /**
     * Leaving the splash before the 3000 ms are up cancels the start of MainActivity.
     */
    @Override
    public final void onDestroy() {
        // The null token removes every pending callback and message on this handler, including the
        // delayed start.
        this.handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
