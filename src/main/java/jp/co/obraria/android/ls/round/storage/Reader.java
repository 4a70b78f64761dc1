package jp.co.obraria.android.ls.round.storage;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

import jp.co.obraria.android.ls.round.id.Encoder;

/**
 * The ls.round identifiers of this install, kept in the SharedPreferences file PREFS_NAME. They are made
 * once by generate (LsRoundHandler calls it; getLsIdentify calls it too) and kept from then on:
 * <ul>
 * <li>KEY_LS_IDENTIFY: a random UUID, the install's ls.round identifier;</li>
 * <li>KEY_LS_IDENTIFY_V2: {"ls_round_identify": that UUID, "created_at": creation time in ms} as JSON,
 * stored already encrypted with the Encoder given to generate;</li>
 * <li>KEY_AD_ID: a random UUID, the advertising identifier sent with the headers.</li>
 * </ul>
 */
public class Reader {

    public static final String PREFS_NAME = "jp.co.obraria.android.ls.round";
    public static final String KEY_LS_IDENTIFY = "ls_identify";
    public static final String KEY_LS_IDENTIFY_V2 = "ls_identify_v2";
    public static final String KEY_AD_ID = "ad_id";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Makes the identifiers that do not exist yet; those that exist are left as they are.
     * @param context context
     * @param encoder encodes the V2 data
     */
    public static synchronized void generate(Context context, Encoder encoder) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        String id = prefs.getString(KEY_LS_IDENTIFY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            editor.putString(KEY_LS_IDENTIFY, id);
        }
        if (!prefs.contains(KEY_LS_IDENTIFY_V2)) {
            try {
                JSONObject v2 = new JSONObject();
                v2.put("ls_round_identify", id);
                v2.put("created_at", System.currentTimeMillis());
                editor.putString(KEY_LS_IDENTIFY_V2, encoder.encrypt(v2.toString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        if (!prefs.contains(KEY_AD_ID)) {
            editor.putString(KEY_AD_ID, UUID.randomUUID().toString());
        }
        editor.commit();
    }

    /**
     * @return the ls.round identifier encrypted with the encoder (made first if needed)
     */
    public static String getLsIdentify(Context context, Encoder encoder) {
        generate(context, encoder);
        return encoder.encrypt(prefs(context).getString(KEY_LS_IDENTIFY, ""));
    }

    /**
     * @return the encrypted V2 data, or "" before generate has run
     */
    public static String getLsIdentifyV2(Context context) {
        return prefs(context).getString(KEY_LS_IDENTIFY_V2, "");
    }

    /**
     * @return the advertising identifier, or "" before generate has run
     */
    public static String getAdIdInfo(Context context) {
        return prefs(context).getString(KEY_AD_ID, "");
    }
}
