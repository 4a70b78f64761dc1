/*
 * Maps numeric messages from a MessageSender onto the Adjust SDK. Message 9 initialises it with
 * the app token, a user-id session parameter and a launch event; 12 and 13 forward resume and
 * pause. Messages 0, 3 and 16 track the tutorial event, a transaction with revenue and an event
 * token supplied in the data. Registering in the constructor puts this handler on the sender's
 * list, and codes not listed fall through the switch unhandled.
 */
package jp.co.obraria.appli.android.sgk;

import android.content.Context;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;

import java.util.Map;

import jp.co.obraria.android.lib.cylibrary.id.UserId;
import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.MessageHandler;
import jp.co.obraria.android.lib.social.MessageSender;

/**
 * アドジャストのMessage handler
 *
 */
public class AdjustHandler implements MessageHandler {
	private static final String CALLBACK_KEY_UUID = "opensocial_user_id";

	/**
	 * AdjustHandlerコンストラクタ<br>
	 * @param sender AdjustHandlerがリスナー登録するMessage sender
	 */
	public AdjustHandler(MessageSender sender) {
		sender.registerHandler(this);
	}

	@Override
	public void handleMessage(Context context, int what,
			Map<String, String> data) {
		switch (what) {
		// Code 9 reads no data, so it works with the null map that AgreementDialogHandler sends.
		// Debug builds use the sandbox environment with verbose logging; other builds report to
		// production.
		case 9:
			// Adjust SDKの初期化
			String environment;
			if (Consts.isDebugable()) {
				environment = AdjustConfig.ENVIRONMENT_SANDBOX;
			} else {
				environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
			}

			AdjustConfig config = new AdjustConfig(context, context.getString(R.string.ADJUST_APP_TOKEN), environment);
			if (Consts.isDebugable()) {
				config.setLogLevel(LogLevel.VERBOSE);
			}
			Adjust.onCreate(config);

			//セッションコールバック
			Adjust.addSessionCallbackParameter(CALLBACK_KEY_UUID, UserId.getAppId(context));

			// 起動イベント送信
			Adjust.trackEvent(new AdjustEvent(context.getString(R.string.ADJUST_EVENT_LAUNCH)));
			break;

		case 12:
			Adjust.onResume();
			break;

		case 13:
			Adjust.onPause();
			break;

		case 0:
			Adjust.trackEvent(new AdjustEvent(context.getString(R.string.ADJUST_EVENT_TUTORIAL)));
			break;

		case 3:
			AdjustEvent event = new AdjustEvent(context.getString(R.string.ADJUST_EVENT_TRANSACTION));
			String price = "0";
			if (data.containsKey("price")) {
				// Every character except digits, '.' and '|' is removed, so "¥1,200" becomes
				// "1200" and revenue 1200.0. A price with no digits becomes "", which parseDouble
				// rejects with NumberFormatException.
				price = data.get("price").replaceAll("[^0-9|.]", "");
			}
			// When currency_code is absent, an empty currency string is passed with the revenue.
			String currency = "";
			if (data.containsKey("currency_code")) {
				currency = data.get("currency_code");
			}

			event.setRevenue(Double.parseDouble(price), currency);
			Adjust.trackEvent(event);
			break;

		case 16:
			// The event is tracked only when the data carries adjust_token. Codes 3 and 16 read
			// the map, so they need non-null data.
			if (data.containsKey("adjust_token")) {
				Adjust.trackEvent(new AdjustEvent(data.get("adjust_token")));
			}
			break;
		}
	}
}
