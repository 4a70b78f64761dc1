/*
 * Robolectric tests cover the GooglePlay purchase facade against BillingClient and
 * FirebaseCrashlytics classes that expose static recorders: launched SKUs, consumed tokens, logs
 * and the last listener passed in. Before each test, GooglePlay's static state and those recorders
 * are reset. A listener is then registered that records each consumable item as "orderId step".
 * Tests cast the recorded listener and call its callbacks directly to act as the store. The tests
 * cover the one-second tap guard, consume retries, how the step of an unfinished purchase is
 * reported, resending stored purchases, and setup and connection failures.
 */
package jp.co.obraria.android.lib.social.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import jp.co.obraria.LocalServer;
import jp.co.obraria.googlebilling_android.BillingImp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayTest {
    /**
     * Copy-on-write because the resend thread started by init can add to the list while the test
     * reads it.
     */
    private final List<String> returned = new CopyOnWriteArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        // Disposing first clears static GooglePlay state that an earlier test may have left.
        GooglePlay.dispose();
        BillingClient.launchedSkus.clear();
        BillingClient.consumedTokens.clear();
        FirebaseCrashlytics.logs.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GooglePlay.setResultReturnedListener(new GooglePlay.OnResultReturnedListener() {
            // Only consumable items are recorded; the non-consumable and subscription callbacks
            // are left empty.
            public void OnNonConsumableItemsReturned(Purchase p, String step) {
            }

            public void OnItemsReturned(Purchase p, String step) {
                returned.add(p.getOrderId() + " " + step);
            }

            public void OnSubscriptionReturned(ArrayList<String> a, ArrayList<String> b, ArrayList<String> c, ArrayList<String> d) {
            }
        });
    }

    @After
    public void tearDown() {
        GooglePlay.dispose();
        GooglePlay.setResultReturnedListener(null);
    }

    private void init() {
        GooglePlay.init(activity);
        // init posts its setup to the main looper, so idling finishes it before a test fires the
        // listeners.
        ShadowLooper.idleMainLooper();
    }

    // Without a developer payload, the resend thread started by init passes a purchase by.
    private static Purchase purchase(String orderId, String more) throws Exception {
        // Single quotes are swapped for double quotes, and more is spliced before the token, e.g.
        // ("A", ",'developerPayload':'p'") gives
        // {"orderId":"A","developerPayload":"p","purchaseToken":"t","purchaseState":1}.
        return new Purchase(("{'orderId':'" + orderId + "'" + more + ",'purchaseToken':'t','purchaseState':1}")
                .replace('\'', '"'), "sig");
    }

    /**
     * Needs the last registered listener to be the BillingImp, and passes one purchase to its
     * callback for unfinished items.
     */
    private void unfinished(String orderId) throws Exception {
        ((BillingImp) BillingClient.lastListener).getMBillingCallback().onGetUnFinishedItem(Collections.singletonList(purchase(orderId, "")));
    }

    private void pay(String orderId) throws Exception {
        // Response code 0 is the billing OK code, so this reports one successful purchase update.
        BillingClient.lastListener.onPurchasesUpdated(new BillingResult(0, ""), Collections.singletonList(purchase(orderId, "")));
    }

    @Test
    public void secondTapWithinOneSecondIsDropped() throws Exception {
        init();
        GooglePlay.buyItem("a", false);
        // The second tap comes within the same second, so only "a" is launched.
        GooglePlay.buyItem("b", false);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("a"), BillingClient.launchedSkus);
        // Sleeps past the one-second window, so the third tap is launched.
        Thread.sleep(1000);
        GooglePlay.buyItem("c", false);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("a", "c"), BillingClient.launchedSkus);
    }

    @Test
    public void fifthFailedConsumeIsReportedAndNotRetried() {
        init();
        // After init, the last listener handed to the client is the consume response listener.
        ConsumeResponseListener store = (ConsumeResponseListener) BillingClient.lastListener;
        for (int i = 0; i < 5; i++) {
            // Code 6 is the billing ERROR code; the same token fails five times in a row.
            store.onConsumeResponse(new BillingResult(6, "error"), "t1");
        }
        // Four consume calls mean the first four failures were retried and the fifth was only
        // logged.
        assertEquals(4, BillingClient.consumedTokens.size());
        assertTrue(FirebaseCrashlytics.logs.toString().contains("failedConsumeAsync failed consume."));
    }

    @Test
    public void unfinishedPurchaseStepIsReadFromPreferences() throws Exception {
        init();
        unfinished("A");
        unfinished("B");
        pay("C");
        unfinished("D");
        pay("E");
        // Advances the clock five seconds before F, which then may report step 0 or 1.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        unfinished("F");
        // Only the first five entries are checked in order: payments C and E report
        // PURCHASE_FINISHED, and B reports the step lookup error.
        assertEquals(Arrays.asList("A 1", "B get_step_index_error", "C " + GooglePlay.PURCHASE_FINISHED, "D 3",
                "E " + GooglePlay.PURCHASE_FINISHED), returned.subList(0, 5));
        assertTrue(returned.get(5).matches("F [01]"));
    }

    @Test
    public void storedPurchasesAreResentUnlessHandled() throws Exception {
        // Both stored purchases carry a developer payload, so the resend thread does not pass them
        // by.
        PurchaseManager.addTransaction(activity, purchase("A", ",'developerPayload':'p'"));
        PurchaseManager.addTransaction(activity, purchase("B", ",'developerPayload':'p'"));
        // A true flag under order id "A" in the billing preferences marks A as handled, so only B
        // is resent.
        activity.getSharedPreferences(BillingConsts.SP_FILE_NAME, 0).edit().putBoolean("A", true).commit();
        init();
        // The resend happens on another thread, so the test polls until the listener has been
        // called.
        LocalServer.until(() -> !returned.isEmpty());
        assertEquals(Arrays.asList("B purchaseDB"), returned);
    }

    private static String errorShown() {
        // Returns the title of the latest dialog, then resets the shadow so the next call cannot
        // see the same dialog.
        String title = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
        ShadowAlertDialog.reset();
        return title;
    }

    @Test
    public void failedOrLostConnectionShowsPaymentError() {
        // Without idling, buyItem runs before setup finishes, and the test then reports the setup
        // result itself.
        GooglePlay.init(activity);
        GooglePlay.buyItem("a", false);
        // Code 3 is BILLING_UNAVAILABLE, which shows the payment error dialog.
        BillingClient.lastStateListener.onBillingSetupFinished(new BillingResult(3, "unavailable"));
        assertEquals("Purchase failed", errorShown());
        // Losing the connection later shows the same error again.
        BillingClient.lastStateListener.onBillingServiceDisconnected();
        assertEquals("Purchase failed", errorShown());
    }
}
