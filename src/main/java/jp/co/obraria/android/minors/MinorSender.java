package jp.co.obraria.android.minors;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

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
     * Without a URL set, the request fails and the listener gets -1.
     * @param listener receives the result on the main thread; null for none
     */
    public static void sendToCYLauncherServer(Context context, MinorsDialogManager manager, String uuid,
            AsyncHttpTask.OnResponseReceive listener) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("uuid", uuid);
        params.put("package_name", context.getPackageName());
        params.put("version", String.valueOf(manager.getVersion()));
        params.put("agreement", manager.isAgreement() ? "1" : "0");
        params.put("agreed_at", String.valueOf(manager.getAgreementTime()));
        new AsyncHttpTask(sServerUrl, params, listener).execute();
    }
}
