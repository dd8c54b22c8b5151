/*
 * Runs the app's start-up under Robolectric and prints each step: the launcher activity, whether
 * it has finished after the delay, the URL that MainActivity loaded and the methods of JsBridge.
 * It asserts nothing, so it reports rather than fails. A missing started activity or a missing
 * bridge still throws a NullPointerException.
 */
package com.elrelio.dm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.elrelio.dm.activity.MainActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start (README): Robolectric, as Android would, opens the manifest's launcher activity,
 * lets the splash's 3000 ms pass and opens what it starts. Not a test; the test command skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static Activity open(Intent intent) throws ClassNotFoundException {
        // Resolves the started intent's component class by name, so open works for whatever
        // activity the previous step launched.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println("On screen: " + type.getSimpleName());
        return activity;
    }

    @Test
    public void start() throws Exception {
        Activity splash = open(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.elrelio.dm"));
        // Advances the main looper by 3000 ms so that the splash's delayed hand-over runs.
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        System.out.println("Splash finished: " + splash.isFinishing());
        WebView portal = ((MainActivity) open(shadowOf(splash).getNextStartedActivity())).webView;
        System.out.println("Page loaded: " + shadowOf(portal).getLastLoadedUrl());
        Object bridge = shadowOf(portal).getJavascriptInterface("JsBridge");
        System.out.print("JS interface JsBridge: " + bridge.getClass().getName() + " with");
        // getDeclaredMethods lists only the methods declared on the bridge class itself, in no
        // fixed order.
        for (java.lang.reflect.Method method : bridge.getClass().getDeclaredMethods()) {
            System.out.print(" " + method.getName() + "()");
        }
        System.out.println();
    }
}
