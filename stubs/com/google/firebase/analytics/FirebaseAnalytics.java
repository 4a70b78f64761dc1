// Stand-in for Firebase Analytics (Google analytics service): records the events and the user id the app hands it.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseAnalytics {

    public static final class Event {
        public static final String ADD_PAYMENT_INFO = "add_payment_info";
    }

    public static final class Param {
        public static final String TRANSACTION_ID = "transaction_id";
        public static final String PRICE = "price";
        public static final String AFFILIATION = "affiliation";
        public static final String TAX = "tax";
        public static final String SHIPPING = "shipping";
        public static final String ITEM_NAME = "item_name";
        public static final String QUANTITY = "quantity";
        public static final String ITEM_CATEGORY = "item_category";
    }

    private static final FirebaseAnalytics sInstance = new FirebaseAnalytics();

    /** Events handed to logEvent, in order: the name and its parameters. */
    public static final List<Pair<String, Bundle>> loggedEvents = Collections.synchronizedList(new ArrayList<Pair<String, Bundle>>());
    /** Last value handed to setUserId. */
    public static String userId;

    public static FirebaseAnalytics getInstance(Context context) {
        return sInstance;
    }

    public void logEvent(String name, Bundle params) {
        loggedEvents.add(new Pair<>(name, params));
    }

    public void setUserId(String id) {
        userId = id;
    }
}
