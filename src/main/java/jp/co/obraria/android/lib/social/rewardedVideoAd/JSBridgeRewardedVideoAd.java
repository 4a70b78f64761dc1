/*
 * Bridges WebView JavaScript to rewarded video ads. rewardedVideoLoad creates one
 * RewardedVideoAdUnit per new ad unit id and keeps it in a map, and rewardedVideoStart looks the
 * id up there and asks that unit to show its ad, so load must be called for an id before start.
 * Both methods read the id from the debug or release key, chosen by Consts.isDebugable(). Failures
 * on either path reach the page through sendCallback, which runs rewardedvideofailed(...) in the
 * WebView on the UI thread with an error code, message, ad unit id and callback payload.
 */
package jp.co.obraria.android.lib.social.rewardedVideoAd;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;

import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.CrashlyticsDLog;
import jp.co.obraria.android.lib.social.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSBridgeRewardedVideoAd {

	// Ad unit id setting
	private static final String AD_UNIT_ID_DEBUG_JSON_KEY = "ad_unit_id_debug";
	private static final String AD_UNIT_ID_RELEASE_JSON_KEY = "ad_unit_id_release";
	private static final String CALLBACK_PAYLOAD_JSON_KEY = "callback_payload";

	// Error code constants for status callbacks
	private static final Integer ERROR_CODE_DISPLAY_BEFORE_LOAD = 9991;
	private static final Integer ERROR_CODE_JSON_FAILED_ON_LOAD = 9992;
	private static final Integer ERROR_CODE_JSON_FAILED_ON_START = 9993;
	private static final Integer ERROR_CODE_UNEXPECTED_ON_LOAD = 9994;
	private static final Integer ERROR_CODE_UNEXPECTED_ON_START = 9995;
	private static final Integer ERROR_CODE_JSON_FAILED_ON_CALLBACK = 9996;

	/**
	 * Keyed by ad unit id. Entries are only ever added, never removed, so each id gets at most one
	 * RewardedVideoAdUnit for the life of this bridge.
	 */
	private HashMap<String, RewardedVideoAdUnit> rewardedVideoAdUnitsMap = new HashMap<String, RewardedVideoAdUnit>();

	private Context mContext;
	private WebView mWebview;
	private MainActivity mActivity;

	public JSBridgeRewardedVideoAd(Context context, WebView webview) {
		this.mContext = context;
		this.mWebview = webview;
		// The context must be a MainActivity, or this cast throws ClassCastException. The activity
		// is what sendCallback uses for runOnUiThread.
		mActivity = (MainActivity) context;
	}

	/*
	 * Initialize ads from an array of {ad_unit_id, callback_payload}
	 * Calls rewardedvideofailed() in the webview on error
	 */
	@SuppressWarnings("unused")
    @JavascriptInterface
    public void rewardedVideoLoad(final String argsStr) {
    	CrashlyticsDLog.d(RewardedVideoAdUnit.TAG, "rewardedVideoLoad start. argsStr: " + argsStr);
		JSONArray rewardedVideoArr = null;
		JSONObject rewardedVideoObj = null;
		// The release key is the default and is switched to the debug key only when
		// Consts.isDebugable() is true.
		String adUnitIdKey = AD_UNIT_ID_RELEASE_JSON_KEY;
		JSONObject callbackPayloadObj = null;

		try {
			rewardedVideoArr = new JSONArray(argsStr);

			if (Consts.isDebugable()) {
				adUnitIdKey = AD_UNIT_ID_DEBUG_JSON_KEY;
			}

			// Each element must be an object holding the chosen id key and a callback_payload
			// object. A bad element throws JSONException and ends the loop: units created for
			// earlier elements stay in the map, and later elements are not read.
			for (int i = 0; i < rewardedVideoArr.length(); i++) {
				rewardedVideoObj = rewardedVideoArr.getJSONObject(i);
				String adUnitId = rewardedVideoObj.getString(adUnitIdKey);
				callbackPayloadObj = rewardedVideoObj.getJSONObject(CALLBACK_PAYLOAD_JSON_KEY);

				// If key is not exist, add one
				if (!rewardedVideoAdUnitsMap.containsKey(adUnitId)) {
					// Constructing the unit starts its first ad load. If construction throws, the
					// failure is reported with code 9994 and the loop carries on with the next
					// element.
					try {
						RewardedVideoAdUnit rewardedVideoAdUnit = new RewardedVideoAdUnit(this.mContext, this.mWebview, adUnitId, callbackPayloadObj);
						rewardedVideoAdUnitsMap.put(adUnitId, rewardedVideoAdUnit);
					} catch (Exception e) {
						CrashlyticsDLog.e(RewardedVideoAdUnit.TAG, e.toString(), e);

						// quote() escapes the exception text and the regex strips the two double
						// quotes it adds. For example, bad "x" becomes bad \"x\". A single quote
						// in the text would end the value early, and then sendCallback's check
						// replaces the message with code 9996.
						String functionArgs = "{'error_code':" + ERROR_CODE_UNEXPECTED_ON_LOAD +
								",'error_message':'Unexpected exception while loading ad. Exception: " + JSONObject.quote(e.toString()).replaceAll("^.|.$", "") +
								"','ad_unit_id':'" + adUnitId + "','callback_payload':" + callbackPayloadObj.toString() + "}";
						this.sendCallback("rewardedvideofailed", functionArgs);
					}
				} else {
					// An id already in the map is skipped, so loading the same id again creates no
					// second unit and sends no callback.
					continue;
				}
			}
		} catch (JSONException e) {
			Consts.saveException(e);
			CrashlyticsDLog.e(RewardedVideoAdUnit.TAG, e.toString(), e);

			// ad_unit_id and callback_payload are sent empty here, because the failing input could
			// not be read.
			String functionArgs = "{'error_code':" + ERROR_CODE_JSON_FAILED_ON_LOAD +
					",'error_message':'Json parse failed on rewardedVideoLoad. Exception: " + JSONObject.quote(e.toString()).replaceAll("^.|.$", "") +
					"','ad_unit_id':'','callback_payload':{}}";
			this.sendCallback("rewardedvideofailed", functionArgs);
		}

		CrashlyticsDLog.d(RewardedVideoAdUnit.TAG, "rewardedVideoLoad end");
    }

    /*
	 * Start showing ad with {ad_unit_id, callback_payload}
	 * Calls rewardedvideofailed() in the webview on error
	 */
	@SuppressWarnings("unused")
	@JavascriptInterface
    public void rewardedVideoStart(final String argsStr) {
		CrashlyticsDLog.d(RewardedVideoAdUnit.TAG, "rewardedVideoStart start. argsStr" + argsStr);
		JSONObject rewardedVideoObj = null;
		String adUnitIdKey = AD_UNIT_ID_RELEASE_JSON_KEY;
		JSONObject callbackPayloadObj = null;

		try {
			rewardedVideoObj = new JSONObject(argsStr);

			if (Consts.isDebugable()) {
				adUnitIdKey = AD_UNIT_ID_DEBUG_JSON_KEY;
			}
			String adUnitId = rewardedVideoObj.getString(adUnitIdKey);
			callbackPayloadObj = rewardedVideoObj.getJSONObject(CALLBACK_PAYLOAD_JSON_KEY);

			// The map holds only ids that were passed to rewardedVideoLoad and whose unit was
			// constructed without throwing. Any other id gets code 9991.
			if ( rewardedVideoAdUnitsMap.containsKey(adUnitId) ) {
				try {
					CrashlyticsDLog.d(RewardedVideoAdUnit.TAG, "rewardedVideoStart rewardedVideoAdUnitsMap has key " + adUnitId);
					RewardedVideoAdUnit rewardedVideoAdUnit = rewardedVideoAdUnitsMap.get(adUnitId);
					// The new payload replaces the one the unit holds, so every later callback
					// from that unit carries it.
					rewardedVideoAdUnit.showAd(callbackPayloadObj);
				} catch (Exception e) {
					String functionArgs = "{'error_code':" + ERROR_CODE_UNEXPECTED_ON_START +
							",'error_message':'Unexpected exception while starting ad. Exception: " + JSONObject.quote(e.toString()).replaceAll("^.|.$", "") +
							"','ad_unit_id':'" + adUnitId + "','callback_payload':" + callbackPayloadObj.toString() + "}";
					this.sendCallback("rewardedvideofailed", functionArgs);
				}
			} else {
				// Trying to show none existing ad
				String functionArgs = "{'error_code':" + ERROR_CODE_DISPLAY_BEFORE_LOAD +
						",'error_message':'Trying to display ad before loading it. Please call window.rewardedVideoLoad().','ad_unit_id':'" + adUnitId +
						"','callback_payload':" + callbackPayloadObj.toString() + "}";
				this.sendCallback("rewardedvideofailed", functionArgs);
			}
		} catch (JSONException e) {
			Consts.saveException(e);
			CrashlyticsDLog.e(RewardedVideoAdUnit.TAG, e.toString(), e);

			String functionArgs = "{'error_code':" + ERROR_CODE_JSON_FAILED_ON_START +
					",'error_message':'Json parse failed on rewardedVideoStart. Exception: " + JSONObject.quote(e.toString()).replaceAll("^.|.$", "") +
					"','ad_unit_id':'','callback_payload':{}}";
			this.sendCallback("rewardedvideofailed", functionArgs);
		}

		CrashlyticsDLog.d(RewardedVideoAdUnit.TAG, "rewardedVideoStart end");
    }

	/*
	 * Show applovin mediation debugger
	 */
	@SuppressWarnings("unused")
	@JavascriptInterface
	public void showMediationDebugger() {
    	AppLovinSdk.getInstance(mContext).showMediationDebugger();
	}

    /*
     * Send message to webview
     */
    private void sendCallback(String functionName, String functionArgs) {
		CrashlyticsDLog.d(RewardedVideoAdUnit.TAG, "sendCallback start functionName: "
				+ functionName + "; functionArgs: " + functionArgs);

		// Validate json
		try {
			// Parsed only as a check. If the arguments don't parse as a JSON object, the call is
			// replaced by rewardedvideofailed with code 9996 and an empty id and payload.
			new JSONObject(functionArgs);
		} catch (JSONException e) {
			CrashlyticsDLog.e(RewardedVideoAdUnit.TAG, "Json parse failed on sendCallback: " + e.toString(), e);
			functionName = "rewardedvideofailed";
			functionArgs = "{'error_code':" + ERROR_CODE_JSON_FAILED_ON_CALLBACK +
					",'error_message':'Json parse failed on sendCallback." +
					"','ad_unit_id':'','callback_payload':{}}";
		}

		// For example, rewardedvideofailed with {'error_code':9991,...} gives
		// javascript:rewardedvideofailed({'error_code':9991,...}). The arguments are an object
		// literal that the page's function receives directly.
		final String script = "javascript:" + functionName + "(" + functionArgs + ")";
		CrashlyticsDLog.d(RewardedVideoAdUnit.TAG, "sendCallback script:" + script);

		if (this.mActivity != null) {
			// JavascriptInterface methods run off the UI thread, but loadUrl must run on it, so
			// the load is posted to the activity. Nothing is sent if the activity or the WebView
			// is null.
			this.mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(mWebview != null) {
						mWebview.loadUrl(script);
					}
				}
			});
		}
		CrashlyticsDLog.d(RewardedVideoAdUnit.TAG, "sendCallback end");
    }
}
