/*
 * Checks that openYouTube on the android_youtube bridge starts an ACTION_VIEW intent for the watch
 * URL built from the given video id.
 */
package jp.co.obraria.android.lib.social.youtube;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.obraria.android.lib.social.BridgeTest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JSBridgeYouTubeTest extends BridgeTest {

    @Test
    public void opensTheVideoOfTheGivenId() throws Exception {
        start();
        JSBridgeYouTube yt = bridge("android_youtube");
        js(() -> yt.openYouTube("abc123"));
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // The id is appended after watch?v= unchanged.
        assertEquals("https://www.youtube.com/watch?v=abc123", i.getDataString());
    }
}
