package jp.co.obraria.android.lib.cylibrary.tracker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.weltenia.commons.tracker.WelteniaTrackerWrapper;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Static facade that forwards to WelteniaTrackerWrapper. Some calls also log to Firebase Analytics
 * through the context saved by init.
 */
public class TrackerWrapper {
		
	/**
	 * Only init sets this. Call init before sendEvent, setUserId or sendTransaction, because they
	 * pass this field to FirebaseAnalytics.getInstance.
	 */
	static Context mContext;
	
	public static void init (Context context) {
        WelteniaTrackerWrapper.init(context);
		// The context is held in a static field, so an Activity passed here stays referenced for
		// as long as the class is loaded.
		mContext = context;
	}
	
    @SuppressLint("MissingPermission")
    public static void sendEvent(String category, String action, String label, long value){
        // Only the category is sent, as the event name
		Bundle bundle = new Bundle();

        FirebaseAnalytics.getInstance(mContext).logEvent(category, bundle);
    }
	
	public static void setView(String name) {
		WelteniaTrackerWrapper.setView(name);
	}
	
	
	public static void sendView() {
		WelteniaTrackerWrapper.sendView();
	}
	public static void sendView(String path) {
		WelteniaTrackerWrapper.sendView(path);
	}
	
	public static void autoActivityStart(Activity activity) {
		WelteniaTrackerWrapper.autoActivityStart(activity);
	}
	
	public static void autoActivityStop(Activity activity) {
		WelteniaTrackerWrapper.autoActivityStop(activity);
	}
	
	public static void setCampaign(Uri uri) {
		WelteniaTrackerWrapper.setCampaign(uri);
	}
	
    @SuppressLint("MissingPermission")
	public static void setUserId(String userId){
        FirebaseAnalytics.getInstance(mContext).setUserId(userId);
	}
	
    public static void sendTransaction(String orderId, double price, String affiliation, double tax, double shipping, String productId, String productTitle, long quantity, String productPrice, String currencyCode) {
		// Each transaction is reported twice: first to the Weltenia tracker, then as a Firebase
		// ADD_PAYMENT_INFO event.
		WelteniaTrackerWrapper.sendTransaction(orderId, price, affiliation, tax, shipping, productId, productTitle, quantity, productPrice, currencyCode);

        {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.TRANSACTION_ID, orderId);
            bundle.putDouble(FirebaseAnalytics.Param.PRICE, price);
            bundle.putString(FirebaseAnalytics.Param.AFFILIATION, affiliation);
            bundle.putDouble(FirebaseAnalytics.Param.TAX, tax);
            bundle.putDouble(FirebaseAnalytics.Param.SHIPPING, shipping);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, productId);
            bundle.putLong(FirebaseAnalytics.Param.QUANTITY, quantity);
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, productPrice);
            bundle.putString("currency", currencyCode);
            FirebaseAnalytics.getInstance(mContext).logEvent(FirebaseAnalytics.Event.ADD_PAYMENT_INFO, bundle);
        }

	}
	
	/**
	 * Opt-out is read from the Weltenia tracker only. The Firebase calls in this class never check
	 * it.
	 */
	public static boolean isAppOptOut() {
        return WelteniaTrackerWrapper.isAppOptOut();
	}
	
	public static void setAppOptOut(boolean optOut) {
		WelteniaTrackerWrapper.setAppOptOut(optOut);
	}
}
