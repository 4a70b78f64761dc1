/*
 * Exercises SplashActivity under Robolectric: the storage permission, default-file extraction, the
 * timed splash reveal, title sounds, button locking, navigation to MainActivity and moving of old
 * external files. setUp gives every media file a 60-second duration, records each message code
 * sent through Consts' message sender, and sets a title call voice and a BGM file, which tearDown
 * clears. Timing is tested by advancing the main looper by fixed milliseconds.
 */
package jp.co.obraria.android.lib.social;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.obraria.LocalServer;
import jp.co.obraria.android.ls.round.storage.Reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Lib instrumented: SplashActivity's clock is Robolectric's (SystemClock.uptimeMillis). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "jp.co.obraria.android.lib.social")
public class SplashActivityTest {

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final int START = R.id.lib_social_btn_start;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects the "what" code of each message. The tests look for 1 after a granted start and 5
     * after the start button.
     */
    private final List<Integer> messages = new ArrayList<>();

    @Before
    public void setUp() {
        // Every data source reports a 60000 ms duration and no preparation delay, so players can
        // be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Consts.getMessageSender().registerHandler((c, what, data) -> messages.add(what));
        FirebaseAnalytics.loggedEvents.clear();
        Consts.setTitleCallVoiceArray(new String[] {"call.ogg"});
        Consts.setTitleSoundFileName("bgm.ogg");
    }

    @After
    public void tearDown() {
        Consts.setTitleCallVoiceArray(null);
        Consts.setTitleSoundFileName("");
        Consts.setCollaboSoundFileName("");
    }

    /**
     * Granting before the build lets the activity skip the permission request. setup() runs the
     * lifecycle to resumed, and the idle flushes work it posted.
     */
    private ActivityController<SplashActivity> controller(boolean granted) {
        if (granted) {
            shadowOf(app).grantPermissions(STORAGE);
        }
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class, new Intent(app, SplashActivity.class)).setup();
        ShadowLooper.idleMainLooper();
        return c;
    }

    private SplashActivity start(boolean granted) {
        return controller(granted).get();
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * Reads a private MediaPlayer field by name; null means that player was never created or was
     * released.
     */
    private static MediaPlayer player(SplashActivity a, String field) {
        return ReflectionHelpers.getField(a, field);
    }

    private static void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static Intent next(SplashActivity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void grantedStartExtractsFilesRevealsTitleAndPlaysSounds() {
        SplashActivity a = start(true);
        assertTrue(messages.contains(1));
        // Waits for extraction to store 100000000 under lib_social_defaultFile; after that, d.txt
        // must exist in the external files directory.
        LocalServer.until(() -> PreferenceManager.getDefaultSharedPreferences(app).getInt("lib_social_defaultFile", 0) == 100000000);
        assertTrue(new File(app.getExternalFilesDir(null), "d.txt").exists());
        View splash = a.findViewById(R.id.lib_social_splashscreen);
        // The splash is still visible at 2900 ms and gone by 3000 ms.
        idle(2900);
        assertEquals(View.VISIBLE, splash.getVisibility());
        idle(100);
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals("Ver.1.0.0", ((TextView) a.findViewById(R.id.lib_social_version)).getText().toString());
        // The title call plays first; the BGM player exists only after a further 3000 ms, and it
        // must not loop.
        assertTrue(player(a, "mTitleCallMP").isPlaying());
        assertNull(player(a, "mBgmMP"));
        idle(3000);
        assertTrue(player(a, "mBgmMP").isPlaying() && !player(a, "mBgmMP").isLooping());

        // A paused activity creates no title player even after 7 s; resuming starts it.
        ActivityController<SplashActivity> left = controller(true).pause();
        idle(7000);
        assertNull(player(left.get(), "mTitleCallMP"));
        left.resume();
        idle(0);
        assertTrue(player(left.get(), "mTitleCallMP").isPlaying());

        // Turning sound_setting_key off in app_setting must stop both players from being created.
        app.getSharedPreferences("app_setting", 0).edit().putBoolean("sound_setting_key", false).commit();
        a = start(true);
        idle(7000);
        assertTrue(player(a, "mTitleCallMP") == null && player(a, "mBgmMP") == null);
    }

    @Test
    public void collaborationBgmLoopsOnlyStrictlyInsideItsWindow() {
        Consts.setTitleSoundFileName("");
        Consts.setCollaboSoundFileName("collabo.ogg");
        // Offsets in seconds from now for {start, end}. {-1, 1} contains now and must loop; {0, 1}
        // starts at now and {-1, 0} ends at now, so both edges are excluded.
        for (int[] w : new int[][] {{-1, 1}, {0, 1}, {-1, 0}}) {
            SplashActivity a = start(true);
            Resources r = a.getResources();
            // Swaps in a Resources whose startPeriod and endPeriod are computed at read time from
            // the Robolectric clock; every other id reads as usual.
            ReflectionHelpers.setField(a, "mResources", new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                @Override
                public int getInteger(int id) {
                    // Uptime in whole seconds: 12345 ms gives 12.
                    int now = (int) (SystemClock.uptimeMillis() / 1000);
                    return id == R.integer.startPeriod ? now + w[0] : id == R.integer.endPeriod ? now + w[1] : super.getInteger(id);
                }
            });
            idle(6000);
            MediaPlayer bgm = player(a, "mBgmMP");
            assertEquals(w[0] < 0 && w[1] > 0, bgm != null && bgm.isPlaying() && bgm.isLooping());
        }
    }

    @Test
    public void refusedPermissionOrNoStorageShowDialogsThatFinish() {
        SplashActivity a = start(false);
        assertEquals(STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 1 with result -1 (denied) must show a dialog. Pressing OK, or cancelling
        // it, finishes the activity, and message 1 is never sent.
        a.onRequestPermissionsResult(1, new String[] {STORAGE}, new int[] {-1});
        clickOk();
        assertTrue(a.isFinishing());
        a = start(false);
        a.onRequestPermissionsResult(1, new String[] {STORAGE}, new int[] {-1});
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
        assertFalse(messages.contains(1));

        // With external storage in an unknown state, the dialog cannot be cancelled and only OK
        // finishes the activity.
        ShadowEnvironment.setExternalStorageState("unknown");
        a = start(false);
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        clickOk();
        assertTrue(a.isFinishing());
    }

    @Test
    public void buttonsClickableOnceIdsExistAndLockedFiveSecondsAfterTap() {
        SplashActivity a = start(false);
        View[] buttons = {a.findViewById(START), a.findViewById(R.id.lib_social_btn_recovery), a.findViewById(R.id.lib_social_btn_inquiry)};
        for (View b : buttons) {
            // The buttons stay unclickable until the permission is granted and the identifier
            // exists.
            assertFalse(b.isClickable());
        }
        shadowOf(app).grantPermissions(STORAGE);
        a.onRequestPermissionsResult(1, new String[] {STORAGE}, new int[] {0});
        ShadowLooper.idleMainLooper();
        String id = Reader.getLsIdentifyV2(app);
        // Granting creates a non-empty LS identifier; a later start must keep the same value
        // rather than making a new one.
        assertNotEquals("", id);
        start(true);
        assertEquals(id, Reader.getLsIdentifyV2(app));
        for (View b : buttons) {
            assertTrue(b.performClick());
            assertFalse(b.isClickable());
        }
        // Each tap locks the buttons. At 4900 ms they are still locked, and at 5000 ms all are
        // clickable again.
        idle(4900);
        assertFalse(buttons[2].isClickable());
        idle(100);
        for (View b : buttons) {
            assertTrue(b.isClickable());
        }
    }

    @Test
    public void startGoesToMainAndOnlyStayingRegistersNotifications() {
        ActivityController<SplashActivity> c = controller(true);
        c.get().findViewById(START).performClick();
        assertEquals(MainActivity.class.getName(), next(c.get()).getComponent().getClassName());
        assertTrue(c.get().isFinishing());
        assertTrue(messages.contains(5));
        assertTrue(FirebaseAnalytics.loggedEvents.stream().anyMatch(e -> e.first.equals(Consts.GA_SPLASH_ACTIVITY_BUTTON_CATEGORY)));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The activity that started Main is finishing, so pausing it registers no notification
        // channel; pausing one that stays does.
        c.pause();
        assertNull(nm.getNotificationChannel(LocalNotification.getLocalNotificationChannelId()));
        controller(true).pause();
        assertNotNull(nm.getNotificationChannel(LocalNotification.getLocalNotificationChannelId()));
    }

    @Test
    public void recoveryFacebookAndLauncherButtons() {
        SplashActivity a = start(true);
        a.findViewById(R.id.lib_social_btn_recovery).performClick();
        Intent i = next(a);
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra("isRecoveryButton", false));
        // Recovery opens Main with the isRecoveryButton extra but does not send message 5.
        assertFalse(messages.contains(5));
        a = start(true);
        a.facebookButton(null);
        assertTrue(next(a).getBooleanExtra("isFacebookButton", false));
        assertTrue(a.isFinishing());

        a = start(true);
        ArrayList<View> moreApps = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(moreApps, "More apps", View.FIND_VIEWS_WITH_TEXT);
        moreApps.get(0).performClick();
        Intent launcher = next(a);
        // "More apps" opens an ACTION_VIEW intent for the cylauncher_url string.
        assertEquals(Intent.ACTION_VIEW + " " + app.getString(R.string.cylauncher_url), launcher.getAction() + " " + launcher.getDataString());
    }

    @Test
    public void startMovesOldFilesOrShowsErrorDialogThatFinishes() throws Exception {
        // The old app directory on shared external storage, holding a files subdirectory and
        // a.dat; with these two entries the progress maximum is expected to be 1.
        File old = new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName());
        File moved = new File(app.getExternalFilesDir(null), "a.dat");
        assertTrue(new File(old, "files").mkdirs());
        assertTrue(new File(old, "a.dat").createNewFile());
        SplashActivity a = start(true);
        a.findViewById(START).performClick();
        ProgressDialog p = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, p.getMax());
        LocalServer.until(a::isFinishing);
        assertFalse(p.isShowing());
        // a.dat must be moved into the external files directory while the old files subdirectory
        // stays in place.
        assertTrue(moved.exists() && new File(old, "files").exists());
        assertEquals(MainActivity.class.getName(), next(a).getComponent().getClassName());

        // A directory now sits where a.dat would be moved, so the move fails. That must show a
        // non-cancelable error whose OK button finishes without starting Main.
        assertTrue(moved.delete() && new File(moved, "x").mkdirs() && new File(old, "a.dat").createNewFile());
        a = start(true);
        a.findViewById(START).performClick();
        LocalServer.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        clickOk();
        assertTrue(a.isFinishing());
        assertNull(next(a));
    }

    @Test
    public void startWithResourceDownloadAsksTheServerInsteadOfMain() throws Exception {
        try (LocalServer server = new LocalServer()) {
            Consts.API_SET_URL = server.url("/api");
            // The "appli" voice setting makes start send a request to the server instead of
            // opening Main.
            app.getSharedPreferences("app_setting", 0).edit().putString("play_voice_setting_key", "appli").commit();
            SplashActivity a = start(true);
            a.findViewById(START).performClick();
            server.await(1);
            assertNull(next(a));
        }
    }

    @Test
    public void defaultFileVersionCodeMustHaveSevenDigits() {
        // An empty version code and a six-digit one must both make start throw
        // IllegalArgumentException.
        for (String code : new String[] {"", "123456"}) {
            Consts.setAppVersionCode(code);
            try {
                start(true);
                fail(code);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
