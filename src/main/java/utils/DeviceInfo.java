/*
 * The shared DeviceInfo lives in Holder.INSTANCE and is created when Holder is first used. init
 * overwrites model with the cached value, which is null when the preference is absent.
 */
package utils;

import android.content.Context;

/**
 * The device model cached in preferences device_info_file under build_model.
 */
public class DeviceInfo {
    public String model;

    /**
     * Reads the cached model; a null context leaves the model as it is.
     */
    public void init(Context context) {
        if (context != null) {
            model = context.getSharedPreferences("device_info_file", Context.MODE_PRIVATE).getString("build_model", null);
        }
    }

    public static class Holder {
        public static final DeviceInfo INSTANCE = new DeviceInfo();
    }
}
