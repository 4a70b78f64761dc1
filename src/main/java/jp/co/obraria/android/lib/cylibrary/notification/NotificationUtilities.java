package jp.co.obraria.android.lib.cylibrary.notification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.LocalNotification;

/**
 * Push notification settings. The switches are the Consts.KEY_FCM_* booleans in the default
 * SharedPreferences (true when never set); the older Consts.KEY_GCM_* switches are taken over once.
 */
public class NotificationUtilities {

    /**
     * Intent extra of a push-started launch: the path (with query) to open under the push link.
     */
    public static final String EXTRA_PARAMETERS = "parameters";

    private static final String[][] GCM_TO_FCM_KEYS = {
            {Consts.KEY_GCM_PERMISSION, Consts.KEY_FCM_PERMISSION},
            {Consts.KEY_GCM_PLAY_SOUND, Consts.KEY_FCM_PLAY_SOUND},
            {Consts.KEY_GCM_VIBRATE, Consts.KEY_FCM_VIBRATE},
    };

    private static String sUserAgent;

    /**
     * Readies the notification channel of the app (LocalNotification's).
     */
    public static void initAndRunNotification(Activity activity) {
        LocalNotification.createNotificationChannel(activity);
    }

    /**
     * Copies each KEY_GCM_* switch that was set to its KEY_FCM_* switch, unless that one is set already.
     */
    public static void takeOverSettingsFromGcmToFcm(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        for (String[] keys : GCM_TO_FCM_KEYS) {
            if (prefs.contains(keys[0]) && !prefs.contains(keys[1])) {
                editor.putBoolean(keys[1], prefs.getBoolean(keys[0], true));
            }
        }
        editor.apply();
    }

    /**
     * @return the EXTRA_PARAMETERS of a push-started intent, or "" when the intent is not from a push
     */
    public static String parseParametersString(Intent intent) {
        String parameters = intent == null ? null : intent.getStringExtra(EXTRA_PARAMETERS);
        return parameters == null ? "" : parameters;
    }

    /**
     * Keeps the web view's user agent for the push requests.
     */
    public static void setUserAgent(String userAgent) {
        sUserAgent = userAgent;
    }

    /**
     * Opens the push settings screen.
     */
    public static void launchPerfActivity(Activity activity) {
        activity.startActivity(new Intent(activity, NotificationSettingsActivity.class));
    }
}
