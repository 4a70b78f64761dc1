// Stand-in for the Play Billing client (Google Play store): the store answers unpaid. Connecting
// succeeds, SKU queries return details made from the requested ids, a billing flow ends as
// USER_CANCELED, nothing is owned, and consuming a token succeeds. Answers come on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    /** The listener of the client built last, so a test can hand it a paid purchase. */
    public static PurchasesUpdatedListener lastListener;
    /** The last connection and owned-purchase query listeners, so a test can answer them itself. */
    public static BillingClientStateListener lastStateListener;
    public static PurchasesResponseListener lastQueryListener;
    /** SKU ids of the billing flows launched, in order. */
    public static final List<String> launchedSkus = Collections.synchronizedList(new ArrayList<String>());
    /** Purchase tokens consumed, in order. */
    public static final List<String> consumedTokens = Collections.synchronizedList(new ArrayList<String>());

    private final PurchasesUpdatedListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mReady;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public BillingClient build() {
            lastListener = mListener;
            return new BillingClient(mListener);
        }
    }

    public boolean isReady() {
        return mReady;
    }

    public void startConnection(final BillingClientStateListener listener) {
        lastStateListener = listener;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mReady = true;
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    public void endConnection() {
        mReady = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> list = new ArrayList<>();
        try {
            for (String sku : params.getSkusList()) {
                JSONObject json = new JSONObject();
                json.put("productId", sku);
                json.put("type", params.getType());
                json.put("title", sku);
                json.put("description", sku);
                // The store keeps no prices here: every item is listed at 0.
                json.put("price", "0");
                json.put("price_amount_micros", 0);
                json.put("price_currency_code", "");
                list.add(new SkuDetails(json.toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), list);
            }
        });
    }

    /** The flow opens (OK) and the user leaves it unpaid: USER_CANCELED reaches the listener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        launchedSkus.add(params.getSkuDetails().getSku());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "not paid"), null);
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params.getPurchaseToken();
        consumedTokens.add(token);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(new BillingResult(BillingResponseCode.OK, ""), token);
            }
        });
    }

    /** Nothing is owned. */
    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        lastQueryListener = listener;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), new ArrayList<Purchase>());
            }
        });
    }
}
