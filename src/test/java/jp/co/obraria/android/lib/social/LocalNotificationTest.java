/*
 * Checks how local notifications are fetched, saved, scheduled as alarms and posted. Server
 * definitions carry absolute times and are scheduled through one receiver, while definitions added
 * from the page carry seconds ahead and use another receiver. Screens fetch and cancel on resume
 * and schedule on pause, boot reschedules saved definitions, and firing an alarm posts a
 * notification that opens the title screen. The static API URL points at a local server during
 * each test and is restored afterwards.
 */
package jp.co.obraria.android.lib.social;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import jp.co.obraria.LocalServer;
import jp.co.obraria.android.lib.social.notification.JsBridgeNotification;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPendingIntent;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private LocalServer server;
    private String apiUrl;
    private Application app;
    private ShadowAlarmManager alarms;
    private NotificationManager nm;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        // The fetch API call reads this static, so it is redirected to the local server and
        // restored in tearDown.
        apiUrl = Consts.API_SET_URL;
        Consts.API_SET_URL = server.url("/api");
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        nm = app.getSystemService(NotificationManager.class);
    }

    @After
    public void tearDown() {
        server.close();
        Consts.API_SET_URL = apiUrl;
    }

    /**
     * Takes triples of request code, seconds from now and message; push_time is absolute epoch
     * seconds, so (5, 3600, "hello") gives a time one hour ahead.
     */
    static String defs(Object... codeSecondsMessage) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < codeSecondsMessage.length; i += 3) {
            list.put(new JSONObject().put("request_code", codeSecondsMessage[i]).put("push_message", codeSecondsMessage[i + 2])
                    .put("push_time", System.currentTimeMillis() / 1000 + (Integer) codeSecondsMessage[i + 1]));
        }
        return new JSONObject().put("local_notification", list).toString();
    }

    /**
     * Unlike defs, pushTime here is seconds ahead of now, and isPush "0" marks a definition that
     * is not scheduled.
     */
    static String added(int type, int seconds, String message, String isPush) {
        return "{\"pushType\":" + type + ",\"pushTime\":" + seconds + ",\"pushMessage\":\"" + message + "\",\"isPush\":\"" + isPush + "\"}";
    }

    /** Scheduled alarms as "receiver requestCode extraCode message minutesAhead", sorted. */
    private String scheduled() {
        List<String> list = new ArrayList<>();
        for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
            ShadowPendingIntent p = shadowOf(a.operation);
            Intent i = p.getSavedIntent();
            String c = i.getComponent().getClassName();
            // Every alarm must wake the device at a wall clock time.
            assertEquals(AlarmManager.RTC_WAKEUP, a.getType());
            // Minutes ahead are rounded, so a definition 3600 seconds out prints 60 and one 1
            // second out prints 0.
            list.add(c.substring(c.lastIndexOf('.') + 1) + " " + p.getRequestCode() + " " + i.getIntExtra("RequestCode", -1)
                    + " " + i.getStringExtra("PushMessage") + " " + Math.round((a.getTriggerAtMs() - System.currentTimeMillis()) / 60000.0));
        }
        Collections.sort(list);
        return list.toString();
    }

    private void assertPosted(int id, String text) {
        Notification n = shadowOf(nm).getNotification(id);
        assertEquals(app.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra(Consts.GA_NOTIFICATION_ACTION_TAP, false));
    }

    /**
     * Counts requests whose URL-decoded body is the local notification call with the given
     * api_type.
     */
    static long fetches(LocalServer server, int apiType) {
        return server.requests.stream().filter(r -> URLDecoder.decode(r.body(), StandardCharsets.UTF_8)
                .contains("{\"api\":\"local_notification\",\"data\":{\"api_type\":" + apiType + "}}")).count();
    }

    @Test
    public void mainScreenFetchesAndCancelsOnResumeAndRegistersOnPause() throws Exception {
        // The second definition is 60 seconds in the past and is never scheduled.
        server.reply("/api", 200, "{\"header\":{\"status\":200},\"response\":[{\"data\":" + defs(5, 3600, "hello", 6, -60, "past") + "}]}");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        LocalServer.until(() -> fetches(server, 1) == 1);
        // Waits until the fetched definitions are saved, since pause schedules from the saved
        // copy.
        LocalServer.until(() -> app.getSharedPreferences("LocalNotification", 0).contains(JsBridgeNotification.KEY_LOCAL_NOTIFICATION_INFO_JSON));
        WebView web = main.get().findViewById(R.id.lib_social_webview);
        ((JsBridgeNotification) shadowOf(web).getJavascriptInterface("androidNotification")).jsiSetLocalNotification(added(3, 600, "added", "1"));

        // Pause schedules the server definition at 60 minutes and the page-added one at 10
        // minutes; the added receiver's request code is its position, 0, while its extra carries
        // pushType 3.
        main.pause();
        assertEquals("[AddedLocalNotificationAlarmReceiver 0 3 added 10, CustomAlarmReceiver 5 5 hello 60]", scheduled());

        // Resume cancels every alarm and then fetches the definitions a second time.
        main.resume();
        assertEquals("[]", scheduled());
        LocalServer.until(() -> fetches(server, 1) == 2);
    }

    @Test
    public void titleDownloadAndVideoScreensRegisterOnPause() throws Exception {
        for (Class<? extends Activity> screen : Arrays.asList(SplashActivity.class, DownloadActivity.class, VideoPlayerActivity.class)) {
            LocalNotification.saveLocalNotificationInfo(app, defs(5, 60, screen.getSimpleName()));
            // The video file extra lets the video screen set up; the other screens ignore it.
            Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("videofilepath", "opening.mp4")).setup().pause();
            assertEquals("[CustomAlarmReceiver 5 5 " + screen.getSimpleName() + " 1]", scheduled());
            // Cancelling between screens makes each check see only the alarm its own pause
            // scheduled.
            LocalNotification.cancelAllLocalNotification(app);
        }
    }

    @Test
    public void bootRegistersTheSavedDefinitionsAgain() throws Exception {
        LocalNotification.saveLocalNotificationInfo(app, defs(7, 120, "boot"));
        // With notifications disabled, boot schedules nothing; once enabled, the saved 120 second
        // definition comes back 2 minutes ahead.
        shadowOf(nm).setNotificationsEnabled(false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals("[]", scheduled());
        shadowOf(nm).setNotificationsEnabled(true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals("[CustomAlarmReceiver 7 7 boot 2]", scheduled());
    }

    @Test
    public void alarmsPostNotificationsThatOpenTheTitle() throws Exception {
        LocalNotification.registerLoaclNotification(app, defs(5, 3600, "hello"));
        // Definitions added through the bridge are saved and then scheduled by the call below.
        new JsBridgeNotification(app, null).jsiSetLocalNotification(added(3, 600, "added", "1"));
        AddedLocalNotification.registerLocalNotification(app);
        for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
            // Sending every pending intent fires each receiver, and idling the looper lets it
            // post.
            a.operation.send();
        }
        ShadowLooper.idleMainLooper();
        // Each notification's id is its request code: 5 for the server definition, 3 for the added
        // one.
        assertPosted(5, "hello");
        assertPosted(3, "added");

        LocalNotification.cancelAllLocalNotification(app);
        // With null, only the definition added through the bridge comes back; the one passed
        // directly to the earlier register call is not rescheduled.
        LocalNotification.registerLoaclNotification(app, null);
        assertEquals("[AddedLocalNotificationAlarmReceiver 0 3 added 10]", scheduled());
    }

    @Test
    public void refusedFetchKeepsTheSavedDefinitions() throws Exception {
        LocalNotification.saveLocalNotificationInfo(app, defs(5, 60, "kept"));
        // A header status of 500 leaves the saved definitions untouched, as does the HTTP 503
        // reply after it.
        server.reply("/api", 200, "{\"header\":{\"status\":500},\"response\":[{\"data\":" + defs(8, 60, "new") + "}]}");
        LocalNotification.getLocalNotificationInfo(app, 1);
        server.await(1);
        server.reply("/api", 503, "");
        LocalNotification.getLocalNotificationInfo(app, 1);
        server.await(2);
        // The short sleep and looper idle let both replies be handled before the saved definitions
        // are scheduled.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        LocalNotification.registerLoaclNotification(app, null);
        assertEquals("[CustomAlarmReceiver 5 5 kept 1]", scheduled());
    }

    @Test
    public void addedDefinitionsMergeWithTheSavedOnes() throws Exception {
        // The first definition is due in 1 second, so after the sleep below it has passed and
        // drops out.
        for (String s : new String[] {added(1, 1, "soon", "1"), added(2, 600, "old", "1"), added(4, 600, "stay", "1")}) {
            AddedLocalNotification.saveNotificationInfo(app, s);
        }
        AddedLocalNotification.registerLocalNotification(app);
        // Added alarms get request codes 0, 1, 2 by position in the sorted list, with pushType as
        // the extra.
        assertEquals("[AddedLocalNotificationAlarmReceiver 0 1 soon 0, AddedLocalNotificationAlarmReceiver 1 2 old 10, "
                + "AddedLocalNotificationAlarmReceiver 2 4 stay 10]", scheduled());
        AddedLocalNotification.cancelAllLocalNotification(app);
        assertEquals("[]", scheduled());

        // Saving pushType 2 again replaces its entry with the new 1200 second time, and the "off"
        // entry with isPush "0" is never scheduled, leaving stay at 10 minutes and new at 20.
        Thread.sleep(1100);
        AddedLocalNotification.saveNotificationInfo(app, added(2, 1200, "new", "1"));
        AddedLocalNotification.saveNotificationInfo(app, added(9, 600, "off", "0"));
        AddedLocalNotification.registerLocalNotification(app);
        assertEquals("[AddedLocalNotificationAlarmReceiver 0 4 stay 10, AddedLocalNotificationAlarmReceiver 1 2 new 20]", scheduled());
    }
}
