// Stand-in for the Play Billing client's purchase (Google Play store): reads its fields from the
// purchase JSON it is built with, so a test can make a paid purchase.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * "purchaseState" in the JSON holds one of the PurchaseState values below (1 purchased, 2 pending).
 * The products are "productIds" (an array) or a single "productId". Text fields missing from the
 * JSON read as null.
 */
public class Purchase {

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mJson;

    public Purchase(String originalJson, String signature) throws JSONException {
        mOriginalJson = originalJson;
        mSignature = signature;
        mJson = new JSONObject(originalJson);
    }

    private String text(String key) {
        return mJson.has(key) ? mJson.optString(key) : null;
    }

    public String getOrderId() {
        return text("orderId");
    }

    public String getPackageName() {
        return text("packageName");
    }

    public String getPurchaseToken() {
        return text("purchaseToken");
    }

    public String getDeveloperPayload() {
        return text("developerPayload");
    }

    public int getPurchaseState() {
        return mJson.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE);
    }

    public long getPurchaseTime() {
        return mJson.optLong("purchaseTime");
    }

    public boolean isAcknowledged() {
        return mJson.optBoolean("acknowledged");
    }

    public boolean isAutoRenewing() {
        return mJson.optBoolean("autoRenewing");
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        JSONArray ids = mJson.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                skus.add(ids.optString(i));
            }
        } else if (mJson.has("productId")) {
            skus.add(mJson.optString("productId"));
        }
        return skus;
    }

    /** Null when the JSON has neither obfuscated id. */
    public AccountIdentifiers getAccountIdentifiers() {
        String accountId = text("obfuscatedAccountId");
        String profileId = text("obfuscatedProfileId");
        if (accountId == null && profileId == null) {
            return null;
        }
        return new AccountIdentifiers(accountId, profileId);
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + mOriginalJson;
    }
}
