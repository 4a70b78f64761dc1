/*
 * Tests of Consts, the application class that holds static settings. They cover the links and menu
 * models built in onCreate, the sound modes that exclude each other, and the dialog version
 * getters that reject an unset version.
 */
package jp.co.obraria.android.lib.social;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.obraria.android.lib.social.globalmenu.GlobalMenuModel;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ConstsTest {
    private final Consts app = (Consts) RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Consts fields are static, so the values tests change are put back here and each test
        // starts from the same settings.
        Consts.setInitLink("/sp/index.php");
        Consts.setGlobalMenu01Link("/sp/mypage/mypageTop.php");
        Consts.setGlobalmenuButtonNum(Consts.GLOBALMENU_FIVE_BUTTON);
        Consts.setPlaySoundCryptMode(false);
        Consts.setPlayedMenuSoundMode(false);
        Consts.setAgreementDialogVersionForGooglePlay(1);
        Consts.setMinorsDialogVersion(1);
    }

    @Test
    public void settingsBeforeOnCreateShapeLinksAndMenus() {
        Consts.setInitLink("/start.php");
        Consts.setGlobalMenu01Link("javascript:openMenu()");
        Consts.setGlobalmenuButtonNum(Consts.GLOBALMENU_SIX_BUTTON);
        app.onCreate();
        assertEquals("https://localhost/start.php", Consts.INIT_LINK);
        GlobalMenuModel[] m = Consts.mGLOBALMenuModelArray;
        assertEquals(6, m.length);
        // The first menu entry keeps /sp/index.php and does not follow the init link set above.
        assertEquals("https://localhost/sp/index.php", m[0].getGlobalMenuLink());
        // A javascript: link is kept as given, without the host prefix.
        assertEquals("javascript:openMenu()", m[1].getGlobalMenuLink());
        // The sixth button, present only in six-button mode, uses the 05 link and view id.
        assertEquals(Consts.GLOBALMENU_05_LINK, m[5].getGlobalMenuLink());
        assertEquals(R.id.lib_social_05, m[5].getResourceId());
        assertEquals(384f, Consts.getGlobalMenuIconWidth(), 0);
    }

    @Test
    public void menuLinkAndSoundSetOnOneModel() {
        // GLOBALMENU_02 addresses m[2], and its relative link gets the host prefix.
        app.setGlobalMenuLinkAndPlaySound(Consts.GLOBALMENU_NUMBER.GLOBALMENU_02, "/shop.php", true);
        app.setGlobalMenuLinkAndPlaySound(Consts.GLOBALMENU_NUMBER.GLOBALMENU_03, "javascript:x()", false);
        app.setGlobalMenuLinkAndPlaySound(Consts.GLOBALMENU_NUMBER.GLOBALMENU_04, Consts.GLOBALMENU_RELOAD_WEBVIEW, false);
        GlobalMenuModel[] m = Consts.mGLOBALMenuModelArray;
        assertEquals("https://localhost/shop.php", m[2].getGlobalMenuLink());
        assertTrue(m[2].getPlaySoundMode());
        // The sound flag is set only on the model named in the call.
        assertFalse(m[1].getPlaySoundMode());
        assertEquals("javascript:x()", m[3].getGlobalMenuLink());
        assertEquals(Consts.GLOBALMENU_RELOAD_WEBVIEW, m[4].getGlobalMenuLink());
    }

    @Test
    public void soundModesExcludeEachOther() {
        Consts.setPlayedMenuSoundMode(true);
        Consts.setPlaySoundCryptMode(true);
        // Turning crypt mode on turns both plain sound and menu sound off.
        assertFalse(Consts.isPlaySound() || Consts.isPlayedMenuSound());
        Consts.setPlaySoundMode(true);
        assertFalse(Consts.isPlaySoundCrypt());
        assertTrue(Consts.isPlaySound());
    }

    @Test
    public void dialogVersionsThrowWhileUnset() {
        // Zero marks a version as unset.
        Consts.setAgreementDialogVersionForGooglePlay(0);
        Consts.setMinorsDialogVersion(0);
        for (Runnable r : new Runnable[] {Consts::getAgreementDialogVersionForPush,
                Consts::getAgreementDialogVersionForGooglePlay, Consts::getMinorsDialogVersion}) {
            try {
                r.run();
                // fail() throws AssertionError, which the catch below does not catch, so any
                // getter that returns normally fails the test.
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
