package jp.co.obraria.android.lib.social.transition;

import android.content.Context;
import android.webkit.JavascriptInterface;

import jp.co.obraria.android.lib.social.InquiryActivity;

/**
 * Page call of the inquiry screen (and of its error page) that closes the screen.
 */
public class JSBridgeTransition {
    private Context mContext;
    private InquiryActivity mActivity;

    public JSBridgeTransition(Context context, InquiryActivity activity) {
        mContext = context;
        mActivity = activity;
    }

    @JavascriptInterface
    public void deleteActivity() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.deleteActivity();
            }
        });
    }
}
