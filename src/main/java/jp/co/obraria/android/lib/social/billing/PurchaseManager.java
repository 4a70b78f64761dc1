/*
 * Appends purchases to a single JSON array string in private preferences and rebuilds Purchase
 * objects from it. addTransaction reads, appends and rewrites the whole array, and
 * getAllTransaction reads it back in insertion order. Nothing in this class removes an entry.
 */
package jp.co.obraria.android.lib.social.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

import jp.co.obraria.android.lib.social.Consts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the purchases handed to the billing API, so that GooglePlay can send again the ones the
 * server has not taken. Stored in preferences as a JSON list of
 * {"original_json": ..., "signature": ...}; the same purchase (same original JSON) is kept once.
 */
public class PurchaseManager {

    private static final String PREFERENCES_FILE_NAME = "PurchaseManager";
    private static final String KEY_TRANSACTIONS = "transactions";
    private static final String JSON_KEY_ORIGINAL_JSON = "original_json";
    private static final String JSON_KEY_SIGNATURE = "signature";

    public static void addTransaction(Context context, Purchase purchase) {
        JSONArray transactions = readTransactions(context);
        try {
            for (int i = 0; i < transactions.length(); i++) {
                // Duplicates are found by exact match of the original JSON string. A stored entry
                // without original_json throws, and the catch below then returns without saving
                // the new purchase.
                if (purchase.getOriginalJson().equals(transactions.getJSONObject(i).getString(JSON_KEY_ORIGINAL_JSON))) {
                    return;
                }
            }
            JSONObject transaction = new JSONObject();
            transaction.put(JSON_KEY_ORIGINAL_JSON, purchase.getOriginalJson());
            transaction.put(JSON_KEY_SIGNATURE, purchase.getSignature());
            transactions.put(transaction);
        } catch (JSONException e) {
            Consts.saveException(e);
            return;
        }
        // The whole array is rewritten each time. This also replaces an unreadable stored value,
        // which readTransactions had turned into an empty array.
        getPreferences(context).edit().putString(KEY_TRANSACTIONS, transactions.toString()).apply();
    }

    /**
     * @return the stored purchases, oldest first; empty when none
     */
    public static List<Purchase> getAllTransaction(Context context) {
        List<Purchase> list = new ArrayList<Purchase>();
        JSONArray transactions = readTransactions(context);
        for (int i = 0; i < transactions.length(); i++) {
            try {
                JSONObject transaction = transactions.getJSONObject(i);
                // A missing signature becomes "". An entry whose original JSON cannot be parsed by
                // Purchase throws and is skipped, so the list can be shorter than the stored
                // array.
                list.add(new Purchase(transaction.getString(JSON_KEY_ORIGINAL_JSON),
                        transaction.optString(JSON_KEY_SIGNATURE)));
            } catch (JSONException e) {
                Consts.saveException(e);
            }
        }
        return list;
    }

    private static JSONArray readTransactions(Context context) {
        String saved = getPreferences(context).getString(KEY_TRANSACTIONS, null);
        // An empty value and an unparseable value both give an empty array.
        if (!TextUtils.isEmpty(saved)) {
            try {
                return new JSONArray(saved);
            } catch (JSONException e) {
                Consts.saveException(e);
            }
        }
        return new JSONArray();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
    }
}
