/*
 * Wraps one AppLovin MAX rewarded ad for a single ad unit id and reports its lifecycle to the
 * WebView page as JavaScript calls. The constructor registers this object as listener and starts
 * the first load. After that, the listener callbacks keep loading: a failed load retries after a
 * growing delay, and a hidden ad or a failed display starts a new load at once. showAd stores the
 * latest callback payload, which every later callback echoes, and shows the ad only when it is
 * ready. isUserRewarded is set in onUserRewarded and is read and reset in onAdHidden.
 */
package jp.co.obraria.android.lib.social.rewardedVideoAd;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;

import java.util.concurrent.TimeUnit;

import jp.co.obraria.android.lib.social.CrashlyticsDLog;
import jp.co.obraria.android.lib.social.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardedVideoAdUnit implements MaxRewardedAdListener {

	// Logger and error code constants for status callbacks
	public static final String TAG = "CyApplovin";
	private static final Integer ERROR_CODE_NOT_YET_LOADED = 9990;
	private static final Integer ERROR_CODE_JSON_FAILED_ON_CALLBACK = 9996;

	/**
	 * Set true in onUserRewarded, sent as is_user_rewarded in the completion callback, then
	 * cleared in onAdHidden, so each display starts out unrewarded.
	 */
	private Boolean isUserRewarded = false;

	private MaxRewardedAd rewardedAd;
	private JSONObject callbackPayload = new JSONObject();
	private Context mContext;
	private MainActivity mActivity;
	private WebView mWebview;
	private String adUnitId;
	/**
	 * 0 means no error since the last successful load or hide. The value is quoted in showAd's
	 * not-ready message.
	 */
	private Integer lastErrorCode = 0;

	/**
	 * Counts consecutive load failures and is reset to 0 in onAdLoaded. It sets the retry delay.
	 */
	private int retryAttempt;

	RewardedVideoAdUnit(Context context, WebView webview, String adUnitId, JSONObject objCallbackPayload) {
		CrashlyticsDLog.d(TAG, "RewardedVideoAdUnit start. adUnitId: " + adUnitId);
		this.adUnitId = adUnitId;
		this.callbackPayload = objCallbackPayload;
		this.mContext = context;
		// If context is not a MainActivity, this cast throws, and JSBridgeRewardedVideoAd catches
		// it and reports code 9994.
		this.mActivity = (MainActivity) context;
		this.mWebview = webview;

		// The listener is set before loadAd so that the result of the first load reaches this
		// object.
		rewardedAd = MaxRewardedAd.getInstance(adUnitId, this.mActivity);
		rewardedAd.setListener(this);

		// Load the first ad
		rewardedAd.loadAd();
		CrashlyticsDLog.d(TAG, "RewardedVideoAdUnit end");
	}

	/*
	 * Display an ad after updating the callback payload
	 * Will send error message, if not yet loaded
	 */
	void showAd(JSONObject objCallbackPayload) {
		CrashlyticsDLog.d(TAG, "showAd start. adUnitId: " + this.adUnitId + "; CallbackPayload: " + objCallbackPayload.toString());
		// Update the callbackPayload, but not send another onload callback
		this.callbackPayload = objCallbackPayload;
		// When the ad is not ready, the page gets code 9990 along with lastErrorCode. No load is
		// started here; this relies on the pending load or the retry scheduled in onAdLoadFailed.
		if (rewardedAd.isReady()) {
			CrashlyticsDLog.d(TAG, "showAd ready");
			rewardedAd.showAd();
		} else {
			// Trying to show not yet loaded ad
			CrashlyticsDLog.d(TAG, "showAd not ready");
			String functionArgs = "{'error_code':" + ERROR_CODE_NOT_YET_LOADED +
					",'error_message':'Trying to display not yet loaded ad. Loading started but not finished. Please try again later. Last happened error code: " + this.lastErrorCode +
					"','ad_unit_id':'" + this.adUnitId + "','callback_payload':" + objCallbackPayload.toString() + "}";
			sendCallback("rewardedvideofailed", functionArgs);
		}
		CrashlyticsDLog.d(TAG, "showAd end");
	}

	//
	// MaxRewardedAdListener methods
	//

	@Override
	public void onAdLoaded(final MaxAd ad) {
		CrashlyticsDLog.d(TAG, "onAdLoaded start");
		// Rewarded ad is ready to be shown. rewardedAd.isReady() will now return 'true'

		// Reset retry attempt
		retryAttempt = 0;
		this.lastErrorCode = 0;
		CrashlyticsDLog.d(TAG, "onAdLoaded end");
	}

	@Override
	public void onAdLoadFailed(final String adUnitId, final MaxError error) {
		CrashlyticsDLog.d(TAG, "onAdLoadFailed start");

		// Code -1000 is still stored, reported to the page and retried; only the error log is
		// skipped for it.
		if (error.getCode() != -1000) {
			CrashlyticsDLog.e(TAG, "onAdLoadFailed. Error code: " + error.getCode() + " Error message: " + error.getMessage());
		}
		// Stored for showAd's not-ready message. The message below escapes single quotes so the
		// single-quoted value still parses in sendCallback. The adUnitId used is this method's
		// parameter, not the field.
		this.lastErrorCode = error.getCode();

		//
		// Sending failed callback to ad
		//
		String functionArgs = "{'error_code':" + error.getCode() +
				",'error_message':'" + error.getMessage().replace("'", "\\'") +
				"','ad_unit_id':'" + adUnitId + "','callback_payload':" + this.callbackPayload.toString() + "}";
		sendCallback("rewardedvideofailed", functionArgs);

		// Rewarded ad failed to load
		// Retry with exponentially growing delays up to a maximum delay (in this case 64 seconds)
		retryAttempt++;
		// The delay is 2^min(6, attempt) seconds. Attempts 1, 2 and 3 wait 2, 4 and 8 s, and
		// attempt 6 and every later one waits 64 s (64000 ms).
		long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));

		CrashlyticsDLog.d(TAG, "onAdLoadFailed set delay = " + delayMillis);
		// The retry is posted to the main looper. The logged retryAttempt is its value when the
		// retry runs.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				CrashlyticsDLog.d(TAG, "onAdLoadFailed loadAd start. Retry " + retryAttempt);
				rewardedAd.loadAd();
			}
		}, delayMillis);
		CrashlyticsDLog.d(TAG, "onAdLoadFailed end");
	}

	@Override
	public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
		CrashlyticsDLog.d(TAG, "onAdDisplayFailed start");
		CrashlyticsDLog.e(TAG, "onAdDisplayFailed. Error code: " + error.getCode() + " Error message: " + error.getMessage());

		//
		// Sending failed callback to ad
		//
		String functionArgs = "{'error_code':" + error.getCode() +
				",'error_message':'" + error.getMessage().replace("'", "\\'") +
				"','ad_unit_id':'" + this.adUnitId + "','callback_payload':" + this.callbackPayload.toString() + "}";
		sendCallback("rewardedvideofailed", functionArgs);

		// Unlike a failed load, a failed display reloads at once, without a delay, and leaves
		// retryAttempt unchanged.
		this.lastErrorCode = error.getCode();
	
		// Ad failed to display. Load the next ad
		this.rewardedAd.loadAd();
		CrashlyticsDLog.d(TAG, "onAdDisplayFailed end");
	}

	@Override
	public void onAdDisplayed(final MaxAd ad) {
		CrashlyticsDLog.d(TAG, "onAdDisplayed start");
	}

	@Override
	public void onAdClicked(final MaxAd ad) {
		CrashlyticsDLog.d(TAG, "onAdClicked start");
	}

	@Override
	public void onAdHidden(final MaxAd ad) {
		CrashlyticsDLog.d(TAG, "onAdHidden start");
		// rewarded ad is hidden. Pre-load the next ad
		this.lastErrorCode = 0;

		//
		// Sending finish (complete) callback to ad
		//
		String functionArgs = "{'is_user_rewarded':" + this.isUserRewarded +
				",'ad_unit_id':'" + this.adUnitId + "','adnetwork_name':'" + ad.getNetworkName() + "','creative_id':'" + ad.getCreativeId() +
				"','callback_payload':" + this.callbackPayload.toString() + "}";
		// Sent on every hide, whether or not the user was rewarded. The page must check
		// is_user_rewarded, which is true only if onUserRewarded ran since the last hide.
		sendCallback("rewardedvideocomplete", functionArgs);

		// Reset after the completion callback is sent, so the next display starts unrewarded; then
		// the next ad is preloaded.
		this.isUserRewarded = false;
		rewardedAd.loadAd();
		CrashlyticsDLog.d(TAG, "onAdHidden end");
	}

	@Override
	public void onRewardedVideoStarted(final MaxAd ad) {
		CrashlyticsDLog.d(TAG, "onRewardedVideoStarted start");
	}

	@Override
	public void onRewardedVideoCompleted(final MaxAd ad) {
		CrashlyticsDLog.d(TAG, "onRewardedVideoCompleted start");
	}

	@Override
	public void onUserRewarded(final MaxAd ad, final MaxReward reward) {
		CrashlyticsDLog.d(TAG, "onUserRewarded start");
		// Rewarded ad was displayed and user should receive the reward
		// isUserRewarded will be used in onAdHidden
		this.isUserRewarded = true;
	}

	/**
	 * Works like JSBridgeRewardedVideoAd.sendCallback. Arguments that don't parse become a
	 * rewardedvideofailed call with code 9996, and the script is loaded into the WebView only on
	 * the UI thread.
	 */
	private void sendCallback(String functionName, String functionArgs) {
		CrashlyticsDLog.d(TAG, "sendCallback start functionName: "
				+ functionName + "; functionArgs: " + functionArgs);

		// Validate json
		try {
			new JSONObject(functionArgs);
		} catch (JSONException e) {
			CrashlyticsDLog.e(TAG, "Json parse failed on sendCallback: " + e.toString(), e);
			functionName = "rewardedvideofailed";
			functionArgs = "{'error_code':" + ERROR_CODE_JSON_FAILED_ON_CALLBACK +
					",'error_message':'Json parse failed on sendCallback." +
					"','ad_unit_id':'','callback_payload':{}}";
		}

		final String script = "javascript:" + functionName + "(" + functionArgs + ")";
		CrashlyticsDLog.d(TAG, "sendCallback script:" + script);

		if (this.mActivity != null) {
			this.mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(mWebview != null) {
						mWebview.loadUrl(script);
					}
				}
			});
		}
		CrashlyticsDLog.d(TAG, "sendCallback end");
	}
}
