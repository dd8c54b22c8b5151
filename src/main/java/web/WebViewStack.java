/*
 * Keeps every WebView of the app in one static stack and one static layout that are shared across
 * activities. bindJsBridge configures a page and binds each window that page opens in the same
 * way, so every page in the stack carries the same bridge and URL rules. rootLayout must be set
 * before any page opens a window. Nothing here pops pages; removing them is left to callers.
 */
package web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.elrelio.dm.activity.PayActivity;

import java.util.Stack;

/**
 * The portal and the games opened from it, topmost last, in one shared layout.
 */
public class WebViewStack {
    public static FrameLayout rootLayout;

    public static Stack<WebView> pages = new Stack<>();

    /**
     * Carries the bridge as JsBridge. http(s) pages stay in the WebView, any other URL (a pay
     * link) goes to PayActivity, and window.open pushes a new WebView bound the same way.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public static void bindJsBridge(final Activity activity, WebView webView, final Object jsBridge) {
        WebSettings settings = webView.getSettings();
        // Multiple-window support and automatic window opening are both needed for window.open to
        // reach onCreateWindow instead of loading in the current page.
        settings.setJavaScriptEnabled(true);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.addJavascriptInterface(jsBridge, "JsBridge");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String scheme = Uri.parse(url).getScheme();
                if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                    // Returning false lets the WebView load the URL itself. The scheme comparison
                    // ignores case, and a URL with no scheme also goes to PayActivity.
                    return false;
                }
                Bundle data = new Bundle();
                data.putString("url", url);
                activity.startActivity(new Intent(activity, PayActivity.class).putExtra("data", data));
                // Returning true keeps the WebView from loading the URL, so the current page
                // stays.
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                WebView page = new WebView(activity);
                bindJsBridge(activity, page, jsBridge);
                // The new page is added to the shared layout and pushed, so it sits on top; a null
                // rootLayout makes this throw.
                rootLayout.addView(page);
                pages.push(page);
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(page);
                // Sending the message, with the new WebView set in its transport, lets the engine
                // load the opened URL into that WebView.
                resultMsg.sendToTarget();
                return true;
            }
        });
    }
}
