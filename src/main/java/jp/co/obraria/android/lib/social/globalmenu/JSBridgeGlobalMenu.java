package jp.co.obraria.android.lib.social.globalmenu;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.MainActivity;

/**
 * Page calls for the global menu: show, hide or reskin it, and lock or unlock the back key
 * (MainActivity.onKeyDown ignores the back key while "back_key_state_key" is true).
 */
public class JSBridgeGlobalMenu {
    private MainActivity mActivity;

    public JSBridgeGlobalMenu(Activity activity, WebView webView) {
        mActivity = (MainActivity) activity;
    }

    @JavascriptInterface
    public void appearGlobalMenu() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.appearGlobalMenu();
            }
        });
    }

    @JavascriptInterface
    public void hideGlobalMenu() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.hideGlobalMenu();
            }
        });
    }

    /**
     * @param dbPrefString "id0" for the default images, or "id<skin>,<character>", e.g. "id2,1"
     */
    @JavascriptInterface
    public void changeGlobalMenuImage(final String dbPrefString) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.changeGlobalMenuImage(dbPrefString);
            }
        });
    }

    @JavascriptInterface
    public void lockBackKey() {
        setBackKeyState(true);
    }

    @JavascriptInterface
    public void unlockBackKey() {
        setBackKeyState(false);
    }

    private void setBackKeyState(boolean locked) {
        mActivity.getSharedPreferences(Consts.APP_SETTING_FILE_NAME, Context.MODE_PRIVATE).edit().putBoolean(Consts.KEY_BACK_KEY_STATE, locked).commit();
    }
}
