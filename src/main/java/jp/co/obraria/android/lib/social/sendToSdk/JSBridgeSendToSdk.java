/*
 * Gives page JavaScript access to tutorial state. A clear notice is passed to the hosting activity
 * on the UI thread and stored as a boolean in the private "app_setting" preferences. The page can
 * also set or read that flag through "YES"/"NO" strings. Reads and writes use the same key, so
 * isTutorialClear reflects the last accepted write.
 */
package jp.co.obraria.android.lib.social.sendToSdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.MainActivity;
import jp.co.obraria.android.lib.social.Utilities;

public class JSBridgeSendToSdk {

	private MainActivity mActivity;
	private SharedPreferences mSPref;

	public final String JSBRIDGE_SDK_YES = "YES";
	public final String JSBRIDGE_SDK_NO = "NO";

	/**
	 * JSBridge用リスナークラス
	 * @param context
	 */
	public JSBridgeSendToSdk(Context context) {
		// The context must be a MainActivity, or this cast throws ClassCastException when the
		// bridge is built.
		mActivity = (MainActivity) context;
		mSPref = context.getSharedPreferences("app_setting", Context.MODE_PRIVATE);
	}

	/**
	 * チュートリアルクリア時に呼び出されます
	 */
	@SuppressWarnings("javadoc")
	@JavascriptInterface
	public void notifyTutorialClear() {
		// Bridge methods run off the UI thread, so the activity callback is posted; the flag below
		// is written at once, without waiting for that callback.
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mActivity.notifyTutorialClear();
			}
		});
		setTutorialClear(JSBRIDGE_SDK_YES);
	}

	@SuppressWarnings("javadoc")
	@JavascriptInterface
	/**
	 * @param clearFlag acceptable values below.<br>
	 * {@link JSBRIDGE_SDK_YES}<br>
	 * {@link JSBRIDGE_SDK_NO}<br>
	 * 
	 */
	public void setTutorialClear(String clearFlag) {
		// Null or empty input is ignored. Any value other than exactly "YES" or "NO"
		// (case-sensitive) is logged and leaves the stored flag unchanged.
		if (TextUtils.isEmpty(clearFlag))
			return;
		boolean clear;
		if (clearFlag.equals(JSBRIDGE_SDK_YES)) {
			clear = true;
		} else if (clearFlag.equals(JSBRIDGE_SDK_NO)) {
			clear = false;
		} else {
			DLog.e(Consts.TAG, Utilities.appendStrings(
					"JSBridgeSendToSdk#setTutorialClear: Unsupported clear flag : ", clearFlag));
			return;
		}
		// commit writes synchronously, so a following isTutorialClear call sees the new value.
		mSPref.edit().putBoolean("tutorial_clear_key", clear).commit();
	}

	@SuppressWarnings("javadoc")
	@JavascriptInterface
	public String isTutorialClear() {
		// An unset flag reads as false, so a fresh install reports "NO".
		return mSPref.getBoolean("tutorial_clear_key", false) ? JSBRIDGE_SDK_YES : JSBRIDGE_SDK_NO;
	}
}
