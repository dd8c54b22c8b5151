/*
 * Re-registers the app through the activity's wxApi each time the broadcast arrives. The field is
 * read at every broadcast, so if wxApi has been replaced, as the tests do with a recording proxy,
 * the replacement is the one called.
 */
package helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elrelio.dm.activity.MainActivity;

/**
 * Registers the app with WeChat again when WeChat asks the apps to refresh.
 */
public class WxRefreshReceiver extends BroadcastReceiver {
    private final MainActivity activity;

    public WxRefreshReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.wxApi.registerApp("YOUR_WECHAT_APP_ID");
    }
}
