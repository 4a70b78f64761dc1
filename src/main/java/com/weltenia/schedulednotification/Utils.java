package com.weltenia.schedulednotification;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Helpers of the scheduled notifications. getApplicationName uses the context that
 * WelteniaAlarmStore.getInstance hands over.
 */
public class Utils {

    public static final String TAG = "WelteniaScheduledNotification";
    /** SharedPreferences file where WelteniaAlarmReceiver keeps, under each alarm key, when it was shown. */
    public static final String SHOWN_PREFS_NAME = "com.weltenia.schedulednotification";

    private static Context sContext;

    static void setContext(Context context) {
        sContext = context;
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * @return the app's version code, or 0 if it cannot be read
     */
    @SuppressWarnings("deprecation")
    public static int getCurrentAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * @return the app's label
     */
    public static String getApplicationName() {
        return sContext.getApplicationInfo().loadLabel(sContext.getPackageManager()).toString();
    }

    /**
     * Whether the alarm's latest time (its trigger time plus whole intervals, up to now) has already
     * been shown: the shown time kept under its key is at or after it.
     */
    public static boolean wasLastNotificationShown(Context context, WelteniaAlarm alarm) {
        long lastShown = context.getSharedPreferences(SHOWN_PREFS_NAME, Context.MODE_PRIVATE)
                .getLong(alarm.getKey(), 0L);
        long now = System.currentTimeMillis();
        long latest = alarm.getTriggerAtMillis();
        if (now > latest && alarm.getIntervalMillis() > 0) {
            latest += (now - latest) / alarm.getIntervalMillis() * alarm.getIntervalMillis();
        }
        return lastShown != 0 && lastShown >= latest;
    }
}
