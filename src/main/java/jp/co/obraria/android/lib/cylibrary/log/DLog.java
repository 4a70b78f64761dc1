/*
 * Sends debug, warning and error lines to android.util.Log, or drops them, depending on one static
 * switch. Each call checks the switch at the moment of logging.
 */
package jp.co.obraria.android.lib.cylibrary.log;

import android.util.Log;

/**
 * Debug log. Writes to android.util.Log only while debuggable is set (off until setDebuggable(true)).
 */
public class DLog {

    /**
     * Shared by every caller in the process, so a change through setDebuggable affects the next
     * call anywhere.
     */
    private static boolean sDebuggable = false;

    public static void setDebuggable(boolean debuggable) {
        sDebuggable = debuggable;
    }

    public static void d(String tag, String msg) {
        if (sDebuggable) Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (sDebuggable) Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (sDebuggable) Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (sDebuggable) Log.e(tag, msg, tr);
    }
}
