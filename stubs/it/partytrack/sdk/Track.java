// Stand-in for the PartyTrack SDK (PartyTrack attribution service): records the start settings,
// events and payments the app hands it.
package it.partytrack.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Track {

    /** One payment handed to payment(). */
    public static class Payment {
        public final String itemName;
        public final float price;
        public final String currency;
        public final int quantity;

        Payment(String itemName, float price, String currency, int quantity) {
            this.itemName = itemName;
            this.price = price;
            this.currency = currency;
            this.quantity = quantity;
        }
    }

    public static boolean debugMode;
    /** Set by start. */
    public static boolean started;
    public static int appId;
    public static String appKey;
    /** Event ids handed to event(), in order. */
    public static final List<Integer> events = Collections.synchronizedList(new ArrayList<Integer>());
    public static final List<Payment> payments = Collections.synchronizedList(new ArrayList<Payment>());

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void start(Context context, int id, String key) {
        started = true;
        appId = id;
        appKey = key;
    }

    public static void event(int eventId) {
        events.add(eventId);
    }

    public static void payment(String itemName, float price, String currency, int quantity) {
        payments.add(new Payment(itemName, price, currency, quantity));
    }
}
