package jp.co.obraria.android.lib.social;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import jp.co.obraria.android.lib.cylibrary.log.DLog;

/**
 * Writes to the debug log through DLog and also to the Crashlytics log, so the lines travel with
 * a crash report. A Throwable given to e() is recorded as a non-fatal exception.
 */
public class CrashlyticsDLog {

    public static void d(String tag, String msg) {
        DLog.d(tag, msg);
        FirebaseCrashlytics.getInstance().log(tag + ": " + msg);
    }

    public static void w(String tag, String msg) {
        DLog.w(tag, msg);
        FirebaseCrashlytics.getInstance().log(tag + ": " + msg);
    }

    public static void e(String tag, String msg) {
        DLog.e(tag, msg);
        FirebaseCrashlytics.getInstance().log(tag + ": " + msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        DLog.e(tag, msg, tr);
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log(tag + ": " + msg);
        crashlytics.recordException(tr);
    }
}
