package com.weltenia.commons.tracker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The app's tracker: hands screen views, events and transactions to the analytics service
 * (FirebaseAnalytics). init keeps the application context; until then, and while the app is opted out
 * (kept in the SharedPreferences file PREFS_NAME), hits are dropped. A campaign set by setCampaign goes
 * with the next hit only.
 */
public class WelteniaTrackerWrapper {

    public static final String PREFS_NAME = "com.weltenia.commons.tracker";
    private static final String KEY_APP_OPT_OUT = "app_opt_out";

    /** Names of the hits handed to the analytics service. */
    public static final String EVENT_SCREEN_VIEW = "screen_view";
    public static final String EVENT_TRANSACTION = "transaction";

    private static Context sContext;
    private static String sScreenName;
    private static Uri sCampaign;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    private static SharedPreferences prefs() {
        return sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isAppOptOut() {
        return sContext != null && prefs().getBoolean(KEY_APP_OPT_OUT, false);
    }

    /**
     * Needs init first.
     */
    public static void setAppOptOut(boolean optOut) {
        prefs().edit().putBoolean(KEY_APP_OPT_OUT, optOut).commit();
    }

    /**
     * @param name screen name sent by sendView()
     */
    public static void setView(String name) {
        sScreenName = name;
    }

    public static void sendView() {
        sendView(sScreenName);
    }

    public static void sendView(String path) {
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", path);
        send(EVENT_SCREEN_VIEW, bundle);
    }

    /**
     * An activity started: its screen view is sent under its class name.
     */
    public static void autoActivityStart(Activity activity) {
        setView(activity.getClass().getName());
        sendView();
    }

    /**
     * An activity stopped: its screen name is dropped.
     */
    public static void autoActivityStop(Activity activity) {
        if (activity.getClass().getName().equals(sScreenName)) {
            sScreenName = null;
        }
    }

    /**
     * @param uri the campaign (launch) URI, sent with the next hit; null for none
     */
    public static void setCampaign(Uri uri) {
        sCampaign = uri;
    }

    /**
     * @param category sent as the event name
     */
    public static void sendEvent(String category, String action, String label, long value) {
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString("label", label);
        bundle.putLong("value", value);
        send(category, bundle);
    }

    public static void sendTransaction(String orderId, double price, String affiliation, double tax,
            double shipping, String productId, String productTitle, long quantity, String productPrice,
            String currencyCode) {
        Bundle bundle = new Bundle();
        bundle.putString("transaction_id", orderId);
        bundle.putDouble("revenue", price);
        bundle.putString("affiliation", affiliation);
        bundle.putDouble("tax", tax);
        bundle.putDouble("shipping", shipping);
        bundle.putString("item_id", productId);
        bundle.putString("item_name", productTitle);
        bundle.putLong("quantity", quantity);
        bundle.putString("item_category", productPrice);
        bundle.putString("currency", currencyCode);
        send(EVENT_TRANSACTION, bundle);
    }

    private static void send(String name, Bundle bundle) {
        if (sContext == null || isAppOptOut()) {
            return;
        }
        if (sCampaign != null) {
            bundle.putString("campaign", sCampaign.toString());
            sCampaign = null;
        }
        FirebaseAnalytics.getInstance(sContext).logEvent(name, bundle);
    }
}
