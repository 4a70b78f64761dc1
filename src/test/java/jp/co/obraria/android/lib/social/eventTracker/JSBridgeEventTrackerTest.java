/*
 * Tests check the "androidEventTracker" bridge that the page calls through BridgeTest's helpers.
 * Event JSON is recorded by the Adjust and FirebaseAnalytics classes, whose static lists hold
 * tracked events. sendEventTracker forwards adjust_token to Adjust and event_code to the tracker,
 * each only when non-empty. A missing key or broken JSON sends neither.
 */
package jp.co.obraria.android.lib.social.eventTracker;

import com.adjust.sdk.Adjust;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.obraria.android.lib.social.BridgeTest;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class JSBridgeEventTrackerTest extends BridgeTest {
    private JSBridgeEventTracker et;

    @Before
    public void setUp() throws Exception {
        start();
        // Fetches the bridge object the page sees under this JavaScript name.
        et = bridge("androidEventTracker");
    }

    /** Sends the page's JSON and returns what reached Adjust and the tracker ("token|event"). */
    private String send(String json) throws Exception {
        // Both lists are cleared so only this call's events are counted.
        Adjust.trackedEvents.clear();
        FirebaseAnalytics.loggedEvents.clear();
        js(() -> et.sendEventTracker(json));
        return (Adjust.trackedEvents.isEmpty() ? "" : Adjust.trackedEvents.get(0).eventToken) + "|"
                + (FirebaseAnalytics.loggedEvents.isEmpty() ? "" : FirebaseAnalytics.loggedEvents.get(0).first);
    }

    @Test
    public void sendEventTrackerSendsTheAdjustTokenAndTheEvent() throws Exception {
        assertEquals("tok|ev", send("{\"event_code\":\"ev\",\"adjust_token\":\"tok\"}"));
    }

    @Test
    public void sendEventTrackerSendsOnlyWhatIsGiven() throws Exception {
        assertEquals("tok|", send("{\"event_code\":\"\",\"adjust_token\":\"tok\"}"));
        assertEquals("|ev", send("{\"event_code\":\"ev\",\"adjust_token\":\"\"}"));
        assertEquals("|", send("{\"event_code\":\"\",\"adjust_token\":\"\"}"));
        // Without the adjust_token key, even the present event_code is dropped.
        assertEquals("|", send("{\"event_code\":\"ev\"}"));
        // Malformed JSON sends nothing and throws nothing.
        assertEquals("|", send("{event_code"));
    }
}
