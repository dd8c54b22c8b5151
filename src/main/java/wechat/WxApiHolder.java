/*
 * Static, app-wide slots; Callback declares no methods.
 */
package wechat;

import com.tencent.mm.opensdk.openapi.IWXAPI;

/**
 * The shared WeChat API and the callback of the login in progress.
 */
public class WxApiHolder {
    public static IWXAPI api;

    public static Callback callback;

    public interface Callback {
    }
}
