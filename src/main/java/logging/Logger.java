/*
 * Each method forwards the tag and message unchanged to the Log call of its level. Only error also
 * passes a Throwable, which Log prints with its stack trace.
 */
package logging;

import android.util.Log;

/**
 * Writes the SDK's log lines to android.util.Log at their level.
 */
public final class Logger {
    public static void verbose(String tag, String message) {
        Log.v(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
