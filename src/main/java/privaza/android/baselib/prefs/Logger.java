/*
 * Sends messages to Logcat, log at debug level and trace at verbose; String.valueOf turns a null
 * message into "null".
 */
package privaza.android.baselib.prefs;

import android.util.Log;

/**
 * Debug log of the app's libraries.
 */
public final class Logger {

    private Logger() {
    }

    public static void log(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void trace(String tag, String message) {
        Log.v(tag, String.valueOf(message));
    }
}
