/*
 * Robolectric tests for the alarm broadcast receiver. Each test writes alarm records as JSON
 * strings into the store's preferences, sends a PendingIntent for one of them, and drains the main
 * looper so the receiver runs. It then checks the posted notifications, the shown-time
 * preferences, the store and the alarm manager. Records are keyed by alarm key, and the intent's
 * requestCode is also the id of the posted notification.
 */
package com.weltenia.schedulednotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;

import jp.co.obraria.android.lib.social.LocalNotification;
import jp.co.obraria.appli.android.sgk.AppActivity;
import jp.co.obraria.appli.android.sgk.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WelteniaAlarmReceiverTest {
    private Application app;
    private SharedPreferences stored;
    private ShadowNotificationManager posted;
    private int version;
    private final long now = System.currentTimeMillis();

    @Before
    public void setUp() {
        // Clears the store's cached singleton so each test starts from the preferences instead of
        // from state left by an earlier test.
        ReflectionHelpers.setStaticField(WelteniaAlarmStore.class, "sInstance", null);
        app = RuntimeEnvironment.getApplication();
        stored = app.getSharedPreferences(WelteniaAlarmStore.PREFS_NAME, 0);
        posted = shadowOf(app.getSystemService(NotificationManager.class));
        // The installed app's version code; records and intents carrying a lower number are
        // treated as stale in the second test.
        version = Utils.getCurrentAppVersionCode(app);
    }

    /**
     * Field names are the ones the receiver reads back. The "desc <key>" description lets the
     * assertions tell which record produced a notification.
     */
    private void store(String key, String type, long trigger, long interval, int code, int version) throws Exception {
        stored.edit().putString(key, new JSONObject().put("key", key).put("type", type).put("triggerAtMillis", trigger)
                .put("intervalMillis", interval).put("notificationDescription", "desc " + key).put("requestCode", code)
                .put("appVersionCode", version).toString()).commit();
    }

    private PendingIntent alarm(String key, int version, int code) {
        Intent intent = new Intent(app, WelteniaAlarmReceiver.class).setAction("alarm_notification")
                .putExtra("key", key).putExtra("appVerCode", version).putExtra("requestCode", code);
        // The request code keeps PendingIntents for different alarms apart; FLAG_UPDATE_CURRENT
        // refreshes the extras of one that already matches.
        return PendingIntent.getBroadcast(app, code, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void fire(PendingIntent alarm) throws Exception {
        // The broadcast is delivered through the main looper, so idling it lets the receiver
        // finish before the assertions run.
        alarm.send();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void storedAlarmPostsItsDescriptionWhoseTapOpensTheApp() throws Exception {
        store("once", WelteniaAlarm.TYPE_ONETIME, now - 1000, 0, 11, version);
        // Its trigger time is an hour ahead, yet the test expects firing it below to post a
        // notification anyway.
        store("later", WelteniaAlarm.TYPE_ONETIME, now + 3600000, 0, 12, version);
        fire(alarm("once", version, 11));

        Notification n = posted.getNotification(11);
        assertEquals("desc once", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(LocalNotification.getLocalNotificationChannelId(), n.getChannelId());
        // The shown time is stored under the alarm key, with a value at or after the test's start.
        assertTrue(app.getSharedPreferences(Utils.SHOWN_PREFS_NAME, 0).getLong("once", 0) >= now);
        // A one-time record is removed once it fires; the other record stays.
        assertFalse(stored.contains("once"));
        assertTrue(stored.contains("later"));

        // A tap is simulated by starting the intermediate activity with the notification's saved
        // intent. That activity forwards the description to AppActivity and finishes.
        Activity tapped = Robolectric.buildActivity(WelteniaNotificationIntermediateActivity.class,
                shadowOf(n.contentIntent).getSavedIntent()).create().get();
        Intent launch = shadowOf(tapped).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("desc once", launch.getStringExtra(WelteniaNotificationIntermediateActivity.EXTRA_ALARM_DESC));
        assertTrue(tapped.isFinishing());

        fire(alarm("later", version, 12));
        assertEquals("desc later", shadowOf(posted.getNotification(12).contentIntent).getSavedIntent()
                .getStringExtra(WelteniaNotificationIntermediateActivity.EXTRA_ALARM_DESC));
    }

    @Test
    public void oldVersionShownDailyAndUnknownAlarmsPostNothing() throws Exception {
        store("old", WelteniaAlarm.TYPE_ONETIME, now + 60000, 0, 21, version - 1);
        PendingIntent old = alarm("old", version - 1, 21);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        alarms.set(AlarmManager.RTC_WAKEUP, now + 60000, old);
        fire(old);
        // Firing a record from an older app version cancels its scheduled alarm and deletes the
        // record, and posts nothing; the size check after the daily fire confirms this.
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        assertFalse(stored.contains("old"));

        store("daily", WelteniaAlarm.TYPE_REPEATING, now - 3600000, AlarmManager.INTERVAL_DAY, 22, version);
        fire(alarm("daily", version, 22));
        assertEquals(1, posted.size());
        // Clears the posted notifications so the next size check counts only the two fires that
        // follow.
        app.getSystemService(NotificationManager.class).cancelAll();
        // A second fire of the repeating alarm, after it has already been shown, posts nothing. An
        // unknown key has no record and also posts nothing, and the repeating record is kept.
        fire(alarm("daily", version, 22));
        fire(alarm("unknown", version, 23));
        assertEquals(0, posted.size());
        assertTrue(stored.contains("daily"));
    }
}
