package jp.co.obraria.android.lib.cylibrary.id;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import jp.co.obraria.app.android.lib.iab.v3.util.Utils;

/**
 * Identifiers of this installation, each a random UUID made on first use and kept in SharedPreferences.
 */
public class UserId {

    private static final String PREFS_NAME = "cylibrary_user_id";
    private static final String KEY_APP_ID = "app_id";
    private static final String KEY_UUID = "uuid";

    /**
     * @return the app id, the same on every call until the app's data is cleared
     */
    public static String getAppId(Context context) {
        return getOrCreate(context, KEY_APP_ID);
    }

    /**
     * @return the identify header value for the app id: Utils.formatCyIdentify (Popgate of id + "__" + time)
     */
    public static String getAppIdWithPopGate(Context context) {
        return Utils.formatCyIdentify(getAppId(context));
    }

    /**
     * @return the same format for the older device uuid, a second identifier kept beside the app id
     */
    public static String getUuidWithPopGate(Context context) {
        return Utils.formatCyIdentify(getOrCreate(context, KEY_UUID));
    }

    private static synchronized String getOrCreate(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(key, id).commit();
        }
        return id;
    }
}
