package jp.co.obraria.android.minors;

import android.content.Context;

import org.apache.http.Header;

import jp.co.obraria.android.lib.cylibrary.http.AsyncHttpClient;
import jp.co.obraria.android.lib.cylibrary.http.AsyncHttpResponseHandler;
import jp.co.obraria.android.lib.cylibrary.http.RequestParams;
import jp.co.obraria.android.support.v4.minors.MinorsDialogManager;
import jp.co.obraria.android.utils.AsyncHttpTask;

/**
 * Sends the minors agreement history to the launcher server, whose URL the app sets at start
 * (setServerUrl) from its settings.
 */
public class MinorSender {

    private static String sServerUrl = null;

    /**
     * @param url where the history is posted
     */
    public static void setServerUrl(String url) {
        sServerUrl = url;
    }

    /**
     * Posts, on a background thread, the form parameters uuid, package_name, version (of the minors
     * dialog), agreement ("1" agreed, "0" not) and agreed_at (ms, "0" if not agreed) to the server URL.
     * Without a URL set, the request fails and the listener gets 0.
     * @param listener receives the result on the main thread; null for none
     */
    public static void sendToCYLauncherServer(Context context, MinorsDialogManager manager, String uuid,
            final AsyncHttpTask.OnResponseReceive listener) {
        RequestParams params = new RequestParams();
        params.put("uuid", uuid);
        params.put("package_name", context.getPackageName());
        params.put("version", String.valueOf(manager.getVersion()));
        params.put("agreement", manager.isAgreement() ? "1" : "0");
        params.put("agreed_at", String.valueOf(manager.getAgreementTime()));
        new AsyncHttpClient().post(sServerUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                onFailure(statusCode, headers, responseBody, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (listener != null) {
                    listener.onResponseReceive(statusCode, responseBody == null ? null : new String(responseBody));
                }
            }
        });
    }
}
