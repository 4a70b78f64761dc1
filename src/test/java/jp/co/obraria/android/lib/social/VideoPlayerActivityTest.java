/*
 * Robolectric tests drive VideoPlayerActivity from launch to finish: MainActivity and
 * DownloadActivity start the opening movie for a result, it plays on a faked surface, and it
 * finishes with a result code and a "result" extra. A stubbed media info provider gives each
 * source a 5000 ms length, so idling the looper five seconds reaches completion. play builds and
 * sets up the activity, then fires surfaceCreated by hand; result checks the finishing state and
 * reads the extra. Static flags in Consts are set before each test and cleared after it, because
 * they outlive any activity.
 */
package jp.co.obraria.android.lib.social;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.SurfaceHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.concurrent.TimeUnit;

import jp.co.obraria.LocalServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Each data source gets a 5000 ms duration and no prepare delay, and the first test idles
        // exactly five seconds to reach completion.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        Consts.setPlayingVideo(true);
    }

    @After
    public void tearDown() {
        // Both flags are static, so clearing them here keeps one test's state out of the next.
        Consts.setPlayingVideo(false);
        Consts.setMovieSkip(false);
    }

    private VideoPlayerActivity play(Intent intent) {
        // setup() runs create, start and resume before the surface exists.
        VideoPlayerActivity v = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        // mSurfaceView is static on the activity, so here it is the view of the activity just
        // built.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(VideoPlayerActivity.mSurfaceView).getFakeSurfaceHolder();
        // The fake holder never creates a surface by itself, so each registered callback gets
        // surfaceCreated by hand; this is what lets the activity attach its player.
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            cb.surfaceCreated(holder);
        }
        // Runs the work the activity posted once the surface came up, such as starting playback.
        ShadowLooper.idleMainLooper();
        return v;
    }

    private static String result(Activity a, int code) {
        // Asserts that the activity finished with the given code, then returns the KEY_RESULT
        // string from its result intent.
        assertTrue(a.isFinishing());
        assertEquals(code, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent().getStringExtra(VideoPlayerActivity.KEY_RESULT);
    }

    @Test
    public void openingMovieFromMainAndDownloadIsStoredAsPlayed() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // Points the API at the local server, so network calls the callers make during setup
            // stay local.
            Consts.API_SET_URL = server.url("/api");
            for (Class<? extends Activity> caller : new Class[] {MainActivity.class, DownloadActivity.class}) {
                // Clearing app_setting on each pass makes both callers see the movie as unplayed,
                // so each one launches it.
                app.getSharedPreferences("app_setting", 0).edit().clear().commit();
                Activity c = Robolectric.buildActivity(caller, new Intent(app, caller)).setup().get();
                // The caller launched the movie for a result during its own setup; the test takes
                // that intent instead of starting one.
                ShadowActivity.IntentForResult movie = shadowOf(c).getNextStartedActivityForResult();
                assertEquals("opening.mp4", movie.intent.getStringExtra("videofilepath"));
                VideoPlayerActivity v = play(movie.intent);
                assertTrue(VideoPlayerActivity.mMediaPlayer.isPlaying());
                // Moves the clock past the 5000 ms length, so the player completes and finishes
                // with "complete".
                ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
                assertEquals("complete", result(v, Activity.RESULT_OK));
                // Hands the player's result back to the caller; the played_movie_key check below
                // depends on this delivery.
                shadowOf(c).receiveResult(movie.intent, Activity.RESULT_OK, shadowOf(v).getResultIntent());
                assertTrue(app.getSharedPreferences("app_setting", 0).getBoolean("played_movie_key", false));
            }
        }
    }

    @Test
    public void backSkipsOnlyWhenSkippingIsOnAndNoOrMissingPathIsCanceled() {
        VideoPlayerActivity v = play(new Intent(app, VideoPlayerActivity.class).putExtra("videofilepath", "opening.mp4"));
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // With skipping off, back is consumed (true) and the activity keeps playing.
        assertTrue(v.dispatchKeyEvent(back));
        assertFalse(v.isFinishing());
        Consts.setMovieSkip(true);
        v.dispatchKeyEvent(back);
        assertEquals("push backbutton", result(v, Activity.RESULT_CANCELED));

        // Only create() runs, because an intent without a path already ends with "path is null".
        v = Robolectric.buildActivity(VideoPlayerActivity.class, new Intent(app, VideoPlayerActivity.class)).create().get();
        assertEquals("path is null", result(v, Activity.RESULT_CANCELED));
        // A missing file goes through surface setup and then ends as "video unsupported".
        v = play(new Intent(app, VideoPlayerActivity.class).putExtra("videofilepath", "missing.mp4"));
        assertEquals("video unsupported", result(v, Activity.RESULT_CANCELED));
    }
}
