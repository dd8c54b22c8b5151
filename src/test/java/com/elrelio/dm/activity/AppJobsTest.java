/*
 * Robolectric tests that drive MainActivity, Splash and PayActivity and check their effects
 * through shadows: start-up, QQ and WeChat login, opened windows, back handling, pay links, the
 * OEM channel taken from the package comment, and the cached device model. Recording hooks add
 * what they observe to the shared list seen. WebViewStack's static state is reset before each test
 * because it outlives activities and tests.
 */
package com.elrelio.dm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.ImageView;

import com.elrelio.dm.R;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.umeng.commonsdk.UMConfigure;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import common.ListenerManager;
import qqapi.ApiError;
import qqapi.QQApi;
import qqapi.UiListener;
import utils.DeviceInfo;
import web.WebViewStack;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    /**
     * The URL that MainActivity is expected to load first.
     */
    private static final String PORTAL = "https://m.portal.example/bt/h5/newindex";
    /**
     * The broadcast action the refresh receiver is expected to be registered for.
     */
    private static final String WX_REFRESH = "com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP";

    /**
     * Filled by the handler in openGame, the WeChat proxy and the listener in qqAnswer; tests read
     * it after acting.
     */
    private final List<String> seen = new ArrayList<>();

    @Before
    public void emptyStack() {
        WebViewStack.pages.clear();
        WebViewStack.rootLayout = null;
    }

    private static MainActivity start() {
        // setup runs create, start, resume and visible, so the portal is loaded and bound when
        // this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static MainActivity.JsBridge bridge(WebView webView) {
        // Reads back the object the activity registered under the name JsBridge, or null if there
        // is none.
        return (MainActivity.JsBridge) shadowOf(webView).getJavascriptInterface("JsBridge");
    }

    /** Page script's window.open: the engine hands the chrome client a message with a transport. */
    private WebView openGame(WebView opener) {
        // The message's handler records "sent", which shows that onCreateWindow dispatched the
        // message.
        Message message = Message.obtain(new Handler(Looper.getMainLooper(), m -> seen.add("sent")));
        WebView.WebViewTransport transport = opener.new WebViewTransport();
        message.obj = transport;
        assertTrue(shadowOf(opener).getWebChromeClient().onCreateWindow(opener, false, true, message));
        // Runs the dispatched message so that the handler has run before the transport is read.
        ShadowLooper.idleMainLooper();
        return transport.getWebView();
    }

    /** Notes each call made on the activity's WeChat API and hands it on to the real SDK. */
    private void recordWx(MainActivity activity) {
        IWXAPI real = activity.wxApi;
        // A dynamic proxy records the method name and its first argument, or the scope for a
        // SendAuth request, then forwards the call to the original SDK object. Every call recorded
        // here passes at least one argument.
        activity.wxApi = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class}, (proxy, method, args) -> {
            seen.add(method.getName() + " " + (args[0] instanceof SendAuth.Req ? ((SendAuth.Req) args[0]).scope : args[0]));
            return method.invoke(real, args);
        });
    }

    private static IntentForResult qqLogin(MainActivity activity) {
        bridge(activity.webView).qqLogin();
        // The bridge's qqLogin is expected to start QQ for result; the shadow returns that launch.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static AlertDialog back(MainActivity activity, String title) {
        // onBackPressed is expected to show a dialog, and the latest dialog is checked by its
        // title.
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling runs the work that the click posts before the caller checks the outcome.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void splashShowsItsImageThenHandsOverToMainActivity() {
        long posted = SystemClock.uptimeMillis();
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertEquals(R.mipmap.splash, shadowOf(((ImageView) splash.findViewById(R.id.splashImage)).getDrawable()).getCreatedFromResId());
        // The time is measured from before the activity exists, so idling to 2999 ms after that
        // moment stops one millisecond short of the 3000 ms hand-over; the next millisecond
        // reaches it.
        ShadowLooper.idleMainLooper(posted + 2999 - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void portalStartsWithEverythingBound() {
        MainActivity activity = start();
        assertEquals(5378, activity.getWindow().getDecorView().getSystemUiVisibility());
        assertTrue(UMConfigure.isInit);
        assertSame(activity.webView, activity.contentLayout.findViewById(R.id.gameWebView));
        assertSame(activity.jsBridge, bridge(activity.webView));
        assertEquals(PORTAL, shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(activity.qqApi != null && activity.wxApi != null);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(WX_REFRESH)));
        // The test expects rootLayout to stay with the first activity's layout, while each started
        // activity pushes its own portal page.
        MainActivity second = start();
        assertSame(activity.contentLayout, WebViewStack.rootLayout);
        assertEquals(List.of(activity.webView, second.webView), WebViewStack.pages);
    }

    @Test
    public void pageReadsTheVersion() {
        // The bridge reports the string android as the version.
        assertEquals("android", bridge(start().webView).getVersion());
    }

    @Test
    public void qqLoginStartsQqForResult() {
        MainActivity activity = start();
        IntentForResult started = qqLogin(activity);
        assertEquals(11101, started.requestCode);
        assertEquals("com.tencent.open.agent.AgentActivity", started.intent.getComponent().getClassName());
        assertEquals("action_login", started.intent.getStringExtra("key_action"));
        Bundle params = started.intent.getBundleExtra("key_params");
        assertEquals("all", params.getString("scope"));
        assertEquals("YOUR_QQ_APP_ID", params.getString("client_id"));
        // Without an OEM channel, the bundle carries no channel keys.
        assertFalse(params.containsKey("registerChannel"));
        // The registered listener is the activity's own loginListener, so results route back to
        // it.
        assertSame(activity.loginListener, ListenerManager.getInstance().getListener("action_login"));
    }

    @Test
    public void qqTokenReachesTheTopPage() {
        MainActivity activity = start();
        // With a game page on top, the token must reach that page rather than the portal
        // underneath; the openid is not passed on.
        WebView game = openGame(activity.webView);
        shadowOf(activity).receiveResult(qqLogin(activity).intent, Activity.RESULT_OK,
                new Intent().putExtra("key_action", "action_login").putExtra("key_response", "{\"access_token\":\"A1B2\",\"openid\":\"x\"}"));
        ShadowLooper.idleMainLooper();
        assertEquals("qqLoginCallback('A1B2')", shadowOf(game).getLastEvaluatedJavascript());
        assertNull(shadowOf(activity.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void wxLoginHandsAnAuthRequestToWeChat() {
        MainActivity activity = start();
        recordWx(activity);
        bridge(activity.webView).wxLogin();
        // wxLogin sends one auth request with scope snsapi_userinfo and leaves a callback in
        // WxApiHolder for the later reply.
        assertEquals(List.of("sendReq snsapi_userinfo"), seen);
        assertTrue(wechat.WxApiHolder.callback != null);
    }

    @Test
    public void weChatRefreshRegistersTheAppAgain() {
        recordWx(start());
        // The broadcast is delivered on the main looper, so the looper must idle before the check.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WX_REFRESH));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("registerApp YOUR_WECHAT_APP_ID"), seen);
    }

    @Test
    public void windowOpenPushesABoundGamePage() {
        MainActivity activity = start();
        WebView game = openGame(activity.webView);
        // The opened page is pushed above the portal, added to the activity's layout and bound to
        // the same bridge object.
        assertEquals(List.of(activity.webView, game), WebViewStack.pages);
        assertSame(activity.contentLayout, game.getParent());
        assertSame(activity.jsBridge, bridge(game));
        assertEquals(List.of("sent"), seen);
    }

    @Test
    public void backClosesTheTopGameOnlyWhenConfirmed() {
        MainActivity activity = start();
        WebView game = openGame(activity.webView);
        AlertDialog dialog = back(activity, "退出当前游戏?");
        // The positive button only dismisses the dialog; the game stays on top.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertSame(game, WebViewStack.pages.peek());
        // The negative button closes the game: it is destroyed, removed from its parent and
        // popped, leaving only the portal.
        click(back(activity, "退出当前游戏?"), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(shadowOf(game).wasDestroyCalled());
        assertNull(game.getParent());
        assertEquals(List.of(activity.webView), WebViewStack.pages);
    }

    @Test
    public void cachedDeviceModelWins() {
        // A model already cached in preferences is kept and loaded into DeviceInfo, and the
        // permission flag is set.
        RuntimeEnvironment.getApplication().getSharedPreferences("device_info_file", Context.MODE_PRIVATE).edit().putString("build_model", "Cached-7").commit();
        start();
        assertEquals("Cached-7", DeviceInfo.Holder.INSTANCE.model);
        assertTrue(QQApi.isPermissionGranted);
    }

    @Test
    public void backOnThePortalWalksHistoryThenOffersToQuit() {
        // recreated, e.g. on rotation: the old portal and layout leave the shared stack
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        assertSame(activity.contentLayout, WebViewStack.rootLayout);
        // While the portal can go back, the back key walks its history once instead of showing a
        // dialog.
        shadowOf(activity.webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        shadowOf(activity.webView).setCanGoBack(false);
        AlertDialog dialog = back(activity, "退出游戏盒子?");
        // 确定 would end the test JVM: check the listener that it carries
        Message quit = ReflectionHelpers.getField(ReflectionHelpers.getField(dialog, "mAlert"), "mButtonNegativeMessage");
        assertTrue(quit.obj instanceof ExitAppClickListener);
        // The positive button only dismisses the dialog, and the activity keeps running.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void payLinkOpensInAnotherAppOrToasts() {
        MainActivity activity = start();
        assertFalse(shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, "https://m.portal.example/game"));
        // An http(s) URL stays in the WebView, while the weixin link is intercepted, so the portal
        // URL remains the last one loaded.
        assertTrue(shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, "weixin://wap/pay?prepay=9"));
        assertEquals(PORTAL, shadowOf(activity.webView).getLastLoadedUrl());
        Intent pay = shadowOf(activity).getNextStartedActivity();
        PayActivity payActivity = Robolectric.buildActivity(PayActivity.class, pay).setup().get();
        // PayActivity is expected to open the link with ACTION_VIEW and finish.
        Intent view = shadowOf(payActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("weixin://wap/pay?prepay=9", view.getDataString());
        assertTrue(payActivity.isFinishing());
        // With checkActivities(true), startActivity throws when no activity resolves the intent;
        // PayActivity is expected to show the toast and still finish.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(Robolectric.buildActivity(PayActivity.class, pay).setup().get().isFinishing());
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());
    }

    /** Hands MainActivity QQ's answer, as QQ would, and returns what reached a listener registered for action_login. */
    private String qqAnswer(MainActivity activity, int resultCode, Intent data) {
        // Clears seen so that only this answer's callbacks count, then registers a listener that
        // records them.
        seen.clear();
        ListenerManager.getInstance().setListener("action_login", new UiListener() {
            public void onComplete(Object obj) {
                seen.add("complete " + obj);
            }

            public void onError(ApiError e) {
                seen.add("error " + e.code + " " + e.message + " " + e.detail);
            }

            public void onCancel() {
                seen.add("cancel");
            }
        });
        // Calls onActivityResult directly with QQ's request code, skipping the launch.
        activity.onActivityResult(11101, resultCode, data);
        // Joins the callbacks with "|", so two callbacks would show up as two entries.
        return String.join("|", seen);
    }

    private static Intent action(String action) {
        return new Intent().putExtra("key_action", action);
    }

    @Test
    public void qqResultRules() {
        MainActivity activity = start();
        int ok = Activity.RESULT_OK;
        // A cancelled result with empty data calls onCancel.
        assertEquals("cancel", qqAnswer(activity, Activity.RESULT_CANCELED, new Intent()));
        // Null data on a successful result gives code -6, with the same text as both message and
        // detail.
        assertEquals("error -6 onActivityResult intent data is null. onActivityResult intent data is null.", qqAnswer(activity, ok, null));
        // The error extras pass through as code, message and detail.
        assertEquals("error 110 bad token x", qqAnswer(activity, ok, action("action_login")
                .putExtra("key_error_code", 110).putExtra("key_error_msg", "bad token").putExtra("key_error_detail", "x")));
        // An unparseable key_response gives -4, with the raw text as the detail.
        assertEquals("error -4 服务器返回数据格式有误! {oops", qqAnswer(activity, ok, action("action_login").putExtra("key_response", "{oops")));
        // For other actions, the result extra decides the callback; the error here carries -6 and
        // a null detail.
        assertEquals("error -6 unknown error null", qqAnswer(activity, ok, action("action_share").putExtra("result", "error")));
        // For guildOpen, a complete result carries a fixed object with ret 0.
        assertEquals("complete {\"ret\":0}", qqAnswer(activity, ok, action("guildOpen").putExtra("result", "complete")));
        // For action_common_channel, the message extra is merged into the response JSON.
        assertEquals("complete {\"a\":1,\"message\":\"hi\"}", qqAnswer(activity, ok, action("action_common_channel").putExtra("response", "{\"a\":1}").putExtra("message", "hi")));
        // None of the answers above reached the page, because the test listener had replaced the
        // activity's listener.
        assertNull(shadowOf(activity.webView).getLastEvaluatedJavascript());
        // A login answer with no response still calls the page, passing the token as the text
        // null.
        shadowOf(activity).receiveResult(qqLogin(activity).intent, ok, action("action_login"));
        ShadowLooper.idleMainLooper();
        assertEquals("qqLoginCallback('null')", shadowOf(activity.webView).getLastEvaluatedJavascript());
    }

    private static Bundle qqLoginFromApk(MainActivity activity, String comment) throws Exception {
        File apk = File.createTempFile("app", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            // ZipOutputStream writes the comment into the end record that ChannelFile.readComment
            // looks for.
            zip.setComment(comment);
        }
        // For a null comment, the path points to a file that does not exist, so reading the
        // package fails.
        activity.getApplicationInfo().sourceDir = comment == null ? apk.getPath() + ".missing" : apk.getPath();
        IntentForResult started = qqLogin(activity);
        assertEquals(11101, started.requestCode);
        return started.intent.getBundleExtra("key_params");
    }

    @Test
    public void oemLoginComesFromTheApkComment() throws Exception {
        MainActivity activity = start();
        // A channelNo property fills both channel keys and leaves businessId null. Without
        // channelNo, or without a readable package, the login carries no channel keys.
        Bundle oem = qqLoginFromApk(activity, "version=3\nchannelNo=hw-42\n");
        assertEquals("hw-42 hw-42 null", oem.getString("registerChannel") + " " + oem.getString("installChannel") + " " + oem.getString("businessId"));
        assertFalse(qqLoginFromApk(activity, "version=3\n").containsKey("registerChannel"));
        assertFalse(qqLoginFromApk(activity, null).containsKey("registerChannel"));
    }

    @Test
    public void deviceModelIsWrittenOrCleared() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("device_info_file", Context.MODE_PRIVATE);
        start();
        // With no cached model, the activity writes the device's Build.MODEL and sets the
        // permission flag.
        assertEquals(Build.MODEL, prefs.getString("build_model", null));
        assertTrue(QQApi.isPermissionGranted);
        // A blank cached model is expected to be removed, leaving an empty model and the flag
        // unset.
        prefs.edit().putString("build_model", "  ").commit();
        start();
        assertFalse(prefs.contains("build_model"));
        assertEquals("", DeviceInfo.Holder.INSTANCE.model);
        assertFalse(QQApi.isPermissionGranted);
    }
}
