/*
 * Tests check the "android_gm" bridge the page uses to control the global menu of BridgeTest's
 * activity. onUi calls a bridge method as the page does, asserts that the view is still unchanged,
 * then idles the main looper. This shows each change is posted to the UI thread and not applied
 * inline. Back-key locking is checked through onKeyDown and isFinishing.
 */
package jp.co.obraria.android.lib.social.globalmenu;

import android.view.KeyEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import jp.co.obraria.android.lib.social.BridgeTest;
import jp.co.obraria.android.lib.social.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JSBridgeGlobalMenuTest extends BridgeTest {
    private JSBridgeGlobalMenu gm;

    @Before
    public void setUp() throws Exception {
        start();
        gm = bridge("android_gm");
    }

    /** Runs the call as the page does and checks that it takes effect only on the UI thread. */
    private void onUi(Runnable call, Runnable unchanged) throws Exception {
        js(call);
        unchanged.run();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void hidesShowsAndReskinsTheMenuOnTheUiThread() throws Exception {
        View menu = activity.findViewById(R.id.globalmenu);
        View button = activity.findViewById(R.id.lib_social_00);
        // Checked before the looper idles, so the menu is still visible right after the call.
        onUi(gm::hideGlobalMenu, () -> assertEquals(View.VISIBLE, menu.getVisibility()));
        assertEquals(View.GONE, menu.getVisibility());
        onUi(gm::appearGlobalMenu, () -> assertEquals(View.GONE, menu.getVisibility()));
        assertEquals(View.VISIBLE, menu.getVisibility());
        Object before = button.getBackground();
        // "id1,1" reskins the button with the chara1 drawable and saves the same string as
        // globalMenuCharacterInfo.
        onUi(() -> gm.changeGlobalMenuImage("id1,1"), () -> assertSame(before, button.getBackground()));
        assertEquals(R.drawable.lib_social_btn_00_chara1, shadowOf(button.getBackground()).getCreatedFromResId());
        assertEquals("id1,1", activity.getSharedPreferences("app_setting", 0).getString("globalMenuCharacterInfo", ""));
    }

    @Test
    public void locksAndUnlocksTheBackKey() throws Exception {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        js(gm::lockBackKey);
        // While locked, back is consumed and the activity stays open.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertFalse(activity.isFinishing());
        js(gm::unlockBackKey);
        // Unlocking needs no looper idle; the next back press finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }
}
