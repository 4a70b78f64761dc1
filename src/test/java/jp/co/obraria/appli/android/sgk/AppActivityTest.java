/*
 * Tests AppActivity with its native methods replaced by the Engine shadow, which records each call
 * in order. The tests cover start-up setup, the UUID, copying photos into the gallery, uploads
 * through sendFileToS3 to the local server, and leaving for the title, the main web screen or the
 * download screen. Each test gets a new LocalServer and cleared recorders, and tearDown resets the
 * static s3 field. launched waits for the next started activity, then checks its class, its
 * LaunchURL extra and that AppActivity is finishing.
 */
package jp.co.obraria.appli.android.sgk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.webkit.WebView;

import com.adjust.sdk.Adjust;
import com.google.firebase.analytics.FirebaseAnalytics;

import it.partytrack.sdk.Track;
import jp.co.obraria.LocalServer;
import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.DownloadActivity;
import jp.co.obraria.android.lib.social.MainActivity;
import jp.co.obraria.android.lib.social.SplashActivity;
import jp.co.obraria.android.lib.social.billing.GooglePlay;
import jp.co.obraria.android.lib.social.sound.JSBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppActivityTest.Engine.class)
public class AppActivityTest {

    /** Records the calls into the engine's native methods. */
    @Implements(AppActivity.class)
    public static class Engine extends ShadowActivity {
        /**
         * A thread-safe list, as callbacks can be recorded while the test polls it.
         */
        static final List<String> calls = new CopyOnWriteArrayList<>();

        @Implementation
        protected void initJni() {
            calls.add("initJni");
        }

        @Implementation
        protected void initialize() {
            calls.add("initialize");
        }

        @Implementation
        protected void awsCallback(boolean ok) {
            calls.add("aws" + ok);
        }
    }

    private LocalServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        Engine.calls.clear();
        FirebaseAnalytics.loggedEvents.clear();
        Adjust.config = null;
        Track.started = false;
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        // s3 is a static field, so clearing it keeps one test's value out of the next.
        setStatic("s3", null);
    }

    /**
     * Sets a private static field of AppActivity by name through reflection.
     */
    private static void setStatic(String name, Object value) throws Exception {
        Field f = AppActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static AppActivity start() {
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    private static Intent launched(Activity a, Class<?> screen, String url) {
        // The next activity may be started later, so this waits until one is queued before taking
        // it.
        LocalServer.until(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        assertEquals(url, i.getStringExtra("LaunchURL"));
        assertTrue(a.isFinishing());
        return i;
    }

    private static File photo(Activity a, String name) {
        // Photos are read from ikemen_atsume under the internal files dir. The parent folders are
        // made, so a name with a subfolder such as d/ok.png can be written.
        File f = new File(a.getFilesDir(), "ikemen_atsume/" + name);
        f.getParentFile().mkdirs();
        return f;
    }

    private List<String> aws() {
        return Engine.calls.stream().filter(c -> c.startsWith("aws")).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void startConfiguresAppAndRunsInitializeOnlyOnLaterCreations() throws Exception {
        assertEquals(app.getString(R.string.url_fqdn), Consts.URL_FQDN);
        // Message 9 through the Consts sender is what starts Adjust and the Track SDK, before any
        // activity exists.
        Consts.getMessageSender().notifyHandlers(app, 9, null);
        assertTrue(Adjust.config != null && Track.started);
        // With isFirstRun true, the first creation only runs initJni. The activity it relaunches
        // runs initJni and then initialize.
        setStatic("isFirstRun", true);
        AppActivity first = start();
        Consts.getMessageSender().notifyHandlers(first, 1, null);
        assertNotNull(ShadowDialog.getLatestDialog());
        assertEquals(Arrays.asList("initJni"), Engine.calls);
        // The first logged Firebase event carries the activity class as its screen_name.
        assertEquals(AppActivity.class.getName(), FirebaseAnalytics.loggedEvents.get(0).second.getString("screen_name"));
        AppActivity.launchCocosActivity(first);
        Intent i = launched(first, AppActivity.class, null);
        // The relaunch must carry FLAG_ACTIVITY_NO_ANIMATION.
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0);
        Robolectric.buildActivity(AppActivity.class, i).setup();
        assertEquals(Arrays.asList("initJni", "initJni", "initialize"), Engine.calls);
    }

    @Test
    public void getUuidIsTheAppIdOnEveryCall() throws Exception {
        AppActivity activity = start();
        assertNotNull(activity.getUUID());
        assertEquals(activity.getUUID(), activity.getUUID());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void copyToGalleryWritesPngAndAsksMediaScanner() throws Exception {
        AppActivity a = start();
        try (FileOutputStream out = new FileOutputStream(photo(a, "p.jpg"))) {
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        a.copyToGallery("p.jpg");
        ShadowLooper.idleMainLooper();
        File png = new File(Environment.getExternalStorageDirectory(), "SENGOKU/p.jpg");
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(png.getPath(), o);
        assertEquals("image/png", o.outMimeType);
        assertEquals(3, o.outWidth);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(png.getAbsolutePath()));
    }

    @Test
    public void sendFileToS3PutsFileAndCallsBackOncePerUpload() throws Exception {
        setStatic("s3", null);
        AppActivity a = start();
        Files.write(photo(a, "d/ok.png").toPath(), "abc".getBytes());
        Files.write(photo(a, "bad.png").toPath(), "x".getBytes());
        // Only /b/ok.png gets a reply. The request path is bucket and file name without the local
        // folder d/.
        server.reply("/b/ok.png", 200, "");
        // Three uploads, each expecting exactly one callback: a missing file, which fails first, a
        // good file and a second file. The later calls pass /other as the endpoint, yet the PUT
        // still arrives at /b/ok.png.
        a.sendFileToS3("b", "pool", server.url(""), "none.png");
        a.sendFileToS3("b", "pool", server.url("/other"), "d/ok.png");
        a.sendFileToS3("b", "pool", server.url("/other"), "bad.png");
        // The callbacks come back asynchronously, so the test polls until all three are recorded.
        LocalServer.until(() -> aws().size() == 3);
        assertEquals("awsfalse", aws().get(0));
        assertTrue(aws().contains("awstrue"));
        LocalServer.Request put = server.requests.stream().filter(r -> r.path.equals("/b/ok.png")).findFirst().get();
        assertEquals("PUT abc", put.method + " " + put.body());
        // A fourth upload of the same file. The test runs one main-looper task, sleeps a little
        // over ten seconds and idles, then expects a fourth callback reporting false.
        a.sendFileToS3("b", "pool", server.url(""), "d/ok.png");
        shadowOf(getMainLooper()).runOneTask();
        Thread.sleep(10600);
        ShadowLooper.idleMainLooper();
        assertEquals(4, aws().size());
        assertEquals("awsfalse", aws().get(3));
    }

    @Test
    public void finishActivityOpensTitle() {
        AppActivity a = start();
        a.finishActivity();
        launched(a, SplashActivity.class, null);
    }

    @Test
    public void finishActivityWithUrlWithDomainOpensMainScreen() {
        AppActivity a = start();
        // Domain and path are joined as given to form the LaunchURL.
        a.finishActivityWithURLWithDomain("http://d", "/u");
        launched(a, MainActivity.class, "http://d/u");
    }

    @Test
    public void finishActivityWithUrlChecksDownloadOnceThePageTakesVoicesFromTheApp() {
        Consts.API_SET_URL = server.url("/api");
        // The main screen's URL is the prefix, the FQDN and the path.
        String url = Consts.URL_PREFIX + Consts.URL_FQDN + "/p";
        AppActivity a = start();
        a.finishActivityWithURL("/p");
        Intent main = launched(a, MainActivity.class, url);
        // With no voice setting stored, no check request reaches /api and MainActivity opens
        // directly.
        assertTrue(server.requests.isEmpty());
        WebView w = Robolectric.buildActivity(MainActivity.class, main).setup().get().findViewById(R.id.lib_social_webview);
        ((JSBridge) shadowOf(w).getJavascriptInterface("android")).setPlayVoiceSetting("appli");
        GooglePlay.dispose();
        String zip = server.url("/z.zip");
        // No hash is stored yet, so the reported hash h counts as new. The finish then goes to
        // DownloadActivity with the hash and zip URL as extras.
        server.reply("/api", 200, "{\"header\":{\"status\":200,\"resource_hash\":\"h\",\"resource_url\":\"" + zip + "\"}}");
        a = start();
        a.finishActivityWithURL("/p");
        Intent i = launched(a, DownloadActivity.class, url);
        assertEquals("h " + zip, i.getStringExtra("resource_hash") + " " + i.getStringExtra("resourceUrl"));
    }

    @Test
    public void downloadCheckErrorGoesBackToTitleAndNoNewDataToMainScreen() {
        app.getSharedPreferences("app_setting", 0).edit().putString("play_voice_setting_key", "appli").commit();
        Consts.API_SET_URL = server.url("/api");
        AppActivity a = start();
        a.finishActivityWithURL("/p");
        // /api has no reply yet, so the check fails and a connection error dialog appears. Its
        // positive button leads back to SplashActivity.
        LocalServer.until(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.resource_download_connect_error_message), shadowOf(d).getMessage());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        launched(a, SplashActivity.class, null);
        server.reply("/api", 200, "{\"header\":{\"status\":200,\"resource_hash\":\"h\",\"resource_url\":\"u\"}}");
        // Storing the same hash the server reports means nothing new, so MainActivity opens
        // instead of the download screen.
        app.getSharedPreferences("resource_hash", 0).edit().putString("hash_value_key", "h").commit();
        a = start();
        a.finishActivityWithURL("/p");
        launched(a, MainActivity.class, Consts.URL_PREFIX + Consts.URL_FQDN + "/p");
    }

    @Test
    public void launchUrlOpensViewIntent() {
        AppActivity a = start();
        a.launchURL("http://x/y");
        ShadowLooper.idleMainLooper();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://x/y", i.getAction() + " " + i.getDataString());
        // launchURL leaves the activity running, unlike the finish methods.
        assertFalse(a.isFinishing());
    }
}
