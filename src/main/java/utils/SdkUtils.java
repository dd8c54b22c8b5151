/*
 * Maps the login request code back to its action name for result routing, and returns the
 * installed package's file path from the application info.
 */
package utils;

import android.content.Context;

/**
 * Request codes and the installed package.
 */
public class SdkUtils {
    /**
     * The action whose listener receives the result of a request code; null for unknown codes.
     */
    public static String getActionForRequest(int requestCode) {
        return requestCode == 11101 ? "action_login" : null;
    }

    public static String getApkPath(Context context) {
        return context.getApplicationInfo().sourceDir;
    }
}
