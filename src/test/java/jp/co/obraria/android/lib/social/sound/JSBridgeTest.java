/*
 * Tests the plain JSBridge. It covers preparing and playing music, sound effects and voice from
 * the external files dir, following the activity's pause, resume and back key, storing sound
 * settings, and the download prompt. The static helpers sha1, put and checkFiles are shared with
 * JSBridgeCryptTest, so both bridges face the same file checks. setUp switches the menu sound on
 * with se.mp3 as its file, and reset puts both static Consts values back so later tests start
 * clean.
 */
package jp.co.obraria.android.lib.social.sound;

import android.content.SharedPreferences;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

import jp.co.obraria.LocalServer;
import jp.co.obraria.android.lib.social.BridgeTest;
import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.*;

@RunWith(RobolectricTestRunner.class)
public class JSBridgeTest extends BridgeTest {
    private JSBridge js;
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Consts.setPlayedMenuSoundMode(true);
        Consts.setMenuSoundFileName("se.mp3");
        ShadowMediaPlayer.setCreateListener((mp, s) -> players.add(s));
        start();
        js = bridge("android");
    }

    @After
    public void reset() {
        Consts.setPlayedMenuSoundMode(false);
        Consts.setMenuSoundFileName("");
    }

    static String sha1(byte[] b) throws Exception {
        // Lower-case hex of the SHA-1 digest, the form the hash arguments take in these tests.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(b));
    }

    /** Writes a sound file; a playable one gets media info. */
    static String put(File dir, String name, boolean playable) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), name.getBytes());
        // Without registered media info, the MediaPlayer shadow cannot load the file, so an
        // unplayable file still exists on disk but fails to play.
        if (playable) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new MediaInfo());
        // The file's content is its own name, so the returned hash is the right one to pass for
        // it.
        return sha1(name.getBytes());
    }

    private void put(String... names) throws Exception {
        // Names starting with bad get no media info, so they exist but cannot be played.
        for (String n : names) put(activity.getExternalFilesDir(null), n, !n.startsWith("bad"));
    }

    @Test
    public void pagePlaysPlainSoundsThatFollowTheActivity() throws Exception {
        put("a.mp3", "s.mp3", "v.mp3");
        js(() -> js.initSoundFiles(new String[] {"a.mp3"}));
        assertEquals("javascript:initSuccess()", page());
        js(() -> {
            js.playSoundFile("a.mp3");
            js.initSESoundFiles(new String[] {"s.mp3"});
            js.playSESoundFile("s.mp3");
            js.playVoice("v.mp3");
        });
        // Players are made in call order: music a, then effect s, then voice v.
        ShadowMediaPlayer a = players.get(0), s = players.get(1), v = players.get(2);
        assertEquals(STARTED, v.getState());
        // Pausing and stopping the activity pauses music and effects but ends the voice. Restart
        // and resume start only the first two again, and the back key ends them.
        ctl.pause().stop();
        assertEquals(PAUSED, a.getState());
        assertEquals(PAUSED, s.getState());
        assertEquals(END, v.getState());
        ctl.restart().resume();
        assertEquals(STARTED, a.getState());
        assertEquals(STARTED, s.getState());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(END, a.getState());
        assertEquals(END, s.getState());
    }

    @Test
    public void stoppedSoundPlaysAgain() throws Exception {
        put("a.mp3");
        js(() -> {
            js.initSoundFiles(new String[] {"a.mp3"});
            js.stopSoundFile("a.mp3");
            js.playSoundFile("a.mp3");
        });
        // Stop ends the first player, so the next play must create a second one rather than reuse
        // it.
        assertEquals(END, players.get(0).getState());
        assertEquals(STARTED, players.get(1).getState());
    }

    /** existsSoundFile and initSoundFiles of either sound bridge. */
    static void checkFiles(File dir, BiFunction<String, String, Integer> exists, Consumer<String[]> init,
            Supplier<String> page) throws Exception {
        String h = put(dir, "a.mp3", true);
        put(dir, "bad.mp3", false);
        // o.mp3 sits one level above the data dir, so the ../o.mp3 lookups below must not reach it
        // even with the right hash.
        put(dir.getParentFile(), "o.mp3", true);
        // Expected codes are 1 for a present file with a matching hash, -1 for a hash mismatch,
        // and 0 for a missing file or a path outside the dir.
        assertArrayEquals(new int[] {1, -1, 0, 0}, new int[] {exists.apply("a.mp3", h),
                exists.apply("a.mp3", "0"), exists.apply("x.mp3", h), exists.apply("../o.mp3", h)});
        // Each case pairs a second file with the code expected in initError. Code 1 is for a
        // missing or outside file, 2 is for an unplayable one, and an empty code means
        // initSuccess.
        for (String[] c : new String[][] {{"x.mp3", "1"}, {"../o.mp3", "1"}, {"bad.mp3", "2"}, {"a.mp3", ""}}) {
            js(() -> init.accept(new String[] {"a.mp3", c[0]}));
            String p = page.get();
            assertTrue(p, p.startsWith(c[1].isEmpty() ? "javascript:initSuccess()" : "javascript:initError({'code':'" + c[1] + "'"));
        }
    }

    @Test
    public void existsAndInitCheckFilesInTheDataDir() throws Exception {
        checkFiles(activity.getExternalFilesDir(null), js::existsSoundFile, js::initSoundFiles, this::page);
    }

    @Test
    public void settingsAreStoredAndMuteTheMenuSound() throws Exception {
        View button = activity.findViewById(R.id.lib_social_00);
        // Turning sound on for the first menu entry makes its click play se.mp3 through the
        // activity's private SoundPool, which is read by reflection.
        Consts.mGLOBALMenuModelArray[0].setPlaySoundMode(true);
        activity.onButtonClick(button);
        ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(activity, "mSoundPool"));
        String se = new File(activity.getExternalFilesDir(null), "se.mp3").getPath();
        assertTrue(pool.wasPathPlayed(se));
        pool.clearPlayed();
        js(() -> {
            // Turning sound off must mute the next menu click, and both settings must land in the
            // app_setting preferences.
            js.setSoundSetting(false);
            js.setPlayVoiceSetting("appli");
        });
        activity.onButtonClick(button);
        assertFalse(pool.wasPathPlayed(se));
        SharedPreferences p = activity.getSharedPreferences("app_setting", 0);
        assertFalse(p.getBoolean("sound_setting_key", true));
        assertEquals("appli", p.getString("play_voice_setting_key", ""));
    }

    @Test
    public void downloadSoundFileAsksUnlessUrlAndRedirectAreZero() throws Exception {
        // A url and redirect of 0, or a malformed url, give no dialog. A valid url prompts, and
        // since /a.zip gets no reply here, confirming ends on the error page e.
        js(() -> js.downloadSoundFile("{'url':'0','hash':'','redirect':'0','error':'e','message':''}"));
        page();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        js(() -> js.downloadSoundFile("{'url':'bad','hash':'','redirect':'r','error':'e','message':''}"));
        page();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        js(() -> js.downloadSoundFile("{'url':'" + server.url("/a.zip") + "','hash':'','redirect':'r','error':'e','message':''}"));
        page();
        // -1 is AlertDialog.BUTTON_POSITIVE.
        ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
        LocalServer.until(() -> "e".equals(page()));
    }
}
