/*
 * Turns an alarm broadcast into a status-bar notification for an alarm kept in WelteniaAlarmStore.
 * onReceive reads key, appVerCode and requestCode from the intent extras, sends intents made under
 * another app version code back to the store to be cancelled, and looks up the alarm by key. A
 * daily repeating alarm stops early when Utils reports its last notification as shown. For the
 * action "alarm_notification" it posts a notification whose id is the alarm's request code, stores
 * the fire time in preferences under the key, and then has the store drop expired one-time alarms.
 */
package com.weltenia.schedulednotification;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.obraria.android.lib.social.LocalNotification;

public class WelteniaAlarmReceiver extends BroadcastReceiver {
    private final String                  TAG = "AlarmReceiver";
    private Intent                        mIntent;
    private NotificationManager           mNotificationManager;
    private Notification                  mNotification;
    private PendingIntent                 mPendingIntent;
    /**
     * 0 means unset: onReceive then looks up the drawable "ic_notification_android" for the small
     * icon and sets no large icon or color.
     */
    private int                           mSmallIconId = 0;
    private int                           mLargeIconId = 0;
    private int                           mIconBgColor = 0;

	@SuppressLint("ParserError")
	@Override
    public void onReceive(Context context, Intent intent) {
		// Only used in the debug log further down.
		String nowString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis())); 
		String intentAction = intent.getAction();

        // Without a bundle these stay at "" and 0, so the version check below takes the cancel
        // branch whenever the current version code is not 0.
        int createdAppVersionCode = 0;
        String key = "";
        int requestCode = 0;
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // Bundle.getString gives null for a missing key, and getInt gives 0.
            key = bundle.getString("key");
            createdAppVersionCode = bundle.getInt("appVerCode");
            requestCode = bundle.getInt("requestCode");
        } else {
            Utils.e(TAG, "unable to get intent extras");
        }

        // An alarm intent carries the version code it was created under, so a mismatch marks an
        // intent left over from another install; the store cancels it and nothing is shown.
        if (createdAppVersionCode != Utils.getCurrentAppVersionCode(context)) {
            Utils.d("intent is created by old versionCode: " + createdAppVersionCode + ", key = "
                    + key + "request code = " + requestCode + " will be cancelled.");
            WelteniaAlarmStore.getInstance(context).cancelAlarmFromPreviousVersion(key, createdAppVersionCode, requestCode);
            return;
        }

        Utils.d("intent is from current version");

        WelteniaAlarm alarm = WelteniaAlarmStore.getInstance(context).getAlarm(key);
        // A key the store no longer knows ends the broadcast with an error log and no
        // notification.
        if (alarm == null) {
            Utils.e(TAG, "no Alarm found with key = "+key+", createdAppVersionCode = "+createdAppVersionCode);
            return;
        }

        // 一日一回のアラームか、かぶらないようにする
        if (alarm.getType().equals("repeating") && alarm.getIntervalMillis() == AlarmManager.INTERVAL_DAY) {
            Utils.d("found 一日一回のアラーム"+alarm);
            // Only a daily repeating alarm goes through this check; every other alarm type carries
            // on to the notification.
            boolean wasLastNotificationShown = Utils.wasLastNotificationShown(context, alarm);
            if (wasLastNotificationShown) {
                Utils.d ("前回の通知が表示されたことがあるので、スキップします");
                return;
            }
        }

		Utils.d("AlarmReceiver.onReceive() " + nowString + ", desc = " + alarm.getNotificationDescription() + ", intent = " + intent);

        // Any other action only logs: no notification, no timestamp and no cleanup of expired
        // alarms.
        if ("alarm_notification".equals(intentAction)) {
            // 遷移先画面を起動するインテントを設定して Notification を作成する。
            mIntent = new Intent(context, WelteniaNotificationIntermediateActivity.class);
            mIntent.putExtra(WelteniaNotificationIntermediateActivity.EXTRA_ALARM_DESC, alarm.getNotificationDescription());
            mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The alarm's request code keeps each alarm's PendingIntent apart, and its extras are
            // updated, so a tap shows this alarm's description.
            mPendingIntent = PendingIntent.getActivity(context, alarm.getRequestCode(), mIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, LocalNotification.getLocalNotificationChannelId());
            mBuilder.setContentIntent(mPendingIntent);
            // For example, with no setSmallIcon call the id comes from getIdentifier, which gives
            // 0 if the app has no drawable by that name.
            int smallIconId = (mSmallIconId != 0) ? mSmallIconId :
                context.getResources().getIdentifier("ic_notification_android", "drawable", context.getPackageName());
            mBuilder.setSmallIcon(smallIconId);
            if(mLargeIconId != 0){
                mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), mLargeIconId));
            }
            if (mIconBgColor != 0) {
                mBuilder.setColor(mIconBgColor);
            }
            mBuilder.setContentTitle(Utils.getApplicationName());
            mBuilder.setContentText(alarm.getNotificationDescription());
            mNotification = mBuilder.build();
            // Assignment, not OR, so the flags on the built notification end up as exactly
            // FLAG_AUTO_CANCEL.
            mNotification.flags = Notification.FLAG_AUTO_CANCEL;
            // Using the request code as the id means that when the same alarm fires again it
            // replaces its earlier notification instead of adding a second one.
            mNotificationManager.notify(alarm.getRequestCode(), mNotification);

            SharedPreferences prefs = context.getSharedPreferences(
                    "com.weltenia.schedulednotification", Context.MODE_PRIVATE);
            // The fire time in epoch milliseconds is stored under the alarm's key; commit writes
            // synchronously, so the value is on disk before the receiver returns.
            prefs.edit().putLong(key, System.currentTimeMillis()).commit();

            // time of alarm had past for onetimealarm
            // Cancel the alarm if necessary.
            WelteniaAlarmStore store = WelteniaAlarmStore.getInstance(context);
            store.removeExpiredOnTimeAlarms();
        }
    }

    /**
     * These setters only fill the icon fields on this instance; onReceive reads them when it
     * builds the notification.
     */
    protected void setSmallIcon(int resId) {
        mSmallIconId = resId;
    }

    protected void setLargeIcon(int resId) {
        mLargeIconId = resId;
    }

    protected void setIconBgColor(int color){
        mIconBgColor = color;
    }
}
