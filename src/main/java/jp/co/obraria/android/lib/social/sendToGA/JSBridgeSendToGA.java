/*
 * Lets page JavaScript in a WebView report a tapped in-page link to Google Analytics as a button
 * event, labelled with the link target.
 */
package jp.co.obraria.android.lib.social.sendToGA;

import android.content.Context;
import android.webkit.JavascriptInterface;

import jp.co.obraria.android.lib.cylibrary.tracker.TrackerWrapper;
import jp.co.obraria.android.lib.social.Consts;

public class JSBridgeSendToGA {
	private Context mContext;
	public JSBridgeSendToGA(Context c) {
		mContext = c;
	}
	/**
	* Web内リンククリック時のGoogle Analyticsへのイベント送信
	* @param uri リンク先
	*/
	@SuppressWarnings("javadoc")
	@JavascriptInterface
	public void sendLinkInfo(String uri) {
		// The value 1 counts one tap, and the raw URI string is the label, so each distinct link
		// appears as its own label.
		TrackerWrapper.sendEvent("Web内リンク", Consts.GA_BUTTON_ACTION, uri, 1L);
	}
}
