package jp.co.obraria.android.lib.social;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.obraria.android.lib.cylibrary.http.AsyncHttpClient;
import jp.co.obraria.android.lib.cylibrary.http.AsyncHttpResponseHandler;
import jp.co.obraria.android.lib.cylibrary.http.RequestParams;
import jp.co.obraria.android.lib.cylibrary.id.UserId;
import jp.co.obraria.android.lib.cylibrary.launcher.CyLauncherManager;
import jp.co.obraria.android.lib.cylibrary.log.DLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the requests of the game API and posts them.
 *
 * A request is {"request":[{"api": name, "data": {...}}]}, posted as the form parameter "json".
 * The server answers {"header":{"status":200, ...}, "response":[{"data":{...}}]}.
 */
public class JsonUtils {

    /** api_type of the local notification definitions fetched when the game starts */
    public static final int API_TYPE_START_GAME = 1;

    /** Form parameter that carries the request JSON */
    static final String PARAM_JSON = "json";

    private static final String API_TOP = "top";
    private static final String API_PRE_REGISTRATION = "pre_registration";
    private static final String API_CONFIRM_PAYMENT = "confirm_payment";
    private static final String API_PAYMENT_TOKEN = "payment_token";
    private static final String API_DISABLE_VOICE = "disable_voice";
    private static final String API_LOCAL_NOTIFICATION = "local_notification";

    /**
     * Start of a session; the reply's header carries status, resource_hash and resource_url.
     */
    public static JSONObject createTopJson(Context context) {
        return createJson(API_TOP, new JSONObject());
    }

    /**
     * @param preRegistration the prereg value of the launch link
     */
    public static JSONObject createPreRegistrationJson(Context context, String preRegistration) {
        JSONObject data = new JSONObject();
        put(data, "prereg", preRegistration);
        return createJson(API_PRE_REGISTRATION, data);
    }

    /**
     * A finished purchase for the server to check; the reply's response[0].data.price is "-1"
     * when it is not taken.
     */
    public static JSONObject createConfirmPaymentJson(Context context, String purchaseToken, int purchaseState,
            String developerPayload, String originalJson, String signature, String orderId) {
        JSONObject data = new JSONObject();
        put(data, "purchase_token", purchaseToken);
        put(data, "purchase_state", purchaseState);
        put(data, "developer_payload", developerPayload);
        put(data, "original_json", originalJson);
        put(data, "signature", signature);
        put(data, "order_id", orderId);
        return createJson(API_CONFIRM_PAYMENT, data);
    }

    /**
     * Asks for the token of a purchase to come; the reply's response[0].data.payment_token.
     */
    public static JSONObject createPaymentTokenJson(Context context, int pointId) {
        JSONObject data = new JSONObject();
        put(data, "point_id", pointId);
        return createJson(API_PAYMENT_TOKEN, data);
    }

    /**
     * Tells the server the voice data is not wanted.
     */
    public static JSONObject createDisableVoiceJson(Context context) {
        return createJson(API_DISABLE_VOICE, new JSONObject());
    }

    /**
     * Asks for the local notification definitions of the given api_type; the reply's
     * response[0].data holds them (see LocalNotification).
     */
    public static JSONObject createLocalNotificationJson(Context context, int apiType) {
        JSONObject data = new JSONObject();
        put(data, "api_type", apiType);
        return createJson(API_LOCAL_NOTIFICATION, data);
    }

    /**
     * Posts the JSON to url with the app's user agent and identify headers (X-CY-IDENTIFY, and the
     * headers of Consts.getExtraHeaders() once the main screen has set them).
     *
     * @return false when no request is made: the url is not an http(s) URL, or the user id is
     *         empty. The handler is not called then.
     */
    public static boolean postJson(Context context, String url, JSONObject json, AsyncHttpResponseHandler handler) {
        if (TextUtils.isEmpty(url)) {
            DLog.d(Consts.TAG, "JsonUtils#postJson() url is empty");
            return false;
        }
        Uri uri = Uri.parse(url);
        if (!("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                || TextUtils.isEmpty(uri.getHost())) {
            DLog.d(Consts.TAG, "JsonUtils#postJson() url is invalid: " + url);
            return false;
        }
        String userId = UserId.getAppIdWithPopGate(context);
        if (TextUtils.isEmpty(userId)) {
            DLog.d(Consts.TAG, "JsonUtils#postJson() user id is empty");
            return false;
        }

        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("X-CY-IDENTIFY", userId);
        if (Consts.getExtraHeaders() != null) {
            headers.putAll(Consts.getExtraHeaders());
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent(CyLauncherManager.getInstance().getUserAgent() + Consts.UA_SUFFIX
                + Utilities.getVersionName(context));
        for (Map.Entry<String, String> header : headers.entrySet()) {
            client.addHeader(header.getKey(), header.getValue());
        }

        RequestParams params = new RequestParams();
        params.put(PARAM_JSON, json.toString());
        DLog.d(Consts.TAG, "JsonUtils#postJson() url = " + url + ", json = " + json);
        client.post(url, params, handler);
        return true;
    }

    private static JSONObject createJson(String api, JSONObject data) {
        JSONObject request = new JSONObject();
        put(request, "api", api);
        put(request, "data", data);
        JSONObject json = new JSONObject();
        put(json, "request", new JSONArray().put(request));
        return json;
    }

    // The keys are never null, so put does not throw here.
    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            Consts.saveException(e);
        }
    }
}
