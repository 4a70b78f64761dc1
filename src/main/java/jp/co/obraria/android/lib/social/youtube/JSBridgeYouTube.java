package jp.co.obraria.android.lib.social.youtube;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * Page call that opens a YouTube video: in the YouTube app when it is installed, else in the
 * browser.
 */
public class JSBridgeYouTube {
    private Activity mActivity;
    private WebView mWebView;

    public JSBridgeYouTube(Activity activity, WebView webView) {
        mActivity = activity;
        mWebView = webView;
    }

    /**
     * @param videoId the video id, e.g. the "v" parameter of a watch URL
     */
    @JavascriptInterface
    public void openYouTube(String videoId) {
        try {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId)));
        } catch (ActivityNotFoundException e) {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId)));
        }
    }
}
