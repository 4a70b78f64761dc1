package jp.co.obraria.android.lib.cylibrary.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Application log kept in SharedPreferences as a JSON array of {"time", "tag", "message"}, newest last.
 * Sending the logs does not clear them.
 */
public class ApplicationLogManager {

    private static final String PREFS_NAME = "cylibrary_application_log";
    private static final String KEY_LOGS = "logs";

    public static synchronized void addLog(Context context, String tag, String msg) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        JSONArray logs = readLogs(prefs);
        try {
            JSONObject log = new JSONObject();
            log.put("time", System.currentTimeMillis());
            log.put("tag", tag);
            log.put("message", msg);
            logs.put(log);
        } catch (JSONException e) {
            DLog.e("ApplicationLogManager", "addLog failed", e);
            return;
        }
        prefs.edit().putString(KEY_LOGS, logs.toString()).apply();
    }

    /**
     * @return Base64 (no line breaks) of the UTF-8 JSON array of all logs ("[]" when none)
     */
    public static synchronized String getAllLogsJsonStringBase64Encoded(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String json = readLogs(prefs).toString();
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private static JSONArray readLogs(SharedPreferences prefs) {
        try {
            return new JSONArray(prefs.getString(KEY_LOGS, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
