/*
 * Exercises the main web screen: its layout, first page, global menu buttons, sound, skin, menu
 * show and hide, load error handling, back key and resume and pause work. A local server takes the
 * API and minor-sender calls, and a handler records the message codes the screen sends. start
 * builds the activity from an intent and returns the first URL the web view loaded, which most
 * tests use as their result. Many settings live in static fields, so tearDown resets them after
 * every test.
 */
package jp.co.obraria.android.lib.social;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.media.SoundPool;
import android.net.Uri;
import android.util.Base64;
import android.view.*;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.adjust.sdk.Adjust;
import com.applovin.sdk.AppLovinSdk;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.*;

import jp.co.obraria.LocalServer;
import jp.co.obraria.android.lib.cylibrary.id.UserId;
import jp.co.obraria.android.lib.cylibrary.notification.NotificationUtilities;
import jp.co.obraria.android.lib.social.billing.GooglePlay;
import jp.co.obraria.android.lib.social.globalmenu.JSBridgeGlobalMenu;
import jp.co.obraria.android.lib.social.notification.JsBridgeNotification;
import jp.co.obraria.android.lib.social.sound.JSBridge;
import jp.co.obraria.android.minors.MinorSender;
import jp.co.obraria.appli.android.sgk.AppActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Integer> msgs = new ArrayList<>();
    private LocalServer server;
    private ActivityController<MainActivity> c;
    private MainActivity a;
    private WebView w;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        server.reply("/api", 200, "{}");
        Consts.API_SET_URL = server.url("/api");
        MinorSender.setServerUrl(server.url("/minor"));
        // Records only the message code of each message the screen sends, so tests can look for
        // codes like 12 and 13.
        Consts.getMessageSender().registerHandler((ctx, what, data) -> msgs.add(what));
        // Reset so the AppLovin check sees initialization done by this test's screen.
        AppLovinSdk.initialized = false;
        new AddedLocalNotification(app);
    }

    @After
    public void tearDown() {
        server.close();
        GooglePlay.dispose();
        MinorSender.setServerUrl(null);
        // These statics are changed by individual tests and would otherwise carry over to later
        // ones.
        Consts.setExtraHeaders(null);
        Consts.isAppNotActive = false;
        Consts.WITHOUT_USING_GL_PURCHASE = false;
        Consts.setPlayedMenuSoundMode(false);
        Consts.setMenuSoundFileName("");
        Consts.setGlobalmenuButtonAnimation(false);
        Consts.setHidingGlobalMenuAtAppLaunch(false);
        Consts.setUseReloadHtml(false);
    }

    /**
     * The intent's class is set here, so callers can pass a bare intent or one taken from another
     * activity.
     */
    private String start(Intent i) {
        c = Robolectric.buildActivity(MainActivity.class, i.setClass(app, MainActivity.class)).setup();
        a = c.get();
        w = a.findViewById(R.id.lib_social_webview);
        return url();
    }

    /**
     * API names are sent inside URL-encoded JSON, so the search matches the name between encoded
     * quotes (%22) and the match is decoded before it is returned.
     */
    private String posted(String api) throws Exception {
        LocalServer.until(() -> server.requests.stream().anyMatch(r -> r.body().contains("%22" + api + "%22")));
        return URLDecoder.decode(server.requests.stream().filter(r -> r.body().contains("%22" + api + "%22")).findAny().get().body(), "UTF-8");
    }

    private String url() {
        return shadowOf(w).getLastLoadedUrl();
    }

    /**
     * Returns the resource id the skin button's background was created from, which tells which
     * character image is shown.
     */
    private int skin() {
        return shadowOf(a.findViewById(R.id.lib_social_03).getBackground()).getCreatedFromResId();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
    }

    @Test
    public void setUpLaysOutMenuLoadsInitLinkWithHeadersAndStartsServices() throws Exception {
        // For a 640 by 800 dp screen, the menu below is expected to be 640 wide and 80 high.
        RuntimeEnvironment.setQualifiers("w640dp-h800dp");
        assertEquals(Consts.INIT_LINK, start(new Intent()));
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) a.findViewById(R.id.globalmenu).getLayoutParams();
        assertEquals(640, p.width);
        assertEquals(80, p.height);
        assertEquals(RelativeLayout.TRUE, p.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        assertEquals(R.id.globalmenu, ((RelativeLayout.LayoutParams) w.getLayoutParams()).getRule(RelativeLayout.ABOVE));
        assertNull(a.findViewById(R.id.lib_social_05));
        // The first load carries exactly these five identity headers.
        assertEquals(new HashSet<>(Arrays.asList("X-CY-IDENTIFY", "X-CY-OLD-IDENTIFY", "X-LS-ROUND-IDENTIFY",
                "X-LS-ROUND-IDENTIFY-V2", "X-ADVERTISING-IDENTIFY")), shadowOf(w).getLastAdditionalHttpHeaders().keySet());
        // The identity header is URL-safe Base64 and decodes to the app id followed by two
        // underscores.
        String id = new String(Base64.decode(shadowOf(w).getLastAdditionalHttpHeaders().get("X-CY-IDENTIFY"), Base64.URL_SAFE));
        assertTrue(id.startsWith(UserId.getAppId(a) + "__"));
        assertTrue(w.getSettings().getUserAgentString().endsWith(" -cyapp-1.0.0"));
        assertTrue(posted("top").startsWith("json="));
        LocalServer.until(() -> server.requests.stream().anyMatch(r -> r.path.equals("/minor")));
        assertTrue(GooglePlay.isInitialied());
        assertTrue(AppLovinSdk.initialized);
        assertEquals("max", AppLovinSdk.mediationProvider);
        boolean[] allowed = new boolean[2];
        // The geolocation prompt is allowed for the localhost origin and refused for another host.
        shadowOf(w).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://localhost/", (o, allow, retain) -> allowed[0] = allow);
        shadowOf(w).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://localhost.example/", (o, allow, retain) -> allowed[1] = allow);
        assertTrue(allowed[0] && !allowed[1]);
    }

    @Test
    public void firstPageFollowsIntentAndBillingSetting() throws Exception {
        // With the purchase flag set, billing is never initialized.
        Consts.WITHOUT_USING_GL_PURCHASE = true;
        Consts.RECOVERY_LINK = "https://localhost/r.php";
        Consts.FACEBOOK_LINK = "https://localhost/f.php";
        // The recovery flag wins over a launch URL given in the same intent.
        assertEquals(Consts.RECOVERY_LINK, start(new Intent().putExtra("isRecoveryButton", true).putExtra("LaunchURL", "x")));
        assertFalse(GooglePlay.isInitialied());
        assertEquals(Consts.FACEBOOK_LINK, start(new Intent().putExtra("isFacebookButton", true)));
        assertEquals(Consts.INIT_LINK, start(new Intent().putExtra("LaunchURL", "")));
        // Notification parameters are appended to the push link.
        assertEquals(Consts.PUSH_LINK + "sp/ev.php?id=1", start(new Intent().putExtra(NotificationUtilities.EXTRA_PARAMETERS, "sp/ev.php?id=1")));
        w.loadUrl("https://localhost/sp/other.php");
        // Pause and resume do not reload the first page; the page loaded by hand stays current.
        c.pause().resume();
        assertEquals("https://localhost/sp/other.php", url());
        // A view intent with a prereg query sends its value to the pre-registration API.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("sgk://open?prereg=abc")));
        assertTrue(posted("pre_registration").contains("\"prereg\":\"abc\""));
    }

    @Test
    public void gameHandsItsUrlToTheMainScreen() {
        AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
        // The game joins domain and path into one URL and starts the main screen with it.
        game.finishActivityWithURLWithDomain("https://localhost", "/sp/event.php");
        ShadowLooper.idleMainLooper();
        assertEquals("https://localhost/sp/event.php", start(shadowOf(game).getNextStartedActivity()));
    }

    @Test
    public void menuButtonsLoadTheirLinksOrReload() {
        start(new Intent());
        // Clearing the logged events makes the button event the first one.
        FirebaseAnalytics.loggedEvents.clear();
        click(R.id.lib_social_01);
        assertEquals(Consts.GLOBALMENU_01_LINK, url());
        assertTrue(shadowOf(w).getLastAdditionalHttpHeaders().containsKey("X-CY-IDENTIFY"));
        assertEquals(Consts.GA_MAIN_ACTIVITY_BUTTON_CATEGORY, FirebaseAnalytics.loggedEvents.get(0).first);
        ((Consts) app).setGlobalMenuLinkAndPlaySound(Consts.GLOBALMENU_NUMBER.GLOBALMENU_04, Consts.GLOBALMENU_RELOAD_WEBVIEW, false);
        // Button 04 was just set to the reload link, so a click reloads the current page without
        // loading a new URL.
        click(R.id.lib_social_04);
        assertEquals(1, shadowOf(w).getReloadInvocations());
        assertEquals(Consts.GLOBALMENU_01_LINK, url());
    }

    @Test
    public void menuSoundPlaysOnlyForSoundButtonsWithSoundOn() throws Exception {
        // Menu sound mode and a sound file are set before start so the screen loads the sound.
        Consts.setPlayedMenuSoundMode(true);
        Consts.setMenuSoundFileName("se.ogg");
        start(new Intent());
        ((Consts) app).setGlobalMenuLinkAndPlaySound(Consts.GLOBALMENU_NUMBER.GLOBALMENU_01, "/a.php", true);
        // The sound pool is private, so reflection reads it to see which paths were played.
        Field f = MainActivity.class.getDeclaredField("mSoundPool");
        f.setAccessible(true);
        ShadowSoundPool pool = shadowOf((SoundPool) f.get(a));
        JSBridge sound = (JSBridge) shadowOf(w).getJavascriptInterface("android");
        String path = sound.getFilePath("se.ogg");
        // Button 00 plays nothing; button 01 plays because it was set with sound on above.
        click(R.id.lib_social_00);
        assertFalse(pool.wasPathPlayed(path));
        click(R.id.lib_social_01);
        assertTrue(pool.wasPathPlayed(path));
        pool.clearPlayed();
        // Turning the sound setting off through the page bridge stops the menu sound.
        sound.setSoundSetting(false);
        click(R.id.lib_social_01);
        assertFalse(pool.wasPathPlayed(path));
        // With play sound mode off, the button still loads its link, resolved against the
        // localhost host.
        Consts.setPlaySoundMode(false);
        start(new Intent());
        click(R.id.lib_social_01);
        assertEquals("https://localhost/a.php", url());
    }

    @Test
    public void skinComesFromSavedInfoAndBadInfoChangesNothing() {
        // Saved info "id1,1" picks the first character image at launch.
        app.getSharedPreferences("app_setting", 0).edit().putString(Consts.GLOBALMENU_CHARACTER_INFO, "id1,1").commit();
        start(new Intent());
        assertEquals(R.drawable.lib_social_btn_03_chara1, skin());
        // "id1,2" leaves the image unchanged, while "id0" switches to the default image and is
        // saved.
        a.changeGlobalMenuImage("id1,2");
        assertEquals(R.drawable.lib_social_btn_03_chara1, skin());
        a.changeGlobalMenuImage("id0");
        assertEquals(R.drawable.lib_social_btn_03_on, skin());
        assertEquals("id0", app.getSharedPreferences("app_setting", 0).getString(Consts.GLOBALMENU_CHARACTER_INFO, ""));
    }

    @Test
    public void menuHiddenAtLaunchAppearsHidesAndButtonsDent() {
        Consts.setHidingGlobalMenuAtAppLaunch(true);
        Consts.setGlobalmenuButtonAnimation(true);
        start(new Intent());
        View menu = a.findViewById(R.id.globalmenu);
        assertEquals(View.GONE, menu.getVisibility());
        a.appearGlobalMenu();
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertNotNull(menu.getAnimation());
        // The appear animation is cleared so the next check proves hide starts its own animation.
        menu.clearAnimation();
        a.hideGlobalMenu();
        assertEquals(View.GONE, menu.getVisibility());
        assertNotNull(menu.getAnimation());
        View b = a.findViewById(R.id.lib_social_02);
        // Pressing a menu button starts a shrink animation and releasing it removes it.
        b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(b.getAnimation() instanceof ScaleAnimation);
        b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertNull(b.getAnimation());
    }

    @Test
    public void loadErrorShowsReloadLayoutOrErrorHtml() {
        start(new Intent());
        WebViewClient client = shadowOf(w).getWebViewClient();
        String url = "https://localhost/sp/x.php";
        client.onPageStarted(w, url, null);
        // The error takes effect at page finish, which hides the web view and progress bar and
        // shows the reload layout.
        client.onReceivedError(w, -2, "down", url);
        client.onPageFinished(w, url);
        View layout = a.findViewById(R.id.lib_social_reload_layout), button = a.findViewById(R.id.lib_social_reload_button),
                progress = a.findViewById(R.id.lib_social_progress_bar);
        assertEquals(View.VISIBLE, layout.getVisibility());
        assertEquals(View.GONE, w.getVisibility());
        assertEquals(View.GONE, progress.getVisibility());
        // The reload button reloads the page, hides itself and shows the progress bar.
        click(R.id.lib_social_reload_button);
        assertEquals(1, shadowOf(w).getReloadInvocations());
        assertEquals(View.GONE, button.getVisibility());
        assertEquals(View.VISIBLE, progress.getVisibility());
        // With reload HTML on, the same error loads the bundled error page instead.
        Consts.setUseReloadHtml(true);
        client.onReceivedError(w, -2, "down", url);
        client.onPageFinished(w, url);
        assertEquals("file:///android_asset/error.html", url());
    }

    @Test
    public void backKeyLockedGoesBackOrFinishes() {
        start(new Intent());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        JSBridgeGlobalMenu gm = (JSBridgeGlobalMenu) shadowOf(w).getJavascriptInterface("android_gm");
        shadowOf(w).setCanGoBack(true);
        // While locked, back is consumed without going back; once unlocked, it goes back in
        // history.
        gm.lockBackKey();
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(0, shadowOf(w).getGoBackInvocations());
        gm.unlockBackKey();
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        assertFalse(a.isFinishing());
        // With no history left, back finishes the screen and marks the app inactive.
        shadowOf(w).setCanGoBack(false);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(a.isFinishing());
        assertTrue(Consts.isAppNotActive);
    }

    @Test
    public void resumeAndPauseSendMessagesAndHandleLocalNotifications() throws Exception {
        long time = System.currentTimeMillis() / 1000 + 3600;
        // One definition an hour ahead is served, so pause schedules exactly one alarm.
        server.reply("/api", 200, "{\"header\":{\"status\":200},\"response\":[{\"data\":{\"local_notification\":"
                + "[{\"request_code\":7,\"push_message\":\"m\",\"push_time\":" + time + "}]}}]}");
        start(new Intent());
        // Resume sends code 12 and resumes Adjust, then fetches local notifications with api_type
        // 1.
        assertTrue(msgs.contains(12) && Adjust.resumed);
        assertTrue(posted("local_notification").contains("\"api_type\":1"));
        // Waits for the fetched definitions to be saved before pausing, since pause schedules from
        // them.
        LocalServer.until(() -> app.getSharedPreferences("LocalNotification", 0).contains(JsBridgeNotification.KEY_LOCAL_NOTIFICATION_INFO_JSON));
        // Pause sends code 13, pauses Adjust and schedules the saved definition; resume cancels it
        // again.
        c.pause();
        assertTrue(msgs.contains(13) && !Adjust.resumed);
        AlarmManager am = app.getSystemService(AlarmManager.class);
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
        c.resume();
        assertEquals(0, shadowOf(am).getScheduledAlarms().size());
    }
}
