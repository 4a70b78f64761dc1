package jp.co.obraria.android.lib.social.youtube;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * Page call that opens a YouTube video (in the YouTube app when it handles the link, else in the
 * browser).
 */
public class JSBridgeYouTube {
    private Activity mActivity;

    public JSBridgeYouTube(Activity activity, WebView webView) {
        mActivity = activity;
    }

    /**
     * @param videoId the video id, e.g. the "v" parameter of a watch URL
     */
    @JavascriptInterface
    public void openYouTube(String videoId) {
        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId)));
    }
}
