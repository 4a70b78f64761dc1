package com.weltenia.schedulednotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The scheduled notifications, kept as JSON under their keys in the SharedPreferences file PREFS_NAME,
 * and their alarms: each fires an "alarm_notification" broadcast to WelteniaAlarmReceiver with the
 * extras key, appVerCode and requestCode.
 */
public class WelteniaAlarmStore {

    public static final String PREFS_NAME = "com.weltenia.schedulednotification.alarms";
    public static final String ACTION_ALARM_NOTIFICATION = "alarm_notification";

    private static WelteniaAlarmStore sInstance;

    private final Context mContext;

    private WelteniaAlarmStore(Context context) {
        mContext = context;
    }

    public static synchronized WelteniaAlarmStore getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new WelteniaAlarmStore(context.getApplicationContext());
            Utils.setContext(sInstance.mContext);
        }
        return sInstance;
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private PendingIntent pendingIntent(String key, int appVersionCode, int requestCode) {
        Intent intent = new Intent(mContext, WelteniaAlarmReceiver.class);
        intent.setAction(ACTION_ALARM_NOTIFICATION);
        intent.putExtra("key", key);
        intent.putExtra("appVerCode", appVersionCode);
        intent.putExtra("requestCode", requestCode);
        return PendingIntent.getBroadcast(mContext, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * @return the alarm kept under the key, or null
     */
    public WelteniaAlarm getAlarm(String key) {
        String json = prefs().getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            return WelteniaAlarm.fromJson(new JSONObject(json));
        } catch (JSONException e) {
            Utils.e("WelteniaAlarmStore", "broken alarm " + key + ": " + e);
            return null;
        }
    }

    /**
     * Cancels an alarm set under an older version code, and forgets the alarm kept under the key if it
     * was kept under that version.
     */
    public void cancelAlarmFromPreviousVersion(String key, int appVersionCode, int requestCode) {
        PendingIntent pi = pendingIntent(key, appVersionCode, requestCode);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pi);
        pi.cancel();

        WelteniaAlarm alarm = getAlarm(key);
        if (alarm != null && alarm.getAppVersionCode() == appVersionCode) {
            prefs().edit().remove(key).commit();
        }
    }

    /**
     * Forgets the one-time alarms whose time has passed.
     */
    public void removeExpiredOnTimeAlarms() {
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = prefs().edit();
        for (Map.Entry<String, ?> entry : prefs().getAll().entrySet()) {
            WelteniaAlarm alarm = getAlarm(entry.getKey());
            if (alarm != null && WelteniaAlarm.TYPE_ONETIME.equals(alarm.getType())
                    && alarm.getTriggerAtMillis() <= now) {
                editor.remove(entry.getKey());
            }
        }
        editor.commit();
    }
}
