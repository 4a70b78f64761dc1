/*
 * Checks that sendLinkInfo on the bridge registered as android_sendtoga logs a Firebase Analytics
 * event with the fixed in-page link name.
 */
package jp.co.obraria.android.lib.social.sendToGA;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.obraria.android.lib.social.BridgeTest;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class JSBridgeSendToGATest extends BridgeTest {

    @Test
    public void sendLinkInfoSendsTheWebLinkEvent() throws Exception {
        start();
        JSBridgeSendToGA ga = bridge("android_sendtoga");
        // The recorder list is static and shared, so it is cleared first; that way index 0 is the
        // event this call logged.
        FirebaseAnalytics.loggedEvents.clear();
        js(() -> ga.sendLinkInfo("https://example.com/x"));
        assertEquals("Web内リンク", FirebaseAnalytics.loggedEvents.get(0).first);
    }
}
