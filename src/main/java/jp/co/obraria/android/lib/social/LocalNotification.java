/*
 * Moves local notification definitions, from the API reply or from a string the caller passes,
 * into private preferences, then turns them into alarms. The same preferences file also holds two
 * JSON int arrays: the request codes already notified and the request codes given alarms.
 * getLocalNotificationInfo only saves; alarms appear only when registerLoaclNotification runs
 * afterwards. cancelAllLocalNotification relies on the registered list that registration writes.
 */
package jp.co.obraria.android.lib.social;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.obraria.android.lib.cylibrary.http.AsyncHttpResponseHandler;
import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.social.notification.JsBridgeNotification;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local notifications defined by the server (or handed over by the page). The definitions are
 * kept in preferences as
 * {"local_notification":[{"request_code":1, "push_message":"...", "push_time":unix seconds}, ...]},
 * which is response[0].data of the API reply. registerLoaclNotification sets one alarm to
 * CustomAlarmReceiver per future definition whose request code has not been notified yet; the
 * request code is also the PendingIntent's, and the codes set are kept so that
 * cancelAllLocalNotification can find the alarms again.
 */
public class LocalNotification {
    static final String TAG = "LocalNotification";

    /**
     * Registering and cancelling both use this action and CustomAlarmReceiver, so their
     * PendingIntents match.
     */
    public static final String KEY_ACTION = "LocalNotification";
    public static final String KEY_REQUEST_CODE = "RequestCode";
    public static final String KEY_PUSH_MESSAGE = "PushMessage";

    /**
     * One file holds the definitions, the notified list and the registered list.
     */
    private static final String PREFERENCES_FILE_NAME = "LocalNotification";
    private static final String NOTIFIED_REQUEST_CODES = "notifiedRequestCodes";
    private static final String REGISTERED_REQUEST_CODES = "registeredRequestCodes";

    private static final String JSON_KEY_LOCAL_NOTIFICATION = "local_notification";
    private static final String JSON_KEY_REQUEST_CODE = "request_code";
    private static final String JSON_KEY_PUSH_MESSAGE = "push_message";
    private static final String JSON_KEY_PUSH_TIME = "push_time";

    /**
     * The channel made in createNotificationChannel uses this id, and
     * getLocalNotificationChannelId hands out the same id. Notifications posted with it therefore
     * land in that channel.
     */
    private static final String CHANNEL_ID = "local_notification";

    /**
     * Fetches the definitions of apiType from the API and saves them once the server answers
     * with status 200. Nothing is saved when the request fails.
     */
    public static void getLocalNotificationInfo(final Context context, int apiType) {
        DLog.d(Consts.TAG, "LocalNotification#getLocalNotificationInfo() apiType = " + apiType);
        JSONObject json = JsonUtils.createLocalNotificationJson(context, apiType);
        // postJson returns false without calling the handler when the URL or user id is unusable.
        // In that case nothing is fetched or saved.
        JsonUtils.postJson(context, Consts.API_SET_URL, json, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // The body is decoded with the platform default charset.
                    JSONObject jsonRes = new JSONObject(new String(responseBody));
                    // A missing header or status throws JSONException, which is caught below, so
                    // nothing is saved.
                    if (jsonRes.getJSONObject("header").getInt("status") != 200) {
                        DLog.d(Consts.TAG, "LocalNotification#getLocalNotificationInfo() status is not 200");
                        return;
                    }
                    // Only response[0].data is kept, which is the {"local_notification":[...]}
                    // shape that registerLoaclNotification reads.
                    JSONObject data = jsonRes.getJSONArray("response").getJSONObject(0).getJSONObject("data");
                    saveLocalNotificationInfo(context, data.toString());
                } catch (JSONException e) {
                    Consts.saveException(e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                DLog.d(Consts.TAG, "LocalNotification#getLocalNotificationInfo() post is failure. status = " + statusCode);
            }
        });
    }

    /**
     * Replaces the saved definitions with jsonStr, as it is.
     */
    public static void saveLocalNotificationInfo(Context context, String jsonStr) {
        DLog.d(Consts.TAG, "LocalNotification#saveLocalNotificationInfo() jsonStr = " + jsonStr);
        // This only stores the string. Alarms change only when registerLoaclNotification or
        // cancelAllLocalNotification runs.
        getPreferences(context).edit()
                .putString(JsBridgeNotification.KEY_LOCAL_NOTIFICATION_INFO_JSON, jsonStr)
                .apply();
    }

    /**
     * Sets the alarms of the saved definitions.
     *
     * @param jsonStr definitions to save first, in place of the saved ones; null keeps the saved ones
     */
    public static void registerLoaclNotification(Context context, String jsonStr) {
        DLog.d(Consts.TAG, "LocalNotification#registerLoaclNotification() context = " + context);
        if (context == null) {
            return;
        }
        // The channel is made before the permission check, so it exists even when this call sets
        // no alarm.
        createNotificationChannel(context);

        // When notifications are off, the method ends here: jsonStr is not saved either, and no
        // alarm is set.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            CrashlyticsDLog.d(Consts.TAG, "LocalNotification#registerLoaclNotification() Permission to notify is denied.");
            return;
        }
        if (jsonStr != null) {
            saveLocalNotificationInfo(context, jsonStr);
        }

        String info = getPreferences(context).getString(JsBridgeNotification.KEY_LOCAL_NOTIFICATION_INFO_JSON, null);
        // Missing or empty definitions end the call without touching the registered list.
        if (TextUtils.isEmpty(info)) {
            return;
        }

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        List<Integer> notifiedList = getNotifiedRequestCodeList(context);
        List<Integer> registeredList = getRequestCodeList(context, REGISTERED_REQUEST_CODES);
        long currentDateTime = System.currentTimeMillis();
        try {
            JSONArray jsonArray = new JSONObject(info).getJSONArray(JSON_KEY_LOCAL_NOTIFICATION);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                int requestCode = jsonObject.getInt(JSON_KEY_REQUEST_CODE);
                // push_time is in seconds: 1700000000 becomes 1700000000000 ms, which is then
                // compared with System.currentTimeMillis().
                long dateTime = TimeUnit.SECONDS.toMillis(jsonObject.getLong(JSON_KEY_PUSH_TIME));
                // Times at or before now, and codes already notified, are skipped. So running
                // registration again brings back no past or already shown notification.
                if (dateTime <= currentDateTime || notifiedList.contains(requestCode)) {
                    continue;
                }

                Intent intent = new Intent(context.getApplicationContext(), CustomAlarmReceiver.class);
                intent.setAction(KEY_ACTION);
                intent.putExtra(KEY_REQUEST_CODE, requestCode);
                intent.putExtra(KEY_PUSH_MESSAGE, jsonObject.getString(JSON_KEY_PUSH_MESSAGE));
                // The definition's code is also the PendingIntent's request code. A later
                // definition with the same code therefore replaces the earlier alarm, and
                // FLAG_UPDATE_CURRENT puts the new message into it.
                PendingIntent pending = PendingIntent.getBroadcast(context.getApplicationContext(), requestCode, intent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                // Like AddedLocalNotification: set() from Android 12 on, which needs no exact-alarm
                // permission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    alarmMgr.set(AlarmManager.RTC_WAKEUP, dateTime, pending);
                } else {
                    alarmMgr.setExact(AlarmManager.RTC_WAKEUP, dateTime, pending);
                }
                // A code is listed once, however many times its alarm is set.
                if (!registeredList.contains(requestCode)) {
                    registeredList.add(requestCode);
                }
                DLog.d(Consts.TAG, "LocalNotification#registerLoaclNotification() requestCode = " + requestCode);
            }
        } catch (JSONException e) {
            // A malformed entry ends the loop, but alarms set before it stay set.
            CrashlyticsDLog.e(Consts.TAG, "LocalNotification#registerLoaclNotification() exception end.", e);
        }
        // This runs after the catch, so the codes of alarms set before a parse error are still
        // recorded for cancellation.
        saveRequestCodeList(context, REGISTERED_REQUEST_CODES, registeredList);
    }

    /**
     * Cancels every alarm set by registerLoaclNotification.
     */
    public static void cancelAllLocalNotification(Context context) {
        DLog.d(Consts.TAG, "LocalNotification#cancelAllLocalNotification() context = " + context);
        if (context == null) {
            return;
        }
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Only codes in the registered list are reached; alarms set under other codes are left
        // alone.
        for (int requestCode : getRequestCodeList(context, REGISTERED_REQUEST_CODES)) {
            Intent intent = new Intent(context.getApplicationContext(), CustomAlarmReceiver.class);
            intent.setAction(KEY_ACTION);
            // The intent carries no extras because PendingIntent matching ignores extras, so
            // action, component and request code are enough to find the alarm's PendingIntent.
            // FLAG_NO_CREATE returns null rather than making a new one.
            PendingIntent pending = PendingIntent.getBroadcast(context.getApplicationContext(), requestCode, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
            if (pending == null) {
                continue;
            }
            alarmMgr.cancel(pending);
            // Cancelling the PendingIntent as well means a later FLAG_NO_CREATE lookup for this
            // code finds nothing.
            pending.cancel();
        }
        // The list is emptied even for codes whose PendingIntent was not found. The notified list
        // is kept.
        saveRequestCodeList(context, REGISTERED_REQUEST_CODES, new ArrayList<Integer>());
    }

    /**
     * The channel of the local notifications (also used by AddedLocalNotificationAlarmReceiver and
     * WelteniaAlarmReceiver). NotificationUtilities.initAndRunNotification and
     * registerLoaclNotification create it before any alarm is set.
     */
    public static String getLocalNotificationChannelId() {
        return CHANNEL_ID;
    }

    /**
     * @return the request codes already notified, in the order saved (a new list each call)
     */
    public static List<Integer> getNotifiedRequestCodeList(Context context) {
        return getRequestCodeList(context, NOTIFIED_REQUEST_CODES);
    }

    /**
     * Overwrites the whole stored list, so the caller must pass the full set, such as the result
     * of getNotifiedRequestCodeList with a new code added.
     */
    public static void saveNotifiedRequestCodeList(Context context, List<Integer> list) {
        saveRequestCodeList(context, NOTIFIED_REQUEST_CODES, list);
    }

    public static void createNotificationChannel(Context context) {
        // Notification channels exist only from Android 8.0 (API 26); earlier versions need none.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is named after the app_name string resource. Creating a channel whose id
        // already exists does not add a second one, so repeated calls are harmless.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
        manager.createNotificationChannel(channel);
    }

    private static List<Integer> getRequestCodeList(Context context, String key) {
        List<Integer> list = new ArrayList<Integer>();
        String saved = getPreferences(context).getString(key, null);
        // A missing or empty value gives an empty list.
        if (TextUtils.isEmpty(saved)) {
            return list;
        }
        try {
            // "[3,5]" gives [3, 5]. A non-int entry stops reading, and the codes read before it
            // are still returned.
            JSONArray jsonArray = new JSONArray(saved);
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(jsonArray.getInt(i));
            }
        } catch (JSONException e) {
            Consts.saveException(e);
        }
        return list;
    }

    private static void saveRequestCodeList(Context context, String key, List<Integer> list) {
        // [3, 5] is stored as "[3,5]", the form getRequestCodeList reads back.
        getPreferences(context).edit().putString(key, new JSONArray(list).toString()).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
    }
}
