/*
 * Builds the script call qqLoginCallback('<token>') by plain string concatenation and evaluates it
 * in the given WebView, ignoring the script's result. A null token arrives as the text null, as
 * AppJobsTest checks.
 */
package helper;

import android.app.Activity;
import android.webkit.WebView;

/**
 * Hands the QQ token to the page's qqLoginCallback; runs on the UI thread.
 */
public class JsLoginCallback implements Runnable {
    private final WebView webView;

    private final String token;

    public JsLoginCallback(Activity activity, WebView webView, String token) {
        this.webView = webView;
        this.token = token;
    }

    @Override
    public void run() {
        webView.evaluateJavascript("qqLoginCallback('" + token + "')", null);
    }
}
