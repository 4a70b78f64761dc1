/*
 * Tests JSBridgeCrypt with the crypt sound mode switched on in Consts. The download flow fetches a
 * zip from the local server, checks its SHA-1 hash, unpacks it into the external files dir and
 * loads the redirect page. The tests also check file checks, replay after completion or stop, and
 * release. setUp builds a one-entry zip in memory and serves it at /s.zip. Every created
 * MediaPlayer shadow goes into players in creation order, so players.get(n) is the n-th player the
 * bridge made. The crypt mode is a static switch, so reset turns it off again after each test.
 */
package jp.co.obraria.android.lib.social.sound;

import android.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.obraria.LocalServer;
import jp.co.obraria.android.lib.social.BridgeTest;
import jp.co.obraria.android.lib.social.Consts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.*;

@RunWith(RobolectricTestRunner.class)
public class JSBridgeCryptTest extends BridgeTest {
    private JSBridgeCrypt js;
    private File dir;
    private byte[] zip;
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Consts.setPlaySoundCryptMode(true);
        ShadowMediaPlayer.setCreateListener((mp, s) -> players.add(s));
        start();
        js = bridge("android");
        dir = activity.getExternalFilesDir(null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            // The entry sits under v/, yet the success test finds a.mp3 directly in dir, so the
            // folder part must be dropped when unpacking.
            z.putNextEntry(new ZipEntry("v/a.mp3"));
            z.write("abc".getBytes());
        }
        zip = out.toByteArray();
        server.reply("/s.zip", 200, zip);
    }

    @After
    public void reset() {
        Consts.setPlaySoundCryptMode(false);
    }

    /** The page asks for a download; when a dialog asks, says yes and waits for the next page. */
    private String download(String url, String hash, String redirect) throws Exception {
        web.loadUrl("about:blank");
        // The error URL /ng is where every failed download is expected to land.
        js(() -> js.downloadSoundFile("{'url':'" + url + "','hash':'" + hash + "','redirect':'" + redirect
                + "','error':'" + server.url("/ng") + "','message':'DL?'}"));
        String p = page();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // With no dialog showing, the bridge never asked, so the result is the page from before.
        // Loading about:blank first makes that case read as about:blank.
        if (d == null || !d.isShowing()) return p;
        assertEquals("DL?", shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The result arrives later, so the helper polls until the page is some URL on the local
        // server, either the redirect or the error target.
        LocalServer.until(() -> page().startsWith(server.url("/")));
        return page();
    }

    @Test
    public void downloadSoundFileUnzipsTheCheckedZipAndLoadsRedirect() throws Exception {
        assertEquals(server.url("/ok"), download(server.url("/s.zip"), JSBridgeTest.sha1(zip), server.url("/ok")));
        assertEquals("abc", new String(Files.readAllBytes(new File(dir, "a.mp3").toPath())));
    }

    @Test
    public void downloadSoundFileFailures() throws Exception {
        String ok = server.url("/ok");
        // A wrong hash and a zip the server does not have both end on the error page, and neither
        // may leave a.mp3 behind.
        assertEquals(server.url("/ng"), download(server.url("/s.zip"), "0", ok));
        assertEquals(server.url("/ng"), download(server.url("/none.zip"), JSBridgeTest.sha1(zip), ok));
        assertFalse(new File(dir, "a.mp3").exists());
        // Clearing the dialog record makes the next two cases read no prompt. A url and redirect
        // of 0 stay on about:blank, and a malformed url shows a toast instead.
        ShadowAlertDialog.reset();
        assertEquals("about:blank", download("0", "0", "0"));
        assertEquals("about:blank", download("bad", "0", ok));
        assertEquals("ZIPURLが不正のようです。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void existsAndInitCheckFilesInTheDataDir() throws Exception {
        JSBridgeTest.checkFiles(dir, js::existsSoundFile, js::initSoundFiles, this::page);
    }

    @Test
    public void soundPlaysAgainAfterItEndsOrIsStopped() throws Exception {
        JSBridgeTest.put(dir, "a.mp3", true);
        js(() -> {
            js.initSoundFiles(new String[] {"a.mp3"});
            js.playSoundFile("a.mp3");
        });
        // The first play creates players[0]. After its completion listener fires, playing again
        // ends it and starts a fresh players[1]. Stop ends that one, and a later play needs a
        // third player.
        assertEquals(STARTED, players.get(0).getState());
        players.get(0).invokeCompletionListener();
        js(() -> js.playSoundFile("a.mp3"));
        assertEquals(END, players.get(0).getState());
        assertEquals(STARTED, players.get(1).getState());
        js(() -> js.stopSoundFile("a.mp3"));
        assertEquals(END, players.get(1).getState());
        js(() -> js.playSoundFile("a.mp3"));
        assertEquals(STARTED, players.get(2).getState());
    }

    @Test
    public void soundNotInTheMapIsLoadedAndReleasedPlayersEnd() throws Exception {
        JSBridgeTest.put(dir, "a.mp3", true);
        js(() -> {
            // An empty init still lets a.mp3 play, because a name missing from the map is loaded
            // on demand.
            js.initSoundFiles(new String[0]);
            js.playSoundFile("a.mp3");
        });
        assertEquals(STARTED, players.get(0).getState());
        js(() -> {
            js.playSoundFile("x.mp3");
            js.initSoundFiles(new String[] {"a.mp3"});
            js.releaseSoundFiles();
        });
        // After releaseSoundFiles, the first two players created are both in END state.
        assertEquals(END, players.get(0).getState());
        assertEquals(END, players.get(1).getState());
    }
}
