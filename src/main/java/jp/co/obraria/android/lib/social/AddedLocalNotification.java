/*
 * Schedules local notifications in two steps: saveNotificationInfo buffers JSON in a static map
 * keyed by pushType, and registerLocalNotification merges that buffer with the list saved in
 * preferences, sets an AlarmManager alarm for each entry and writes the merged list back. A saved
 * entry whose time has passed, or whose pushType is in the buffer, is dropped, so a newer entry of
 * a type replaces the older one. Alarms take request codes from a counter in the same preferences
 * file, which registAlarm raises by one per alarm and cancelAllLocalNotification walks from 0 and
 * then resets. Each alarm fires AddedLocalNotificationAlarmReceiver.
 */
package jp.co.obraria.android.lib.social;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import jp.co.obraria.android.lib.cylibrary.log.DLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddedLocalNotification {
	static final String TAG = "AddedLocalNotification";

	private static final String PREFERENCES_FILE_NAME = "AddedLocalNotification";
	private static final String REGISTERED_PUSH_DATA = "registeredPushData";
	private static final String REGISTERED_ALARM_COUNT = "AddedRegisteredAlarmCount";
	/**
	 * Filled by saveNotificationInfo and emptied after a successful registerLocalNotification;
	 * keyed by pushType, so only the last saved entry per type is kept.
	 */
	private static HashMap<Integer, JSONObject> mPushDataJsonObjects = new HashMap<Integer, JSONObject>();
	private static final String PUSH_DATA = "pushDatas";

	private static final String JSON_KEY_IS_PUSH = "isPush";
	private static final String JSON_KEY_PUSH_TIME = "pushTime";
	private static final String JSON_KEY_PUSH_TYPE = "pushType";
	private static final String JSON_KEY_PUSH_MESSAGE = "pushMessage";
	private static final String JSON_KEY_PUSH_DATE_TIME = "PushDateTime";
		
	private static final String JSON_VALUE_IS_PUSH_YES = "1";
	
	public static String INTENT_KEY_ACTION = "AddedLocalNotification";
	public static String INTENT_KEY_REQUEST_CODE = "RequestCode";
	public static String INTENT_KEY_PUSH_MESSAGE = "PushMessage";
    
    /**
     * Replaces the shared static buffer with an empty map, so entries saved but not yet registered
     * are dropped.
     */
    AddedLocalNotification(Context context) {
    	mPushDataJsonObjects = new HashMap<Integer, JSONObject>();
    }
    
    /********************************
     * Push通知を保持する
     ********************************/
    public static void saveNotificationInfo(Context context, String jsonStr) {
    	CrashlyticsDLog.d(Consts.TAG, "#saveNotificationInfo start. jsontStr =" + jsonStr);
    	try {
    		// pushType and pushTime are required: bad JSON or a missing key throws, is logged
    		// below, and nothing is buffered.
    		JSONObject jsonObject = new JSONObject(jsonStr);

    		int pushType = jsonObject.getInt(JSON_KEY_PUSH_TYPE);
    		long seconds = jsonObject.getLong(JSON_KEY_PUSH_TIME);
    		// pushTime is a delay in seconds turned into an absolute epoch time in milliseconds;
    		// for example pushTime 3600 gives now plus 3,600,000 ms, which later decides both
    		// expiry and the alarm time.
    		jsonObject.put(JSON_KEY_PUSH_DATE_TIME, System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(seconds));

    		mPushDataJsonObjects.put(pushType, jsonObject);

            CrashlyticsDLog.d(Consts.TAG, "#saveNotificationInfo end. jsontStr =" + jsonStr);
        } catch (Exception e) {
        	CrashlyticsDLog.e(Consts.TAG, "#saveNotificationInfo is exeption. message:" + e.getMessage(), e);
        }
    }
    
    /********************************
     * Push登録をする
     ********************************/
    public static void registerLocalNotification(Context context) {
    	CrashlyticsDLog.d(Consts.TAG, Consts.TAG + "#registerLocalNotification start.");

    	if (context == null) {
        	CrashlyticsDLog.d(Consts.TAG, "#registerLocalNotification(Context, String) context is null.");
    		return;
    	}
    	
    	// With notifications turned off it returns before touching preferences, so the buffer is
    	// kept and not cleared.
    	if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
    		CrashlyticsDLog.d(Consts.TAG, "#onReceive() Permission to notify PUSH is denied.");
    		return;
    	}

        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        // Stored as {"pushDatas":[...]}, the same shape written at the end; null or empty means
        // nothing has been saved yet.
        String registeredPushData = sharedPreferences.getString(REGISTERED_PUSH_DATA, null);
        Long currentDateTime = System.currentTimeMillis();
        
        JSONArray updateJsonArray = new JSONArray();
        
        
        try {
        	if (!TextUtils.isEmpty(registeredPushData)) {
        		JSONObject json = new JSONObject(registeredPushData);
        		JSONArray jsonArray = json.getJSONArray(PUSH_DATA);

        		// Walks backwards so that removing index i does not shift the entries still to be
        		// visited.
        		for(int i = jsonArray.length() - 1; i > -1; i--) {
        			JSONObject jsonObject = jsonArray.getJSONObject(i);
        			Long dateTime = jsonObject.getLong(JSON_KEY_PUSH_DATE_TIME);

        			// A stored entry survives only if its time is now or later and no buffered
        			// entry has its pushType; for example stored type 2 at now+60s is dropped when
        			// the buffer also holds type 2.
        			if (currentDateTime <= dateTime) {
        				int pushType = jsonObject.getInt(JSON_KEY_PUSH_TYPE);

        				boolean sameFlag = false;
        				for (int loopPushType : mPushDataJsonObjects.keySet()) {
        					if (pushType == loopPushType) {
        						sameFlag = true;
        						break;
        					}
        				}

        				if (sameFlag) {
        					CrashlyticsDLog.d(Consts.TAG, "pushData is delete. pushData =" + jsonObject.toString());
        					jsonArray.remove(i);
        				}
        			} else {
        				CrashlyticsDLog.d(Consts.TAG, "pushData is delete. pushData =" + jsonObject.toString());
        				jsonArray.remove(i);
        			}
        		}

        		// Each surviving stored entry gets an alarm through registAlarm again and is
        		// carried over into the list that will be saved.
        		for (int i = 0; i < jsonArray.length(); i++) {
        			JSONObject jsonObject = jsonArray.getJSONObject(i);

        			Long dateTime = jsonObject.getLong(JSON_KEY_PUSH_DATE_TIME);
        			String pushMessage = jsonObject.getString(JSON_KEY_PUSH_MESSAGE);
        			int pushType = jsonObject.getInt(JSON_KEY_PUSH_TYPE);
        			registAlarm(context, dateTime, pushMessage, pushType);
        			updateJsonArray.put(jsonObject);
        		}
        	}
        	
        	Iterator<JSONObject> it = mPushDataJsonObjects.values().iterator();
        	while (it.hasNext()) {
        		JSONObject jsonObject = it.next();
        		// Only entries with isPush "1" are scheduled and saved; one without isPush is skipped.
        		if (!jsonObject.optString(JSON_KEY_IS_PUSH).equals(JSON_VALUE_IS_PUSH_YES)) {
        			continue;
        		}

        		Long dateTime = jsonObject.getLong(JSON_KEY_PUSH_DATE_TIME);
        		// Strictly later than now here, while stored entries at exactly now were kept
        		// above.
        		if (currentDateTime < dateTime) {
        			String pushMessage = jsonObject.getString(JSON_KEY_PUSH_MESSAGE);
        			int pushType = jsonObject.getInt(JSON_KEY_PUSH_TYPE);
        			registAlarm(context, dateTime, pushMessage, pushType);
        			updateJsonArray.put(jsonObject);
        		}
        	}
        	
    		// The saved list is rebuilt from scratch, survivors first and then new buffered
    		// entries, and replaces whatever was stored.
    		JSONObject json = new JSONObject();
    		json.put(PUSH_DATA, updateJsonArray);
    		
    		SharedPreferences.Editor editor = sharedPreferences.edit();
    		editor.putString(REGISTERED_PUSH_DATA, json.toString());
    		editor.apply();

    		// 通知の登録が終わった時点でPUSHのデータを削除するので初期化
    		mPushDataJsonObjects.clear();

        	CrashlyticsDLog.d(Consts.TAG, "AddedLocalNotification#registerLocalNotification end.");
        } catch (Exception e) {
        	// On a JSON error the saved list and the buffer stay unchanged, though alarms set
        	// before the error stay scheduled.
        	CrashlyticsDLog.e(Consts.TAG, "AddedLocalNotification#registerLocalNotification exception end.", e);
        }
    }
    
    /**
     * The alarm's request code is the stored counter, not pushType; pushType travels as the
     * RequestCode extra and becomes the notification id in the receiver.
     */
    private static void registAlarm(Context context, long datetime, String pushMessage, int pushType) {
        CrashlyticsDLog.d(Consts.TAG, "#registAlarm start. pushType:" + pushType);

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        int maxRequestCode = getRegisteredAlarmCount(context);
        Intent intent = new Intent (context.getApplicationContext(), AddedLocalNotificationAlarmReceiver.class);
        intent.setAction(INTENT_KEY_ACTION);
        intent.putExtra(INTENT_KEY_REQUEST_CODE, pushType);
        intent.putExtra(INTENT_KEY_PUSH_MESSAGE, pushMessage);
        // FLAG_NO_CREATE only looks up an existing PendingIntent; matching ignores extras, so any
        // live broadcast for this receiver and action at the current counter value makes it skip,
        // leaving the counter unchanged.
        PendingIntent registedPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), maxRequestCode, intent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_NO_CREATE);
        if (registedPendingIntent != null) {
        	CrashlyticsDLog.d(Consts.TAG, "AddedLocalNotification#registAlarm skip.");
        	return;
        }
        
        PendingIntent pending = PendingIntent.getBroadcast(context.getApplicationContext(), maxRequestCode, intent, PendingIntent.FLAG_IMMUTABLE);
        // From Android 12 (S) the inexact set is used, so the system may deliver later than
        // datetime; older versions use setExact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        	alarmMgr.set(AlarmManager.RTC_WAKEUP, datetime, pending);
        } else {
        	alarmMgr.setExact(AlarmManager.RTC_WAKEUP, datetime, pending);
        }
        
        // The counter rises only after an alarm is set; for example count 3 schedules with code 3
        // and saves 4, so codes run 0, 1, 2 and so on.
        maxRequestCode += 1;
		saveRegisteredAlarmCount(context, maxRequestCode);

        CrashlyticsDLog.d(Consts.TAG, "#registAlarm end. pushType:" + pushType);
    }

    // アラームを全て解除
    public static void cancelAllLocalNotification(Context context) {
    	DLog.d(Consts.TAG, "AddedLocalNotification#cancelAllLocalNotification() context = " + context);
    	if (context == null) {
    		return ;
    	}

    	AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    	if (alarmMgr != null) {
    		// Rebuilds the same component and action for each code from 0 to count minus 1; extras
    		// play no part in PendingIntent matching, so this reaches the alarms registAlarm set.
    		for (int i = 0; i < getRegisteredAlarmCount(context); i++) {
    			Intent intent = new Intent (context.getApplicationContext(), AddedLocalNotificationAlarmReceiver.class);
    			intent.setAction(INTENT_KEY_ACTION);
    			PendingIntent pending = PendingIntent.getBroadcast(context.getApplicationContext(), i, intent, PendingIntent.FLAG_IMMUTABLE);
    			if(pending == null){
    				CrashlyticsDLog.d(Consts.TAG, "AddedLocalNotification#cancelAllLocalNotification() pending is null. requestCode = " + i);
    				continue;
    			}
    			// Cancels both the PendingIntent itself and the AlarmManager entry that uses it.
    			pending.cancel();
    			alarmMgr.cancel(pending);
    			CrashlyticsDLog.d(Consts.TAG, "AddedLocalNotification#cancelAllLocalNotification() Successful release of local notification. i = " + i);
    		}

    		// The counter goes back to 0, so the next registAlarm starts again at code 0.
    		saveRegisteredAlarmCount(context, 0);
    	} else {
    		CrashlyticsDLog.d(Consts.TAG, "AddedLocalNotification#cancelAllLocalNotification() Failed to release local notification.");
    	}
    }
    
    /**
     * apply writes to disk in the background, but the in-memory value updates at once, so a
     * following getRegisteredAlarmCount already sees it.
     */
    private static void saveRegisteredAlarmCount(Context context, int maxRequestCode) {
    	CrashlyticsDLog.d(Consts.TAG, "AddedLocalNotification#saveRegisteredAlarmCount() context = " + context + " maxRequestCode = " + maxRequestCode);

    	SharedPreferences pref = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor edit = pref.edit();
    	edit.putInt(REGISTERED_ALARM_COUNT, maxRequestCode);
    	edit.apply();
    }
    
    private static int getRegisteredAlarmCount(Context context) {
    	CrashlyticsDLog.d(Consts.TAG, "AddedLocalNotification#getRegisteredAlarmCount() context = " + context);

    	SharedPreferences pref = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
    	// 0 when nothing has been saved yet or after cancelAllLocalNotification.
    	int maxRequestCode = pref.getInt(REGISTERED_ALARM_COUNT, 0);
    	return maxRequestCode;
    }
}
