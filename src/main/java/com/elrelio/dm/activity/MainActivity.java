/*
 * Hosts the game portal in a WebView and connects it to QQ and WeChat login. onCreate sets up
 * analytics, the device model state, the QQ and WeChat API objects and a JsBridge that page
 * scripts call, then pushes its WebView onto the shared WebViewStack and loads the portal. QQ
 * results for request code 11101 arrive in onActivityResult, which picks a listener and turns the
 * result intent into exactly one of onComplete, onError or onCancel. The activity's own listener
 * hands the access token back to the top page. Back presses close stacked pages before walking
 * history or offering to exit, and onDestroy undoes the receiver registration and this activity's
 * stack entries.
 */
package com.elrelio.dm.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.elrelio.dm.R;
import com.elrelio.dm.bean.qqLoginBean;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.io.File;
import java.io.RandomAccessFile;

import org.json.JSONException;
import org.json.JSONObject;

import auth.QQAuthClient;
import common.ListenerManager;
import common.LoginConfig;
import helper.JsLoginCallback;
import helper.WxRefreshReceiver;
import logging.Logger;
import qqapi.ApiError;
import qqapi.QQApi;
import qqapi.UiListener;
import utils.AppContextHolder;
import utils.ChannelFile;
import utils.DeviceInfo;
import utils.JsonUtils;
import utils.SdkUtils;
import web.WebViewStack;
import wechat.WxApiHolder;

public class MainActivity extends AppCompatActivity {

    /**
     * The parent of this activity's pages; the close-page dialog removes views from it, and
     * onDestroy matches stack entries against it.
     */
    public FrameLayout contentLayout;

    /**
     * The portal page and this activity's bottom entry on WebViewStack.pages; back navigation uses
     * its history once it is the only page.
     */
    public WebView webView;

    public JsBridge jsBridge = null;

    /**
     * Also published through WxApiHolder.api so that code outside the activity reaches the same
     * instance.
     */
    public IWXAPI wxApi;

    public String tag = MainActivity.class.getName();

    public QQApi qqApi;

    /**
     * Fallback receiver of QQ results in onActivityResult, and the listener passed to every login
     * call from JsBridge.qqLogin.
     */
    public BaseUiListener loginListener;

    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
     */
    public WxRefreshReceiver wxRefreshReceiver;

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        UiListener managerListener;
        // 11101 is the QQ login request code
        if (requestCode == 11101) {
            // Starts as the activity's own login listener; a listener registered with
            // ListenerManager for the request's action replaces it below.
            UiListener listener = this.loginListener;
            Logger.info("openSDK_LOG.Tencent", "onActivityResultData() reqcode = " + requestCode + ", resultcode = " + resultCode + ", data = null ? " + (intent == null) + ", listener = null ? " + (listener == null));
            QQApi.report("onActivityResultData", "requestCode", requestCode, "resultCode", resultCode);
            ListenerManager listenerManager = ListenerManager.getInstance();
            Logger.info("openSDK_LOG.UIListenerManager", "onActivityResult req=" + requestCode + " res=" + resultCode);
            // Maps the request code to an action name; without one, no registered listener can be
            // looked up and only loginListener remains.
            String action = SdkUtils.getActionForRequest(requestCode);
            if (action == null) {
                Logger.warn("openSDK_LOG.UIListenerManager", "getListner action is null! rquestCode=" + requestCode);
                managerListener = null;
            } else {
                managerListener = listenerManager.getListener(action);
            }
            // If neither listener exists, the result goes to super and nothing else runs, so every
            // later branch can call listener without a null check.
            if (managerListener == null) {
                if (listener == null) {
                    Logger.warn("openSDK_LOG.UIListenerManager", "onActivityResult can't find the listener");
                    super.onActivityResult(requestCode, resultCode, intent);
                    return;
                }
                if (requestCode == 11101) {
                    Logger.warn("openSDK_LOG.UIListenerManager", "登录的接口回调不能重新构建，暂时无法提供，先记录下来这种情况是否存在");
                } else if (requestCode == 11105) {
                    Logger.warn("openSDK_LOG.UIListenerManager", "Social Api 的接口回调需要使用param来重新构建，暂时无法提供，先记录下来这种情况是否存在");
                } else if (requestCode == 11106) {
                    Logger.warn("openSDK_LOG.UIListenerManager", "Social Api 的H5接口回调需要使用param来重新构建，暂时无法提供，先记录下来这种情况是否存在");
                }
            } else {
                listener = managerListener;
            }
            // Any result other than RESULT_OK, including the user backing out, is reported as a
            // cancel.
            if (resultCode != RESULT_OK) {
                listener.onCancel();
                super.onActivityResult(requestCode, resultCode, intent);
                return;
            }
            // A RESULT_OK with no intent has nothing to read and is reported as error -6.
            if (intent == null) {
                listener.onError(new ApiError(-6, "onActivityResult intent data is null.", "onActivityResult intent data is null."));
                super.onActivityResult(requestCode, resultCode, intent);
                return;
            }
            // The key_action extra picks how the rest of the intent is read, and each branch ends
            // in at most one listener call.
            String keyAction = intent.getStringExtra("key_action");
            if ("action_login".equals(keyAction)) {
                // A missing error code reads as 0, meaning success. A success without key_response
                // completes with an empty JSON object, and an unparsable response becomes error -4
                // carrying the raw text.
                int errorCode = intent.getIntExtra("key_error_code", 0);
                if (errorCode == 0) {
                    String response = intent.getStringExtra("key_response");
                    if (response != null) {
                        try {
                            listener.onComplete(JsonUtils.parseJsonObject(response));
                        } catch (JSONException e) {
                            listener.onError(new ApiError(-4, "服务器返回数据格式有误!", response));
                            Logger.error("openSDK_LOG.UIListenerManager", "OpenUi, onActivityResult, json error", e);
                        }
                    } else {
                        Logger.debug("openSDK_LOG.UIListenerManager", "OpenUi, onActivityResult, onComplete");
                        listener.onComplete(new JSONObject());
                    }
                } else {
                    Logger.warn("openSDK_LOG.UIListenerManager", "OpenUi, onActivityResult, onError = " + errorCode);
                    String errorMsg = intent.getStringExtra("key_error_msg");
                    String errorDetail = intent.getStringExtra("key_error_detail");
                    listener.onError(new ApiError(errorCode, errorMsg, errorDetail));
                }
            } else if ("action_share".equals(keyAction) || "action_request_avatar".equals(keyAction) || "action_request_dynamic_avatar".equals(keyAction) || "action_request_set_emotion".equals(keyAction) || "guildOpen".equals(keyAction)) {
                // These actions report through a result string instead of an error code. For
                // example, result complete with no response delivers {"ret": 0}, and result error
                // wraps the response, or the text null, in error -6. Any other result value calls
                // no listener at all.
                String result = intent.getStringExtra("result");
                String response = intent.getStringExtra("response");
                if ("cancel".equals(result)) {
                    listener.onCancel();
                } else if ("error".equals(result)) {
                    listener.onError(new ApiError(-6, "unknown error", String.valueOf(response)));
                } else if ("complete".equals(result)) {
                    try {
                        listener.onComplete(new JSONObject(response == null ? "{\"ret\": 0}" : response));
                    } catch (JSONException e) {
                        Logger.error("openSDK_LOG.UIListenerManager", "JSONException", e);
                        listener.onError(new ApiError(-4, "json error", String.valueOf(response)));
                    }
                }
            } else if ("action_common_channel".equals(keyAction)) {
                // Uses the same error-code handling as login, but the payload sits under response
                // and the message extra is copied into the parsed object before delivery.
                int errorCode = intent.getIntExtra("key_error_code", 0);
                if (errorCode == 0) {
                    String response = intent.getStringExtra("response");
                    if (response != null) {
                        try {
                            String message = intent.getStringExtra("message");
                            JSONObject jsonObject = JsonUtils.parseJsonObject(response);
                            jsonObject.put("message", message);
                            listener.onComplete(jsonObject);
                        } catch (JSONException e) {
                            listener.onError(new ApiError(-4, "服务器返回数据格式有误!", response));
                        }
                    } else {
                        listener.onComplete(new JSONObject());
                    }
                } else {
                    String errorMsg = intent.getStringExtra("key_error_msg");
                    String errorDetail = intent.getStringExtra("key_error_detail");
                    listener.onError(new ApiError(errorCode, errorMsg, errorDetail));
                }
            } else {
                // Any other or missing action is read like a login result, using key_response.
                int errorCode = intent.getIntExtra("key_error_code", 0);
                if (errorCode == 0) {
                    String response = intent.getStringExtra("key_response");
                    if (response != null) {
                        try {
                            listener.onComplete(JsonUtils.parseJsonObject(response));
                        } catch (JSONException e) {
                            listener.onError(new ApiError(-4, "服务器返回数据格式有误!", response));
                        }
                    } else {
                        listener.onComplete(new JSONObject());
                    }
                } else {
                    String errorMsg = intent.getStringExtra("key_error_msg");
                    String errorDetail = intent.getStringExtra("key_error_detail");
                    listener.onError(new ApiError(errorCode, errorMsg, errorDetail));
                }
            }
        }
        // Reached after every handled branch and for all other request codes, so super sees each
        // result exactly once, just as the early returns above also call it once.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled"})
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Lets content draw under the system bars and hides navigation; the sticky immersive flag
        // makes bars that were swiped in hide again on their own.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // The static isInit flag keeps analytics from being set up a second time when the activity
        // is recreated.
        if (!UMConfigure.isInit) {
            UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, "");
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
        }
        setContentView(R.layout.activity_main);
        this.contentLayout = findViewById(R.id.content);
        this.webView = findViewById(R.id.gameWebView);
        // The first activity's layout becomes the shared root, and later instances keep it while
        // that activity lives.
        if (WebViewStack.rootLayout == null) {
            WebViewStack.rootLayout = this.contentLayout;
        }
        // Each MainActivity pushes its own portal, so pages pushed later sit above it on the
        // shared stack.
        WebViewStack.pages.push(this.webView);
        // The model from DeviceInfo wins, and Build.MODEL is used only when that model is null or
        // empty.
        DeviceInfo deviceInfo = DeviceInfo.Holder.INSTANCE;
        deviceInfo.init(AppContextHolder.context);
        String model = deviceInfo.model;
        if (model == null || model.isEmpty()) {
            model = Build.MODEL;
        }
        boolean granted;
        // A blank model, such as one of only spaces, clears QQApi.isPermissionGranted and is then
        // handled as no model at all.
        if (model != null && !model.trim().isEmpty()) {
            granted = true;
        } else {
            Logger.warn("openSDK_LOG.Tencent", "setIsPermissionGranted error! model= [" + model + "]");
            model = null;
            granted = false;
        }
        QQApi.isPermissionGranted = granted;
        Context context = AppContextHolder.context;
        // Writes the model to the device_info_file preferences only when it differs from the held
        // value, so a restart with the same model does no write. A blank model clears both the
        // field and the stored key.
        if (model != null && !model.trim().isEmpty()) {
            if (deviceInfo.model == null || !deviceInfo.model.equals(model)) {
                deviceInfo.model = model;
                if (context != null) {
                    context.getSharedPreferences("device_info_file", Context.MODE_PRIVATE).edit().putString("build_model", deviceInfo.model).apply();
                }
            }
        } else {
            deviceInfo.model = "";
            if (context != null) {
                context.getSharedPreferences("device_info_file", Context.MODE_PRIVATE).edit().remove("build_model").apply();
            }
        }
        // Parses the QQ login result with Gson and posts JsLoginCallback with the access token to
        // whichever page is on top of the stack, which need not be this activity's portal. Posting
        // keeps the WebView work on the main thread, and tag here is the listener's own
        // BaseUiListener tag.
        this.loginListener = new BaseUiListener() {
            @Override
            public final void onComplete(Object obj) {
                Log.d(this.tag, "onComplete");
                qqLoginBean bean = new Gson().fromJson(obj.toString(), qqLoginBean.class);
                MainActivity.this.runOnUiThread(new JsLoginCallback(MainActivity.this, WebViewStack.pages.peek(), bean.getAccess_token()));
            }
        };
        // Creation of the QQ API object runs under the QQApi class lock. A null result is only
        // logged, and JsBridge.qqLogin then does nothing.
        synchronized (QQApi.class) {
            this.qqApi = QQApi.createInstance(this);
            Logger.info("openSDK_LOG.Tencent", "createInstance()  -- start, appId = YOUR_QQ_APP_ID, authorities=com.elrelio.dm.FileProvider");
            QQApi.report("createInstance_authority", "appid", "YOUR_QQ_APP_ID", "authorities", "com.elrelio.dm.FileProvider");
            if (this.qqApi == null) {
                Logger.info("openSDK_LOG.Tencent", "null == tencent set mAuthorities fail");
            }
        }
        // The third argument turns on signature checking, and the instance is shared through
        // WxApiHolder.
        this.wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        WxApiHolder.api = this.wxApi;
        this.wxRefreshReceiver = new WxRefreshReceiver(this);
        registerReceiver(this.wxRefreshReceiver, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        // The bridge is bound before loadUrl so the portal's scripts can call it from their first
        // load.
        this.jsBridge = new JsBridge();
        WebViewStack.bindJsBridge(this, this.webView, this.jsBridge);
        this.webView.loadUrl("https://m.portal.example/bt/h5/newindex");
    }

    /**
     * The pages in this activity's layout, and the layout itself as the shared root, leave the
     * shared stack with it, so a recreated activity starts again from its own portal.
     */
    @Override
    public final void onDestroy() {
        unregisterReceiver(this.wxRefreshReceiver);
        // Walks the stack from the top down so that removing by index does not shift entries still
        // to be checked; only pages whose parent is this activity's layout are removed.
        for (int i = WebViewStack.pages.size() - 1; i >= 0; i--) {
            if (WebViewStack.pages.get(i).getParent() == this.contentLayout) {
                WebViewStack.pages.remove(i);
            }
        }
        if (WebViewStack.rootLayout == this.contentLayout) {
            WebViewStack.rootLayout = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onBackPressed() {
        // More than one page means a page is open above the portal, and confirming closes only
        // that top page. Example: with the portal and one game page, confirming leaves one page,
        // so the next back press goes to portal history.
        if (WebViewStack.pages.size() != 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("退出当前游戏?");
            // The confirm label sits on the negative button and cancel on the positive one.
            // Destroy and removeView both rely on peek still returning the top page, so pop has to
            // come last.
            builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    WebViewStack.pages.peek().destroy();
                    MainActivity.this.contentLayout.removeView(WebViewStack.pages.peek());
                    WebViewStack.pages.pop();
                }
            });
            builder.setPositiveButton("取消", new DismissGameDialogListener());
            builder.create().show();
            return;
        }
        // With only the portal left, back first walks its history, and the exit dialog appears
        // only when there is none.
        if (this.webView == null) {
            return;
        }
        if (this.webView.canGoBack()) {
            this.webView.goBack();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("退出游戏盒子?");
        builder.setNegativeButton("确定", new ExitAppClickListener());
        builder.setPositiveButton("取消", new DismissExitDialogListener());
        builder.create().show();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public class JsBridge {
        @JavascriptInterface
        public void qqLogin() {
            MainActivity activity = MainActivity.this;
            QQApi api = activity.qqApi;
            // Without a QQ API object the call returns without telling the page anything.
            if (api != null) {
                BaseUiListener listener = activity.loginListener;
                Logger.info("openSDK_LOG.Tencent", "login activity with params");
                QQApi.report("login_param");
                QQAuthClient qqAuth = api.qqAuth;
                Logger.info("openSDK_LOG.QQAuth", "login--params");
                Logger.warn("openSDK_LOG.Util", "getBoolean error, params==null");
                Logger.warn("openSDK_LOG.Util", "getString error, params==null");
                try {
                    // the channel id is stored in the installed package's comment block
                    String apkPath = SdkUtils.getApkPath(activity);
                    // A channel id found in the package comment switches to OEM login with that id
                    // as both register and install channel. A missing path, no comment, an empty
                    // channelNo or any Throwable while reading all fall through to the plain login
                    // below.
                    if (apkPath != null) {
                        String channelId = null;
                        RandomAccessFile apkFile = new RandomAccessFile(new File(apkPath), "r");
                        // The finally closes the file even when reading or parsing the comment
                        // throws.
                        try {
                            byte[] comment = ChannelFile.readComment(apkFile);
                            if (comment != null) {
                                ChannelFile.Props props = new ChannelFile.Props();
                                props.load(comment);
                                channelId = props.properties.getProperty("channelNo");
                            }
                        } finally {
                            apkFile.close();
                        }
                        if (!TextUtils.isEmpty(channelId)) {
                            Logger.verbose("openSDK_LOG.QQAuth", "-->login channelId: " + channelId);
                            Logger.info("openSDK_LOG.QQAuth", "loginWithOEM");
                            LoginConfig.oemLogin = true;
                            LoginConfig.registerChannel = channelId.equals("") ? "null" : channelId;
                            LoginConfig.installChannel = LoginConfig.registerChannel;
                            LoginConfig.businessId = "null";
                            qqAuth.authAgent.login(activity, "all", listener, false);
                            // Returning here keeps the plain login below from starting a second
                            // time.
                            return;
                        }
                    }
                } catch (Throwable e) {
                    Logger.error("openSDK_LOG.QQAuth", "-->login get channel id exception.", e);
                }
                Logger.debug("openSDK_LOG.QQAuth", "-->login channelId is null ");
                // Resets the static flag so an earlier OEM login does not carry over into this
                // one.
                LoginConfig.oemLogin = false;
                qqAuth.authAgent.login(activity, "all", listener, false);
            }
        }

        @JavascriptInterface
        public void wxLogin() {
            if (MainActivity.this.wxApi != null) {
                // Replaces any earlier callback in WxApiHolder with an empty one; sendReq only
                // dispatches the request, and nothing here waits for the answer.
                WxApiHolder.callback = new WxApiHolder.Callback() {};
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                MainActivity.this.wxApi.sendReq(req);
            }
        }

        @JavascriptInterface
        public String getVersion() {
            return "android";
        }
    }

    /**
     * Default UiListener that only logs cancels and errors. onComplete is the one method
     * subclasses can override, as the login listener in onCreate does.
     */
    public static class BaseUiListener implements UiListener {
        public String tag = "BaseUiListener";

        @Override
        public final void onCancel() {
            Log.d(this.tag, "onCancel: ");
        }

        @Override
        public void onComplete(Object obj) {
        }

        @Override
        public final void onError(ApiError apiError) {
            Log.d(this.tag, "onError: " + apiError.message);
        }
    }
}
