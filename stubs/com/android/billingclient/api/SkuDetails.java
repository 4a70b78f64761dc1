// Stand-in for the Play Billing client's product details (Google Play store): reads its fields
// from the JSON it is built with (the BillingClient stand-in makes one per requested id).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String mOriginalJson;
    private final JSONObject mJson;

    public SkuDetails(String json) throws JSONException {
        mOriginalJson = json;
        mJson = new JSONObject(json);
    }

    public String getSku() {
        return mJson.optString("productId");
    }

    public String getType() {
        return mJson.optString("type");
    }

    public String getDescription() {
        return mJson.optString("description");
    }

    public String getPrice() {
        return mJson.optString("price");
    }

    public long getPriceAmountMicros() {
        return mJson.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return mJson.optString("price_currency_code");
    }

    public String getFreeTrialPeriod() {
        return mJson.optString("freeTrialPeriod");
    }

    public String getIconUrl() {
        return mJson.optString("iconUrl");
    }

    public String getIntroductoryPrice() {
        return mJson.optString("introductoryPrice");
    }

    public long getIntroductoryPriceAmountMicros() {
        return mJson.optLong("introductoryPriceAmountMicros");
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }
}
