/*
 * Tests the SDK bridge registered as android_sdk. Finishing the tutorial must reach Adjust, the
 * Track SDK and Firebase Analytics, and the stored tutorial flag must read back as YES or NO.
 * setUp clears every static recorder list, so index 0 in each test is the event that test caused.
 */
package jp.co.obraria.android.lib.social.sendToSdk;

import com.adjust.sdk.Adjust;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.partytrack.sdk.Track;
import jp.co.obraria.android.lib.social.BridgeTest;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class JSBridgeSendToSdkTest extends BridgeTest {
    private JSBridgeSendToSdk sdk;

    @Before
    public void setUp() throws Exception {
        start();
        sdk = bridge("android_sdk");
        Adjust.trackedEvents.clear();
        Track.events.clear();
        FirebaseAnalytics.loggedEvents.clear();
    }

    @Test
    public void notifyTutorialClearSendsTheTutorialEventsAndStoresYes() throws Exception {
        js(sdk::notifyTutorialClear);
        page();
        assertEquals("tutorial", Adjust.trackedEvents.get(0).eventToken);
        assertEquals(Integer.valueOf(1), Track.events.get(0));
        assertEquals("tutorial_clear", FirebaseAnalytics.loggedEvents.get(0).first);
        assertEquals("YES", sdk.isTutorialClear());
    }

    @Test
    public void setTutorialClearStoresOnlyYesOrNo() throws Exception {
        // Each pair is an input and the flag expected after it. NO and the empty string give NO,
        // while lower-case yes and null both give YES. The final NO checks that the flag can go
        // back after YES.
        String[][] cases = {{"NO", "NO"}, {"", "NO"}, {"YES", "YES"}, {"yes", "YES"}, {null, "YES"}, {"NO", "NO"}};
        for (String[] c : cases) {
            js(() -> sdk.setTutorialClear(c[0]));
            // The input is the assertion message, so a failure names its case.
            assertEquals(c[0], c[1], sdk.isTutorialClear());
        }
    }
}
