/*
 * Robolectric tests on the app's default shared preferences. One runs the application's onCreate
 * to check how old GCM notification settings are copied to FCM keys. The other follows the push
 * link from the main WebView to the settings screen and clicks its switches.
 */
package jp.co.obraria.android.lib.cylibrary.notification;

import android.app.Application;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;

import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.LocalNotification;
import jp.co.obraria.android.lib.social.MainActivity;
import jp.co.obraria.android.lib.social.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationUtilitiesTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void appStartTakesOverGcmSettingsOnce() {
        // Reads below use a default of true, so a false result shows that a value was actually
        // written.
        prefs.edit().putBoolean(Consts.KEY_GCM_PERMISSION, false).putBoolean(Consts.KEY_GCM_VIBRATE, false).commit();
        app.onCreate();
        assertFalse(prefs.getBoolean(Consts.KEY_FCM_PERMISSION, true));
        assertFalse(prefs.getBoolean(Consts.KEY_FCM_VIBRATE, true));
        // There was no GCM sound key, so no FCM sound key is created either.
        assertFalse(prefs.contains(Consts.KEY_FCM_PLAY_SOUND));

        // Turning the old permission back on and starting again leaves the FCM value false, so the
        // copy does not repeat.
        prefs.edit().putBoolean(Consts.KEY_GCM_PERMISSION, true).commit();
        app.onCreate();
        assertFalse(prefs.getBoolean(Consts.KEY_FCM_PERMISSION, true));
    }

    @Test
    public void pushLinkOpensSettingsWhoseSwitchesAreStored() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Building the main activity creates the local notification channel.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(LocalNotification.getLocalNotificationChannelId()));
        WebView web = main.findViewById(R.id.lib_social_webview);
        // True means the client handled the push link itself, starting the settings activity that
        // is read below.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "application://hook?func=push"));

        NotificationSettingsActivity settings = Robolectric.buildActivity(NotificationSettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The switches are the children of the first view under the content frame.
        ViewGroup switches = (ViewGroup) ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(3, switches.getChildCount());
        for (int i = 0; i < 3; i++) {
            // One click on each switch must leave all three keys stored as false.
            switches.getChildAt(i).performClick();
        }
        for (String key : new String[] {Consts.KEY_FCM_PERMISSION, Consts.KEY_FCM_PLAY_SOUND, Consts.KEY_FCM_VIBRATE}) {
            assertFalse(key, prefs.getBoolean(key, true));
        }
    }
}
