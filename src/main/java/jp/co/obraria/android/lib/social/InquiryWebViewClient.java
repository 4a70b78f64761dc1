/*
 * Tracks whether the current WebView load failed, and passes that flag to
 * InquiryActivity.showErrorIfHappened when each page finishes.
 */
package jp.co.obraria.android.lib.social;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class InquiryWebViewClient extends WebViewClient {

	InquiryActivity mActivity;
	boolean mHasError;
	String mFailedUrl;

	public InquiryWebViewClient(Activity activity) {
		this.mActivity = (InquiryActivity) activity;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// Starting the URL that just failed keeps the error flag once; any other start clears it.
		if (url.equals(this.mFailedUrl)) {
			this.mFailedUrl = null;
		} else {
			this.mHasError = false;
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		this.mHasError = true;
		this.mFailedUrl = failingUrl;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		this.mActivity.showErrorIfHappened(this.mHasError);
	}

}
