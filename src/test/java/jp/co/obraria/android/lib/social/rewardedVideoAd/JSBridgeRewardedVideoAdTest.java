/*
 * Tests check the "androidRewardedVideo" bridge against MaxRewardedAd and AppLovinSdk classes that
 * record shown ads and debugger openings. The page loads units from a JSON array and starts one by
 * object; each call's effect is read back through BridgeTest's page() as the JavaScript URL sent
 * to the page. Units are kept per ad unit id, and debug mode picks ad_unit_id_debug. Start and
 * load failures report codes 9990 to 9993. A failed load is reported with the SDK's error and
 * retried after delays that double from 2 to 64 seconds.
 */
package jp.co.obraria.android.lib.social.rewardedVideoAd;

import android.os.Looper;
import android.os.SystemClock;

import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import jp.co.obraria.android.lib.social.BridgeTest;
import jp.co.obraria.android.lib.social.Consts;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JSBridgeRewardedVideoAdTest extends BridgeTest {
    private JSBridgeRewardedVideoAd ad;

    @Before
    public void setUp() throws Exception {
        start();
        ad = bridge("androidRewardedVideo");
        MaxRewardedAd.shown.clear();
    }

    @After
    public void reset() {
        // Debug mode is static, so it is turned off after each test.
        Consts.setDebugMode(false);
    }

    private static String unit(String id, int k) {
        // JSON with single quotes, which org.json accepts; e.g. ("u3", 1) has debug id "du3" and
        // payload {"k":1}.
        return "{'ad_unit_id_release':'" + id + "','ad_unit_id_debug':'d" + id + "','callback_payload':{'k':" + k + "}}";
    }

    private String load(String... units) throws Exception {
        js(() -> ad.rewardedVideoLoad(Arrays.toString(units)));
        return page();
    }

    private String start(String unit) throws Exception {
        js(() -> ad.rewardedVideoStart(unit));
        return page();
    }

    @Test
    public void loadedAdShowsAndCompletesWithTheStartPayload() throws Exception {
        load(unit("u1", 1));
        String done = start(unit("u1", 2));
        assertTrue(done, done.startsWith("javascript:rewardedvideocomplete({'is_user_rewarded':true,'ad_unit_id':'u1'"));
        // The completion carries the payload from start (k 2), not the one from load (k 1).
        assertTrue(done, done.endsWith("'callback_payload':{\"k\":2}})"));
        start(unit("u1", 3));
        // Starting u1 again shows the same unit a second time.
        assertEquals(Arrays.asList("u1", "u1"), MaxRewardedAd.shown);
    }

    @Test
    public void unitsPerIdUnderTheBuildsKey() throws Exception {
        load(unit("u1", 1));
        // Loading u1 again next to u2 keeps one unit per id; only u2 is started here.
        load(unit("u1", 1), unit("u2", 1));
        start(unit("u2", 1));
        // In debug mode the debug id is used, so u3 is shown as du3.
        Consts.setDebugMode(true);
        load(unit("u3", 1));
        start(unit("u3", 1));
        assertEquals(Arrays.asList("u2", "du3"), MaxRewardedAd.shown);
    }

    private static void assertFailed(String code, String id, String page) {
        assertTrue(page, page.startsWith("javascript:rewardedvideofailed({'error_code':" + code + ",")
                && page.contains("'ad_unit_id':'" + id + "'"));
    }

    @Test
    public void startFailuresAndBadJson() throws Exception {
        // An id that was never loaded fails with 9991.
        assertFailed("9991", "zz", start(unit("zz", 5)));
        js(() -> ad.rewardedVideoLoad("[" + unit("u1", 1) + "]"));
        // After a load whose page output was not read, starting u1 fails with 9990.
        assertFailed("9990", "u1", start(unit("u1", 5)));
        assertFailed("9993", "", start("x"));
        // Start input that is not JSON fails with 9993; load input that is not an array fails with
        // 9992, both with an empty id.
        assertFailed("9992", "", load("{'k':1}"));
        int shown = AppLovinSdk.mediationDebuggerShown;
        js(ad::showMediationDebugger);
        assertEquals(shown + 1, AppLovinSdk.mediationDebuggerShown);
    }

    @Test
    public void failedLoadIsReportedAndRetriedAfterGrowingDelays() throws Exception {
        RewardedVideoAdUnit u = new RewardedVideoAdUnit(activity, web, "u1", new JSONObject("{'k':1}"));
        // Clears what construction sent to the page, so the next page() shows only the failure
        // report.
        page();
        long t0 = SystemClock.uptimeMillis();
        for (int n = 0; n < 7; n++) u.onAdLoadFailed("u1", new MaxError(204, "no 'fill'"));
        // The report carries the SDK's code and message, with the quote in the message escaped for
        // JavaScript.
        assertEquals("javascript:rewardedvideofailed({'error_code':204,'error_message':'no \\'fill\\'',"
                + "'ad_unit_id':'u1','callback_payload':{\"k\":1}})", page());
        // Each pass checks that the next scheduled task sits at t0 plus 2, 4, 8, 16, 32 or 64
        // seconds, then idles exactly up to it so that retry runs.
        for (int s : new int[] {2, 4, 8, 16, 32, 64}) {
            long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
            assertEquals(t0 + s * 1000L, next);
            ShadowLooper.idleMainLooper(next - SystemClock.uptimeMillis(), MILLISECONDS);
        }
    }
}
