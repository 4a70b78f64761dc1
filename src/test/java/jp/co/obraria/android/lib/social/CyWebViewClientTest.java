package jp.co.obraria.android.lib.social;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.util.Base64;
import android.webkit.WebView;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONArray;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.util.*;
import java.util.regex.Pattern;

import jp.co.obraria.LocalServer;
import jp.co.obraria.android.lib.cylibrary.id.UserId;
import jp.co.obraria.android.lib.cylibrary.launcher.CyLauncherManager;
import jp.co.obraria.android.lib.cylibrary.notification.NotificationSettingsActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CyWebViewClientTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Integer> msgs = new ArrayList<>();
    private Map<String, String> data;
    private LocalServer server;
    private MainActivity a;
    private WebView w;
    private CyWebViewClient client;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        Consts.API_SET_URL = server.url("/api");
        // Keeps every message code in order, but only the data of the last message.
        Consts.getMessageSender().registerHandler((ctx, what, d) -> { msgs.add(what); data = d; });
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        w = a.findViewById(R.id.lib_social_webview);
        client = (CyWebViewClient) shadowOf(w).getWebViewClient();
        // Cleared so each test counts only its own events.
        FirebaseAnalytics.loggedEvents.clear();
    }

    @After
    public void tearDown() {
        server.close();
        Consts.setExtraHeaders(null);
        // Patterns added by a test are static state and are cleared for the next test.
        Consts.urlPatternToSendList.clear();
    }

    private boolean go(String url) {
        // True means the client handled the URL itself; false lets the WebView load it.
        return client.shouldOverrideUrlLoading(w, url);
    }

    private boolean hook(String q) {
        return go("application://app?func=" + q);
    }

    private Intent next() {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void applicationLinksMailBrowserCopyPush() {
        assertTrue(hook("mail&to=t%40x.jp&cc=c%40x.jp&bcc=b%40x.jp&subject=s&body=hi%20you"));
        Intent i = next();
        assertEquals(Intent.ACTION_SEND, i.getAction());
        assertArrayEquals(new String[] {"t@x.jp"}, i.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[] {"c@x.jp"}, i.getStringArrayExtra(Intent.EXTRA_CC));
        assertArrayEquals(new String[] {"b@x.jp"}, i.getStringArrayExtra(Intent.EXTRA_BCC));
        assertEquals("s", i.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("hi you", i.getStringExtra(Intent.EXTRA_TEXT));
        hook("browser&url=https%3A%2F%2Fx.jp%2Fa");
        i = next();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://x.jp/a", i.getDataString());
        hook("copy&text=abc");
        // Copying puts the text on the clipboard and shows a toast that names it.
        assertEquals("abc", ((ClipboardManager) app.getSystemService(ClipboardManager.class)).getText().toString());
        assertEquals(app.getString(R.string.lib_social_copied_to_clipboard, "abc"), ShadowToast.getTextOfLatestToast());
        hook("push");
        assertEquals(NotificationSettingsActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void trackAndTapjoySendMessagesWithoutEmptyParams() {
        assertTrue(go("track://"));
        assertEquals(0, (int) msgs.get(msgs.size() - 1));
        hook("tapjoy&a=&b=2");
        assertEquals(4, (int) msgs.get(msgs.size() - 1));
        assertEquals("2", data.get("b"));
        // tapjoy sends code 4 with its parameters as data, leaving out a=, whose value is empty.
        assertFalse(data.containsKey("a"));
    }

    @Test
    public void getlogsPostsTheLogsWithIdentifyAndShowsSent() throws Exception {
        Consts.LOG_API = server.url("/log");
        server.reply("/log", 200, "ok");
        hook("getlogs");
        // Polls, while driving the main looper, until the server has recorded a request to /log.
        LocalServer.until(() -> server.requests.stream().anyMatch(q -> q.path.equals("/log")));
        LocalServer.Request r = server.requests.stream().filter(q -> q.path.equals("/log")).findAny().get();
        String q = URLDecoder.decode(r.body(), "UTF-8");
        // After URL-decoding, the text past the first two characters is Base64 of a JSON array of
        // log entries. The last entry is the getlogs hook itself.
        JSONArray logs = new JSONArray(new String(Base64.decode(q.substring(2), Base64.DEFAULT), "UTF-8"));
        assertEquals("application://app?func=getlogs", logs.getJSONObject(logs.length() - 1).getString("message"));
        // X-CY-IDENTIFY decodes from URL-safe Base64 to the app id followed by "__".
        assertTrue(new String(Base64.decode(r.header("X-CY-IDENTIFY"), Base64.URL_SAFE)).startsWith(UserId.getAppId(a) + "__"));
        assertEquals(CyLauncherManager.getInstance().getUserAgent() + " -cyapp-1.0.0", r.header("User-Agent"));
        // Waits for the toast saying the logs were sent.
        LocalServer.until(() -> app.getString(R.string.lib_social_sent_applog).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void otherLinksMailtoMarketLogoutAndBadQuery() {
        assertTrue(go("mailto:t@x.jp"));
        assertEquals("mailto:t@x.jp", next().getDataString());
        assertTrue(go("market://details?id=x"));
        assertEquals("market://details?id=x", next().getDataString());
        // A logout URL is left for the WebView to load, and the cache is cleared.
        assertFalse(go("https://x.jp/sp/a.php?logout=1"));
        assertTrue(shadowOf(w).wasClearCacheCalled());
        assertTrue(go("https://x.jp/a.php?url=https://x.jp/b.php?q=a b"));
        // The nested URL in url= is encoded as a whole: "?" becomes %3F, "=" becomes %3D and the
        // space becomes "+". The result is then loaded.
        assertEquals("https://x.jp/a.php?url=https%3A%2F%2Fx.jp%2Fb.php%3Fq%3Da+b", shadowOf(w).getLastLoadedUrl());
    }

    @Test
    public void encodeUrlEncodesOnlyAUrlPartWithParameters() {
        assertNull(client.encodeUrl(null));
        assertEquals("", client.encodeUrl(""));
        assertEquals("https://x.jp/a.php?id=1", client.encodeUrl("https://x.jp/a.php?id=1"));
        assertEquals("https://x.jp/a.php?url=https://x.jp/b", client.encodeUrl("https://x.jp/a.php?url=https://x.jp/b"));
        // Only a url= value that has its own query is encoded, and that value runs to the end of
        // the string. So "b?c=d&e=f" takes "&e=f" in, giving b%3Fc%3Dd%26e%3Df.
        assertEquals("a?url=b%3Fc%3Dd%26e%3Df", client.encodeUrl("a?url=b?c=d&e=f"));
    }

    @Test
    public void pageFinishTracksEveryUrlOrTheFirstMatchingPatternSorted() {
        client.onPageFinished(w, "https://x.jp/sp/top.php?b=1");
        // With no patterns set, each finished page logs one event in the normal-URL category.
        assertEquals(Consts.GA_NORMAL_URL_CATEGORY, FirebaseAnalytics.loggedEvents.get(0).first);
        Collections.addAll(Consts.urlPatternToSendList, Pattern.compile("none\\.php"), Pattern.compile("id=\\d+"),
                Pattern.compile("sp/\\w+\\.php|(id|b|a)=\\w+"), Pattern.compile("sp/\\w+"));
        FirebaseAnalytics.loggedEvents.clear();
        client.onPageFinished(w, "https://x.jp/sp/top.php?id=3&z=9&b=2&a=1");
        assertEquals(1, FirebaseAnalytics.loggedEvents.size());
        // The screen name keeps the path and a, b and id sorted by name, and drops z=9; these are
        // exactly the parts the third pattern matches.
        assertEquals("sp/top.php?a=1&b=2&id=3", FirebaseAnalytics.loggedEvents.get(0).second.getString("screen_name"));
    }
}
