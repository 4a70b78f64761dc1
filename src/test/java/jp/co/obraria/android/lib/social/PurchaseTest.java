package jp.co.obraria.android.lib.social;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Pair;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import it.partytrack.sdk.Track;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import jp.co.obraria.LocalServer;
import jp.co.obraria.android.lib.cylibrary.codec.Popgate;
import jp.co.obraria.android.lib.cylibrary.id.UserId;
import jp.co.obraria.android.lib.social.billing.GooglePlay;
import jp.co.obraria.android.lib.social.billing.PurchaseManager;
import jp.co.obraria.android.lib.social.billing.PurchaseState;
import jp.co.obraria.googlebilling_android.CustomDialogFragment;
import jp.co.obraria.android.minors.MinorSender;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PurchaseTest.Web.class)
public class PurchaseTest {
    /**
     * Shadows WebView.postUrl so the result-page post is recorded instead of loaded. The fields
     * are static so tests can read the last post, and setUp resets url to null so a test can check
     * that no post happened.
     */
    @Implements(WebView.class)
    public static class Web extends ShadowWebView {
        static String url, data;

        @Implementation
        protected void postUrl(String u, byte[] d) {
            url = u;
            data = new String(d);
        }
    }

    private LocalServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private String result, api, billing;

    @Before
    public void setUp() throws Exception {
        // Clears the GooglePlay holder before a new activity is built, so nothing from an earlier
        // test is reused.
        GooglePlay.dispose();
        server = new LocalServer();
        result = server.url("/result");
        // The real endpoint values are saved so tearDown can put them back; the Consts fields are
        // static, so the local URLs would otherwise outlive this test.
        api = Consts.API_SET_URL;
        billing = Consts.BILLING_API;
        Consts.API_SET_URL = server.url("/api");
        Consts.BILLING_API = server.url("/billing");
        MinorSender.setServerUrl(server.url("/minors"));
        Web.url = null;
        BillingClient.launchedSkus.clear();
        BillingClient.consumedTokens.clear();
        FirebaseAnalytics.loggedEvents.clear();
        FirebaseCrashlytics.logs.clear();
        Adjust.trackedEvents.clear();
        Track.payments.clear();
        // The activity is built only after every endpoint is redirected, so any request it makes
        // while starting reaches the local server.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        // billingV2() turns these flags on; they are reset after every test so the next one starts
        // on the default flow.
        Consts.setUseBillingV2(false);
        Consts.setTestPurchaseSignature("");
        Consts.API_SET_URL = api;
        Consts.BILLING_API = billing;
        MinorSender.setServerUrl(activity.getString(R.string.minors_server_url));
        server.close();
    }

    /**
     * Feeds the WebViewClient a func=point URL carrying the purchase parameters (inapp, bid, url
     * or pointId). Idling the main looper lets the dialog or purchase launch that follows run
     * before the caller asserts.
     */
    private void tap(String query) {
        WebView web = activity.findViewById(R.id.lib_social_webview);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "application://x?func=point&" + query);
        ShadowLooper.idleMainLooper();
    }

    private DialogFragment minors() {
        // Returns null when no minors dialog is showing; the V2 retry test relies on that.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("MinorsDialog");
    }

    private void answer(int button) {
        ((AlertDialog) minors().getDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private Purchase pay(String json) throws Exception {
        // Tests write JSON with single quotes, which are turned into double quotes here. Every
        // purchase carries the fixed signature "sig", which the expected post bodies repeat.
        Purchase p = new Purchase(json.replace('\'', '"'), "sig");
        // Response code 0 is OK, so the purchase is handled as a successful update through the
        // last registered listener.
        BillingClient.lastListener.onPurchasesUpdated(new BillingResult(0, ""), Collections.singletonList(p));
        ShadowLooper.idleMainLooper();
        return p;
    }

    /**
     * Scans every logged Firebase event and keeps the last one with that name, so a later event
     * overrides an earlier one; returns null if none was logged.
     */
    private static Bundle event(String name) {
        Bundle found = null;
        for (Pair<String, Bundle> e : FirebaseAnalytics.loggedEvents) {
            if (e.first.equals(name)) found = e.second;
        }
        return found;
    }

    /**
     * Waits until the server has received a request whose body contains the URL-encoded text
     * "api":"<name>. It then drops the first five characters, URL-decodes the rest as JSON and
     * returns request[0].data.
     */
    private JSONObject api(String name) throws Exception {
        // A one-element array lets the polling lambda hand the matched body back out.
        String[] found = new String[1];
        LocalServer.until(() -> {
            for (LocalServer.Request r : server.requests) {
                // This is a prefix match, and a later matching request overwrites an earlier one.
                if (r.body().contains("%22api%22%3A%22" + name)) found[0] = r.body();
            }
            return found[0] != null;
        });
        return new JSONObject(URLDecoder.decode(found[0].substring(5), "UTF-8")).getJSONArray("request")
                .getJSONObject(0).getJSONObject("data");
    }


    /**
     * Declining and cancelling must both leave launchedSkus empty. Only the positive answer
     * launches sku1 and sends a minors request containing version=1, agreement=1 and agreed_at=1.
     */
    @Test
    public void minorsDialogDeclineAndCancelStopAgreeSendsAndBuys() {
        tap("inapp=sku1&bid=p1");
        answer(BUTTON_NEGATIVE);
        tap("inapp=sku1&bid=p1");
        // Cancelling the dialog is a separate path from pressing the negative button, so it is
        // checked on its own.
        minors().getDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(BillingClient.launchedSkus.isEmpty());
        tap("inapp=sku1&bid=p1");
        answer(BUTTON_POSITIVE);
        assertEquals(Arrays.asList("sku1"), BillingClient.launchedSkus);
        LocalServer.until(() -> server.requests.stream().anyMatch(r -> r.body().contains("&version=1&agreement=1&agreed_at=1")));
    }

    /**
     * No purchase is delivered after the launch. The flow is therefore expected to log a cancelled
     * label, consume nothing, post no result page and store no transaction.
     */
    @Test
    public void unpaidPurchaseEndsCancelled() {
        tap("inapp=sku1&bid=p1&url=" + result);
        answer(BUTTON_POSITIVE);
        assertEquals(Arrays.asList("sku1"), BillingClient.launchedSkus);
        assertTrue(event(GooglePlay.GA_CATOGORY).getString("label").contains("cancelled"));
        assertTrue(BillingClient.consumedTokens.isEmpty());
        assertNull(Web.url);
        assertNull(event("transaction"));
        assertTrue(PurchaseManager.getAllTransaction(activity).isEmpty());
    }

    @Test
    public void paidPurchasePostsResultPageAndTracksRevenue() throws Exception {
        tap("inapp=sku1&bid=p1&url=" + result);
        answer(BUTTON_POSITIVE);
        // The bid p1 from the tap becomes bid, and orderId GPA.1 becomes receipt, in the
        // Popgate-encoded q form posted to the url from the tap, along with result=0, the raw JSON
        // and the signature.
        Purchase p = pay("{'orderId':'GPA.1','purchaseToken':'t1','developerPayload':'p1','purchaseState':1,'productId':'sku1'}");
        assertEquals(Arrays.asList("t1"), BillingClient.consumedTokens);
        assertEquals(result, Web.url);
        assertEquals("q=" + Popgate.encode("bid=p1&receipt=GPA.1&result=0&purchaseData=" + p.getOriginalJson()
                + "&signature=sig"), Web.data);
        assertEquals("t1", event("add_payment_info").getString("transaction_id"));
        assertEquals("JPY", event("transaction").getString("currency"));
        // The revenue event is the last Adjust event: token "transaction" and revenue 0.0.
        AdjustEvent revenue = Adjust.trackedEvents.get(Adjust.trackedEvents.size() - 1);
        assertEquals("transaction", revenue.eventToken);
        assertEquals(0.0, revenue.revenue, 0);
        assertEquals("sku1", Track.payments.get(0).itemName);
    }

    /**
     * An order counts as handled once "cy_in_app" holds true under its order id; a missing key
     * reads as false.
     */
    private boolean handled(String orderId) {
        return activity.getSharedPreferences("cy_in_app", 0).getBoolean(orderId, false);
    }

    /**
     * Switches to the V2 flow with the test signature "test". The server then answers /api with
     * the given status and an envelope whose header status is 200 and whose response[0].data is
     * the reply.
     */
    private void billingV2(int status, String reply) {
        Consts.setUseBillingV2(true);
        Consts.setTestPurchaseSignature("test");
        server.reply("/api", status, ("{'header':{'status':200},'response':[{'data':" + reply + "}]}").replace('\'', '"'));
    }

    @Test
    public void billingV2GetsTokenBuysMappedSkuAndConfirms() throws Exception {
        // pointId=2 should map to SKU sgk_point_002. The server's payment_token "pt" is echoed as
        // developerPayload, and the confirmed order id is signature + "__" + token, here "test" +
        // "__" + "t2" = "test__t2".
        billingV2(200, "{'payment_token':'pt','price':'120'}");
        tap("pointId=2");
        answer(BUTTON_POSITIVE);
        assertEquals(2, api("payment_token").getInt("point_id"));
        // The launch follows the asynchronous token reply, so the test polls rather than asserting
        // at once.
        LocalServer.until(() -> !BillingClient.launchedSkus.isEmpty());
        assertEquals(Arrays.asList("sgk_point_002"), BillingClient.launchedSkus);
        pay("{'purchaseToken':'t2','developerPayload':'pt','purchaseState':1,'productId':'sgk_point_002'}");
        JSONObject confirm = api("confirm_payment");
        assertEquals("test__t2", confirm.getString("order_id"));
        assertEquals("t2", confirm.getString("purchase_token"));
        // Confirmation is asynchronous; the add_payment_info event is awaited before the handled
        // flag is checked.
        LocalServer.until(() -> event("add_payment_info") != null);
        assertTrue(handled("test__t2"));
    }

    @Test
    public void billingV2FailedPostShowsErrorAgreedTapGoesOnPriceMinusOneStops() throws Exception {
        // A 500 from /api must show the "Purchase failed" dialog and launch nothing.
        billingV2(500, "{}");
        tap("pointId=2");
        answer(BUTTON_POSITIVE);
        LocalServer.until(() -> "Purchase failed".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertTrue(BillingClient.launchedSkus.isEmpty());
        billingV2(200, "{'payment_token':'pt','price':'-1'}");
        // The user already agreed on the first tap, so this tap skips the minors dialog.
        tap("pointId=2");
        assertNull(minors());
        LocalServer.until(() -> !BillingClient.launchedSkus.isEmpty());
        // With price -1 the confirm call still succeeds, but no add_payment_info event is logged
        // and the order is not marked handled.
        pay("{'purchaseToken':'t3','purchaseState':1,'productId':'sgk_point_002'}");
        LocalServer.until(() -> FirebaseCrashlytics.logs.toString().contains("postConfirmPaymentJson() is success"));
        assertNull(event("add_payment_info"));
        assertFalse(handled("test__t3"));
    }

    /**
     * Derives every id from one argument: owned("A", false) gives orderId GPA.A, token tA and
     * payload pA, for product sku1 with the given acknowledged flag.
     */
    private static Purchase owned(String id, boolean acknowledged) throws Exception {
        return new Purchase(("{'orderId':'GPA." + id + "','purchaseToken':'t" + id + "','developerPayload':'p" + id
                + "','purchaseState':1,'productId':'sku1','acknowledged':" + acknowledged + "}").replace('\'', '"'), "sig");
    }

    /**
     * The expected result-post body for p, built the same way as in the paid-purchase test.
     */
    private static String q(Purchase p) {
        return "q=" + Popgate.encode("bid=" + p.getDeveloperPayload() + "&receipt=" + p.getOrderId()
                + "&result=0&purchaseData=" + p.getOriginalJson() + "&signature=sig");
    }

    /**
     * Keeps only /billing requests, in arrival order, so indexes 2 and 3 below are the resends.
     */
    private List<LocalServer.Request> billed() {
        return server.requests.stream().filter(r -> r.path.equals("/billing")).collect(Collectors.toList());
    }

    private void billingReply(String status) {
        server.reply("/billing", 200, "{\"status\":\"" + status + "\"}");
    }

    @Test
    public void unfinishedPurchasesAreConsumedSentStoredAndResentUntilOkOrNotice() throws Exception {
        // The NG reply makes the first sends fail, so both purchases stay stored and unhandled.
        billingReply("NG");
        ShadowLooper.idleMainLooper();
        Purchase a = owned("A", false), b = owned("B", false);
        // Reports two unacknowledged purchases. Each is expected to be consumed in order, stored,
        // and sent once to /billing.
        BillingClient.lastQueryListener.onQueryPurchasesResponse(new BillingResult(0, ""), Arrays.asList(a, b));
        assertEquals(Arrays.asList("tA", "tB"), BillingClient.consumedTokens);
        assertEquals(Arrays.asList(a.getOriginalJson(), b.getOriginalJson()), PurchaseManager.getAllTransaction(activity)
                .stream().map(Purchase::getOriginalJson).collect(Collectors.toList()));
        LocalServer.until(() -> FirebaseCrashlytics.logs.stream().filter(l -> l.contains("httpClient.onSuccess")).count() == 2);
        assertEquals(new HashSet<>(Arrays.asList(q(a), q(b))), billed().stream().map(LocalServer.Request::body).collect(Collectors.toSet()));
        // The X-CY-IDENTIFY header is URL-safe Base64 of text that starts with the app id followed
        // by "__".
        String identify = new String(Base64.getUrlDecoder().decode(billed().get(0).header("X-CY-IDENTIFY")));
        assertTrue(identify.startsWith(UserId.getAppId(activity) + "__"));
        assertFalse(handled("GPA.A") || handled("GPA.B"));

        // With an OK reply, rebuilding the activity must resend both stored purchases.
        billingReply("OK");
        controller.destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        LocalServer.until(() -> billed().size() >= 3);
        // After the NOTICE reply, the next send must come more than 2_500_000_000 ns (2.5 s) after
        // the third request arrived.
        long first = System.nanoTime();
        billingReply("NOTICE");
        LocalServer.until(() -> billed().size() >= 4);
        assertTrue(System.nanoTime() - first > 2500_000_000L);
        assertEquals(Arrays.asList(q(a), q(b)), Arrays.asList(billed().get(2).body(), billed().get(3).body()));
        // Both OK and NOTICE count as final, so both orders end up marked handled.
        LocalServer.until(() -> handled("GPA.A") && handled("GPA.B"));
        // Reporting a handled purchase again must send nothing: after a one-second wait there are
        // still four /billing requests.
        BillingClient.lastQueryListener.onQueryPurchasesResponse(new BillingResult(0, ""), Arrays.asList(a));
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        assertEquals(4, billed().size());
    }

    @Test
    public void alreadyOwnedItemIsConsumedOnlyWhenNotAcknowledged() throws Exception {
        // ITEM_ALREADY_OWNED with an acknowledged purchase ("1") is skipped, and with an
        // unacknowledged one ("2") it is consumed, so only t2 is recorded.
        for (boolean acknowledged : new boolean[]{true, false}) {
            BillingClient.lastListener.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, ""),
                    Collections.singletonList(owned(acknowledged ? "1" : "2", acknowledged)));
        }
        assertEquals(Arrays.asList("t2"), BillingClient.consumedTokens);
    }

    @Test
    public void customDialogShowsItsStringsAndUnknownPurchaseStateIsCancelled() {
        new CustomDialogFragment().show(activity.getSupportFragmentManager(), "custom");
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to continue?", shadowOf(dialog).getMessage());
        assertEquals("OK", dialog.getButton(BUTTON_POSITIVE).getText());
        assertEquals("Cancel", dialog.getButton(BUTTON_NEGATIVE).getText());
        assertEquals(PurchaseState.EXPIRED, PurchaseState.valueOf(3));
        assertEquals(PurchaseState.CANCELLED, PurchaseState.valueOf(4));
        // -1 is not a listed state code and is expected to fall back to CANCELLED.
        assertEquals(PurchaseState.CANCELLED, PurchaseState.valueOf(-1));
    }
}
