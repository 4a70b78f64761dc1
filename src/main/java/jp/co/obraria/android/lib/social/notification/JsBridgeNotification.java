/*
 * Exposes three methods that JavaScript running in a WebView can call. Each takes a JSON string
 * from the page and hands it, together with the Context given to the constructor, to
 * LocalNotification or AddedLocalNotification. None of them returns a result to the page.
 */
package jp.co.obraria.android.lib.social.notification;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.social.AddedLocalNotification;
import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.CrashlyticsDLog;
import jp.co.obraria.android.lib.social.LocalNotification;
import jp.co.obraria.android.lib.social.MessageSender;

import org.json.JSONException;
import org.json.JSONObject;

public class JsBridgeNotification {
	static final String TAG = "JsBridgeNotification";

	private Context mContext;
	private MessageSender mMessageSender;

	public static final String KEY_LOCAL_NOTIFICATION_GET_TYPE = "key_local_notification_get_type";
	public static final String KEY_LOCAL_NOTIFICATION_INFO_JSON = "key_local_notification_info_json";

	public JsBridgeNotification(Context context, MessageSender messageSender) {
		DLog.d(Consts.TAG, "JsBridgeNotification#JsBridgeNotification() messageSender = " + messageSender);
		this.mMessageSender = messageSender;
		this.mContext = context;
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void updateLocalNotificationInfo(final String jsonStr) {
		DLog.d(Consts.TAG, "JsBridgeNotification#updateLocalNotificationInfo() jsonStr = " + jsonStr);
		try {
			JSONObject jObj = new JSONObject(jsonStr);
			// Reads the integer api_type. If the string is not a JSON object, the key is missing
			// or the value can't be read as an int, a JSONException is thrown. That exception goes
			// only to Consts.saveException, and LocalNotification is not called.
			int getType = jObj.getInt("api_type");
			LocalNotification.getLocalNotificationInfo(mContext, getType);
		} catch (JSONException e) {
			Consts.saveException(e);
		}
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void saveLocalNotificationInfo(final String jsonStr) {
		DLog.d(Consts.TAG, "JsBridgeNotification#saveLocalNotification() jsonStr = " + jsonStr);
		// The raw string is passed on without parsing and without an empty check, unlike
		// jsiSetLocalNotification below.
		LocalNotification.saveLocalNotificationInfo(mContext, jsonStr);
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void jsiSetLocalNotification(final String jsonStr) {
		CrashlyticsDLog.d(Consts.TAG, "JsBridgeNotification#jsiSetLocalNotification() jsonStr =" + jsonStr);
		// TextUtils.isEmpty covers both null and an empty string. Either is logged and dropped
		// before AddedLocalNotification is reached.
		if (TextUtils.isEmpty(jsonStr)) {
			CrashlyticsDLog.d(Consts.TAG, "JsBridgeNotification#jsiSetLocalNotification(): jsonStr is empty.");
			return;
		}
		AddedLocalNotification.saveNotificationInfo(mContext, jsonStr);
	}
}
