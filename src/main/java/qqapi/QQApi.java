/*
 * Each activity gets its own QQ entry point: createInstance ignores the context and returns a
 * fresh instance with its own auth client. isPermissionGranted, by contrast, is one static flag
 * shared by all instances.
 */
package qqapi;

import android.content.Context;

import auth.QQAuthClient;
import logging.Logger;

/**
 * The QQ entry point of one activity: its login client, the permission flag and event reports.
 */
public class QQApi {
    public static boolean isPermissionGranted;

    public QQAuthClient qqAuth = new QQAuthClient();

    public static QQApi createInstance(Context context) {
        return new QQApi();
    }

    /**
     * Logs the event with its key and value pairs; nothing is sent anywhere.
     */
    public static void report(String event, Object... keysAndValues) {
        StringBuilder line = new StringBuilder(event);
        // Reads keys and values in pairs and drops a trailing key that has no value. For example,
        // report("login", "ok", 1, "x") logs "login ok=1".
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            line.append(' ').append(keysAndValues[i]).append('=').append(keysAndValues[i + 1]);
        }
        Logger.debug("openSDK_LOG.report", line.toString());
    }
}
