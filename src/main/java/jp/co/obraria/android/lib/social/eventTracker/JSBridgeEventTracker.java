/*
 * Receives tracking requests from JavaScript running in a WebView and forwards them to two
 * outlets. The constructor keeps the Context cast to MainActivity, and sendEventTracker parses one
 * JSON string. It posts a non-empty adjust_token to the handlers of the MessageSender from Consts,
 * passing the activity, and passes a non-empty event_code to TrackerWrapper.sendEvent. As a
 * @JavascriptInterface method it runs on a WebView background thread rather than the UI thread,
 * and a JSON error is recorded and logged instead of reaching the page.
 */
package jp.co.obraria.android.lib.social.eventTracker;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import jp.co.obraria.android.lib.cylibrary.tracker.TrackerWrapper;
import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.CrashlyticsDLog;
import jp.co.obraria.android.lib.social.MainActivity;
import jp.co.obraria.android.lib.social.MessageSender;

import org.json.JSONException;
import org.json.JSONObject;

public class JSBridgeEventTracker {
    private static final String TAG = "JSBridgeEventTracker";
    private static final String EVENT_CODE_KEY = "event_code";
    private static final String ADJUST_TOKEN_KEY = "adjust_token";

    private Context mContext;
    private WebView mWebview;
    private MessageSender mMessageSender;
    private MainActivity mActivity;

    public JSBridgeEventTracker(Context context, WebView webview) {
        mContext = context;
        mWebview = webview;
        // The cast throws ClassCastException for any context that is not a MainActivity, so this
        // object can only be built from that activity.
        mActivity = (MainActivity) mContext;
    }

    /** Called from JavaScript in the WebView. **/
    @JavascriptInterface
    public void sendEventTracker(String argsStr) {
        CrashlyticsDLog.d(TAG, "sendEventTracker start. argsStr: " + argsStr);
        try {
            JSONObject params = new JSONObject(argsStr);
            // getString throws JSONException when a key is absent, so both keys must always be
            // sent, even empty; for example {"event_code":"x"} goes to the catch block and nothing
            // is sent.
            String eventCode = params.getString(EVENT_CODE_KEY);
            String adjustToken = params.getString(ADJUST_TOKEN_KEY);

            if (eventCode.isEmpty() && adjustToken.isEmpty()) {
                //do nothing
                return;
            }

            // send to Adjust
            if (!adjustToken.isEmpty()) {
                Map<String, String> adjustParams = new HashMap<String, String>();
                adjustParams.put(ADJUST_TOKEN_KEY, adjustToken);
                CrashlyticsDLog.d(TAG, "sendEventTracker send to adjust:" + argsStr);
                // The token travels in a one-entry map keyed by adjust_token, with 16 as the
                // message code given to notifyHandlers.
                Consts.getMessageSender().notifyHandlers(mActivity, 16,
                        adjustParams);
            }

            // send to Firebase
            if (!eventCode.isEmpty()) {
                CrashlyticsDLog.d(TAG, "sendEventTracker send to firebase:" + argsStr);
                // Only the event code is passed, with both middle arguments null and a value of 1.
                TrackerWrapper.sendEvent(eventCode,
                        null, null, 1L);
            }
        } catch (JSONException e) {
            Consts.saveException(e);
            CrashlyticsDLog.e(TAG, e.toString(), e);
        }

        CrashlyticsDLog.d(TAG, "sendEventTracker end");

    }
}
