/*
 * Shows the inquiry page in a WebView with JavaScript, wide viewport, DOM storage and geolocation
 * enabled. It loads the test or production URL depending on Settings.DEBUG. InquiryWebViewClient
 * reports each finished load back through showErrorIfHappened, which loads the error page when
 * that load failed. A JSBridgeTransition object is exposed to page scripts, and deleteActivity
 * clears all cookies before finishing.
 */
package jp.co.obraria.android.lib.social;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import jp.co.obraria.android.lib.social.transition.JSBridgeTransition;
import jp.co.obraria.android.ls.round.Settings;

public class InquiryActivity extends Activity {

	private CookieManager mCookieManager;
	private WebSettings mWebSettings;
	private WebView mWebView;
	private JSBridgeTransition mJSBridgeTransition;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.mCookieManager = CookieManager.getInstance();
		
		setContentView(R.layout.lib_social_activity_inquiry);

		this.mWebView = findViewById(R.id.lib_social_webview_inquiry);
		this.mWebView.setWebViewClient(new InquiryWebViewClient(this));
		this.mWebSettings = this.mWebView.getSettings();
		if (Settings.DEBUG) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
		this.mWebView.setBackgroundColor(0);
		this.mWebSettings.setJavaScriptEnabled(true);
		this.mWebSettings.setUseWideViewPort(true);
		this.mWebSettings.setLoadWithOverviewMode(true);
		this.mWebSettings.setBuiltInZoomControls(false);
		this.mWebSettings.setDisplayZoomControls(false);
		this.mWebSettings.setTextZoom(100);
		// No-cache loading is the default here; the DOSE_USE_WEBVIEW_CACHE block below switches
		// back to normal caching and allows file access.
		this.mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		this.mWebSettings.setSaveFormData(true);

		if (Consts.isUseBillingV2()) {
			this.mWebSettings.setDomStorageEnabled(true);
			this.mWebSettings.setDatabaseEnabled(true);
		} else {
			this.mWebSettings.setDomStorageEnabled(true);
		}

		this.mWebSettings.setAppCacheEnabled(true);
		this.mWebSettings.setGeolocationEnabled(true);
		this.mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				// Grants location access to any origin that asks, without retaining the grant,
				// because the third argument is false.
				callback.invoke(origin, true, false);
			}
		});
		// WebViewのキャッシュ無効化を外す
		if (Consts.DOSE_USE_WEBVIEW_CACHE) {
			this.mWebSettings.setDomStorageEnabled(true);
			this.mWebView.getSettings().setAllowFileAccess(true);
			this.mWebView.getSettings().setAppCacheEnabled(true);
			this.mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		}
		this.mJSBridgeTransition = new JSBridgeTransition(this, this);
		// The bridge is registered before loadUrl because a JavaScript interface is visible to
		// pages only from the next load on.
		this.mWebView.addJavascriptInterface(this.mJSBridgeTransition, "androidTransition");

		if (Settings.DEBUG) {
			CrashlyticsDLog.d(Consts.TAG, "open test inquiry page.");
			this.mWebView.loadUrl(getString(R.string.test_inquiry_url));
		} else {
			CrashlyticsDLog.d(Consts.TAG, "open inquiry pege.");
			this.mWebView.loadUrl(getString(R.string.inquiry_url));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public void deleteActivity() {
		CrashlyticsDLog.d(Consts.TAG, "start delete InquiryActivity.");
		// Passing null skips the completion callback, and flush persists the cookie removal before
		// the activity finishes.
		this.mCookieManager.removeAllCookies(null);
		this.mCookieManager.flush();
		finish();
		CrashlyticsDLog.d(Consts.TAG, "finish delete InquiryActivity.");
	}

	public void showErrorIfHappened(boolean error) {
		if (error) {
			CrashlyticsDLog.d(Consts.TAG, "open error　html");
			String url = getString(R.string.error_html_url);
			// The same bridge is also exposed as "android" for the error page; adding it before
			// this loadUrl makes it visible there.
			this.mWebView.addJavascriptInterface(this.mJSBridgeTransition, "android");
			this.mWebView.loadUrl(url);
			CrashlyticsDLog.d(Consts.TAG, "open error　html");
		}
	}
}
