/*
 * Builds a QQ login request and launches QQ's agent activity with it, after storing the listener
 * that the later result is routed to.
 */
package auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import common.ListenerManager;
import common.LoginConfig;
import qqapi.UiListener;

/**
 * Starts QQ's login activity for result. QQ's answer comes back through the activity's
 * onActivityResult, which finds the listener registered here for action_login.
 */
public class AuthAgent {
    public void login(Activity activity, String scope, UiListener listener, boolean qrcode) {
        // The listener is stored before the launch, replacing any earlier login listener, because
        // the result can only find it through this key.
        ListenerManager.getInstance().setListener("action_login", listener);
        Bundle params = new Bundle();
        params.putString("scope", scope);
        params.putString("client_id", "YOUR_QQ_APP_ID");
        // When this flag is set, LoginConfig must already hold the channel values; otherwise the
        // bundle carries only scope and client_id.
        if (LoginConfig.oemLogin) {
            params.putString("registerChannel", LoginConfig.registerChannel);
            params.putString("installChannel", LoginConfig.installChannel);
            params.putString("businessId", LoginConfig.businessId);
        }
        Intent intent = new Intent();
        intent.setClassName("com.tencent.mobileqq", "com.tencent.open.agent.AgentActivity");
        intent.putExtra("key_action", "action_login");
        intent.putExtra("key_params", params);
        // SdkUtils.getActionForRequest maps 11101 back to action_login.
        activity.startActivityForResult(intent, 11101);
    }
}
