/*
 * Drives the resource download screen against a local HTTP server that serves a version list and
 * small zip files. Each test builds the activity with an intent that names the version list, then
 * waits for the dialog that appears once the list is read. Clicking its buttons downloads and
 * unzips the zips, disables voice, retries or returns to the title. The static API URL, the
 * download sound file name and the voice-off flag are shared static state, so setUp and tearDown
 * change and restore them around every test.
 */
package jp.co.obraria.android.lib.social;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.co.obraria.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
    /**
     * An absolute entry on another host: entry passes it through unchanged, so it adds to the size
     * and the zip count but never shows up in the local server's request log.
     */
    private static final String OLD = "https://resource.app.example/data/20200227004309/sound.zip";
    private LocalServer server;
    private String apiUrl;
    private final Context ctx = RuntimeEnvironment.getApplication();
    private DownloadActivity activity;
    /**
     * Distinct values of the zip counter text, in the order they first appeared, filled by the
     * watcher that yes installs.
     */
    private final List<String> counts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        apiUrl = Consts.API_SET_URL;
        // The activity's API calls, including the voice-off call, go to the local server only
        // while this static points at it.
        Consts.API_SET_URL = server.url("/api");
        server.reply("/api", 200, "{}");
        // Each zip holds one entry, and the voice zip's entry sits in a subfolder, so the main
        // test can check that both land flat in the external files directory.
        server.reply("/s/sound.zip", 200, zip("s.txt", "S"));
        server.reply("/v/voice.zip", 200, zip("v/v.txt", "V"));
    }

    @After
    public void tearDown() {
        Consts.API_SET_URL = apiUrl;
        // Resetting these statics keeps one test's background sound or voice-off state from
        // leaking into the next.
        Consts.setDownloadingSoundFileName("");
        DownloadActivity.callVoiceOffApiFlag = false;
        server.close();
    }

    private static byte[] zip(String name, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry(name));
            out.write(text.getBytes());
        }
        return bytes.toByteArray();
    }

    /**
     * Builds one version-list entry; a path starting with a slash becomes a local server URL,
     * anything else is used as given.
     */
    private String entry(String path, String createdAt, long size) {
        return "{\"zip_url\":\"" + (path.startsWith("/") ? server.url(path) : path) + "\",\"zip_created_at\":\""
                + createdAt + "\",\"zip_size\":" + size + "}";
    }

    /**
     * Serves the version list, starts the activity with a resource hash, the recovery flag and a
     * launch URL, and returns the dialog that appears after the fetch; the latest dialog is read
     * before setup so an older dialog is not mistaken for the new one.
     */
    private AlertDialog start(String sound, String voice) {
        server.reply("/version.json", 200, "{\"sound\":[" + sound + "],\"voice\":[" + voice + "]}");
        Intent intent = new Intent(ctx, DownloadActivity.class).putExtra("resourceUrl", server.url("/version.json"))
                .putExtra("resource_hash", "h9").putExtra("isRecoveryButton", true).putExtra("LaunchURL", server.url("/game"));
        AlertDialog previous = ShadowAlertDialog.getLatestAlertDialog();
        activity = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
        return dialogAfter(previous);
    }

    private AlertDialog dialogAfter(AlertDialog previous) {
        // Dialogs appear after network work off the main thread, so this polls until the latest
        // dialog is a different object from the one passed in.
        LocalServer.until(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void yes(AlertDialog dialog, String done) {
        TextView count = activity.findViewById(R.id.download_zip_count_text);
        // The watcher must be attached before the click, or the early counter values such as the
        // starting count would be missed.
        count.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(android.text.Editable s) {
                if (!counts.contains(s.toString())) counts.add(s.toString());
            }
        });
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        LocalServer.until(() -> counts.contains(done));
    }

    /**
     * Takes the second and third words of the dialog message, so "Download 3.6 KB of ..." gives
     * "3.6 KB".
     */
    private static String size(AlertDialog dialog) {
        String[] words = shadowOf(dialog).getMessage().toString().split(" ");
        return words[1] + " " + words[2];
    }

    private String size(long bytes) {
        // The voice entry has size 0, so the dialog shows only the sound size under test.
        return size(start(entry("/s/sound.zip", "s1", bytes), entry("/v/voice.zip", "v1", 0)));
    }

    private String paths() {
        StringBuilder paths = new StringBuilder();
        // Joins the path of every request the server received, in arrival order, separated by
        // spaces.
        for (LocalServer.Request request : server.requests) paths.append(request.path).append(' ');
        return paths.toString().trim();
    }

    private String started() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getComponent().getClassName() + " " + intent.getBooleanExtra("isRecoveryButton", false)
                + " " + intent.getStringExtra("LaunchURL");
    }

    @Test
    public void yesDownloadsAndUnzipsEachZipThenOpensTheMainScreen() throws Exception {
        // Sizes add up over every entry: 100 + 1500 + 2000 = 3600 bytes, shown as 3.6 KB, and
        // three zips make the counter run from 0 / 3 to 3 / 3.
        AlertDialog ask = start(entry(OLD, "s0", 100) + "," + entry("/s/sound.zip", "s1", 1500),
                entry("/v/voice.zip", "v1", 2000));
        assertEquals("Download 3.6 KB of voice and sound data? Wi-Fi is recommended.", shadowOf(ask).getMessage().toString());
        yes(ask, "3 / 3");
        assertEquals("[0 / 3, 1 / 3, 2 / 3, 3 / 3]", counts.toString());
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
        // The first entry's host is not the local server, so only the two local zips appear after
        // the version list.
        assertEquals("/version.json /s/sound.zip /v/voice.zip", paths());
        File dir = ctx.getExternalFilesDir(null);
        assertEquals("SV", new String(Files.readAllBytes(new File(dir, "s.txt").toPath()))
                + new String(Files.readAllBytes(new File(dir, "v.txt").toPath())));
        // After success the newest key of each category and the hash from the intent are saved to
        // preferences.
        assertEquals("s1 v1 h9", ctx.getSharedPreferences("download_setting", 0).getString("download_key_sound", "")
                + " " + ctx.getSharedPreferences("download_setting", 0).getString("download_key_voice", "")
                + " " + ctx.getSharedPreferences("resource_hash", 0).getString("hash_value_key", ""));
        // The main screen is not opened at once; it starts only after the main looper has run for
        // three seconds, carrying the recovery flag and launch URL over.
        assertNull(shadowOf(activity).getNextStartedActivity());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(MainActivity.class.getName() + " true " + server.url("/game"), started());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noDisablesVoiceThenOpensTheMainScreen() {
        start(entry("/s/sound.zip", "s1", 1), entry("/v/voice.zip", "v1", 1)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The second request is the voice-off API call, and its body names disable_voice.
        assertTrue(server.await(2).body().contains("disable_voice"));
        LocalServer.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName() + " true " + server.url("/game"), started());
        // Choosing no downloads nothing: only the version list and the API call reach the server.
        assertEquals("/version.json /api", paths());
    }

    @Test
    public void failedZipOffersRetryOrTheTitle() {
        // No reply is registered for this zip path, so its download fails and a failure dialog
        // replaces the question.
        AlertDialog ask = start(entry("/s/missing.zip", "s1", 1), entry("/v/voice.zip", "v1", 1));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog failed = dialogAfter(ask);
        assertEquals("Retry", failed.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The negative button retries, which requests the same zip a second time before failing
        // again.
        failed.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        failed = dialogAfter(failed);
        assertEquals("/version.json /s/missing.zip /s/missing.zip", paths());
        assertEquals("Back to title", failed.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The positive button on the second failure leaves for the splash screen and finishes this
        // activity.
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(SplashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedOrUnreadableVersionFileOffersRetryAndAnEmptyCategoryIsSkipped() {
        // No reply for the version list is registered yet, so the first fetch fails; this intent
        // also carries no hash or launch URL.
        Intent intent = new Intent(ctx, DownloadActivity.class).putExtra("resourceUrl", server.url("/version.json"))
                .putExtra("isRecoveryButton", true);
        AlertDialog previous = ShadowAlertDialog.getLatestAlertDialog();
        activity = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
        AlertDialog failed = dialogAfter(previous);
        // The retry gets a reply that is not JSON, which fails again and shows another dialog.
        server.reply("/version.json", 200, "not json");
        failed.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        failed = dialogAfter(failed);
        // An empty sound list is skipped, leaving one voice zip of 1 byte, so the count runs to 1
        // / 1.
        server.reply("/version.json", 200, "{\"sound\":[],\"voice\":[" + entry("/v/voice.zip", "v1", 1) + "]}");
        failed.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AlertDialog ask = dialogAfter(failed);
        assertEquals("1 B", size(ask));
        yes(ask, "1 / 1");
        assertEquals("/version.json /version.json /version.json /v/voice.zip", paths());
    }

    @Test
    public void sizeTextIsFlooredToOneDecimalInItsUnit() {
        assertEquals("999 B", size(999));
        assertEquals("1.9 KB", size(1999));
        assertEquals("2.9 MB", size(2_999_999));
        assertEquals("1.0 GB", size(1_000_000_000L));
    }

    @Test
    public void zipsUpToTheSavedKeyOfTheirCategoryAreSkipped() {
        // With s1 and v1 saved, every entry up to and including that key in its category is left
        // out; the missing zips would fail if requested.
        ctx.getSharedPreferences("download_setting", 0).edit().putString("download_key_sound", "s1")
                .putString("download_key_voice", "v1").commit();
        AlertDialog ask = start(entry("/s/missing.zip", "s1", 1000) + "," + entry("/s/sound.zip", "s2", 500),
                entry("/v/missing.zip", "v1", 2000));
        // Only the sound entry after s1 remains, so the size is its 500 bytes and the count is one
        // zip.
        assertEquals("500 B", size(ask));
        yes(ask, "1 / 1");
        assertEquals("/version.json /s/sound.zip", paths());
        assertEquals("s2", ctx.getSharedPreferences("download_setting", 0).getString("download_key_sound", ""));
    }

    @Test
    public void bgmLoopsWhenSoundIsOn() {
        // A sound file name makes the activity play background music.
        Consts.setDownloadingSoundFileName("dl_test.ogg");
        List<MediaPlayer> players = new ArrayList<>();
        // Every player reports a 1000 ms duration, so prepare succeeds and playback can start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Robolectric.buildActivity(DownloadActivity.class).setup();
        assertTrue(players.get(0).isLooping() && players.get(0).isPlaying());
        ctx.getSharedPreferences("app_setting", 0).edit().putBoolean("sound_setting_key", false).commit();
        Robolectric.buildActivity(DownloadActivity.class).setup();
        // With the sound setting off, the second activity creates no player, so the list still
        // holds only the first.
        assertEquals(1, players.size());
    }

    @Test
    public void backDoesNothing() {
        activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        // Both the down and up events are sent so a handler on either one would be exercised.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
    }
}
