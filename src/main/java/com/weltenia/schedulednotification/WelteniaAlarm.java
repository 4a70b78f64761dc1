package com.weltenia.schedulednotification;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One scheduled notification: a one-time alarm (TYPE_ONETIME) at triggerAtMillis, or a repeating one
 * (TYPE_REPEATING) from triggerAtMillis every intervalMillis. Its key finds it in WelteniaAlarmStore; its
 * request code is the alarm's PendingIntent request code and the notification id.
 */
public class WelteniaAlarm {

    public static final String TYPE_ONETIME = "onetime";
    public static final String TYPE_REPEATING = "repeating";

    private final String mKey;
    private final String mType;
    private final long mTriggerAtMillis;
    private final long mIntervalMillis;
    private final String mNotificationDescription;
    private final int mRequestCode;
    private int mAppVersionCode;

    /**
     * @param intervalMillis interval of a repeating alarm (0 for a one-time one)
     * @param notificationDescription text of the notification
     */
    public WelteniaAlarm(String key, String type, long triggerAtMillis, long intervalMillis,
            String notificationDescription, int requestCode) {
        mKey = key;
        mType = type;
        mTriggerAtMillis = triggerAtMillis;
        mIntervalMillis = intervalMillis;
        mNotificationDescription = notificationDescription;
        mRequestCode = requestCode;
    }

    public String getKey() {
        return mKey;
    }

    public String getType() {
        return mType;
    }

    public long getTriggerAtMillis() {
        return mTriggerAtMillis;
    }

    public long getIntervalMillis() {
        return mIntervalMillis;
    }

    public String getNotificationDescription() {
        return mNotificationDescription;
    }

    public int getRequestCode() {
        return mRequestCode;
    }

    /**
     * @return version code of the app that stored the alarm
     */
    public int getAppVersionCode() {
        return mAppVersionCode;
    }

    void setAppVersionCode(int appVersionCode) {
        mAppVersionCode = appVersionCode;
    }

    static WelteniaAlarm fromJson(JSONObject json) throws JSONException {
        WelteniaAlarm alarm = new WelteniaAlarm(json.getString("key"), json.getString("type"),
                json.getLong("triggerAtMillis"), json.getLong("intervalMillis"),
                json.getString("notificationDescription"), json.getInt("requestCode"));
        alarm.setAppVersionCode(json.getInt("appVersionCode"));
        return alarm;
    }

    @Override
    public String toString() {
        return "WelteniaAlarm{key=" + mKey + ", type=" + mType + ", triggerAtMillis=" + mTriggerAtMillis
                + ", intervalMillis=" + mIntervalMillis + ", requestCode=" + mRequestCode
                + ", appVersionCode=" + mAppVersionCode + "}";
    }
}
