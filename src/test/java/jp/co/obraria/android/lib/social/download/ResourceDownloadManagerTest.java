/*
 * Tests check how the ResourceDownloadManager singleton reads the resource API, with
 * Consts.API_SET_URL pointed at a local server whose /api reply each test sets. check calls
 * getLatestDownloadData when forced and checkExistDownloadData otherwise. It waits until the
 * listener fires, then joins the results as "result/statusCode" and "url hash" entries separated
 * by commas. Result codes traced here: 0 new data, 1 stored hash, 2 forced, 100 maintenance
 * header, 1001 empty hash, 1002 error status in the JSON, 1003 HTTP or connection failure, 1004
 * empty url, 9999 unparsable body.
 */
package jp.co.obraria.android.lib.social.download;

import android.content.Context;

import jp.co.obraria.LocalServer;
import jp.co.obraria.android.lib.social.Consts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ResourceDownloadManagerTest {
    private LocalServer server;
    private String apiUrl;
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ResourceDownloadManager manager = ResourceDownloadManager.getInstance();

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        // The static URL is saved here and restored in tearDown, so other tests keep their value.
        apiUrl = Consts.API_SET_URL;
        Consts.API_SET_URL = server.url("/api");
    }

    @After
    public void tearDown() {
        Consts.API_SET_URL = apiUrl;
        server.close();
    }

    private String check(boolean forced, String hash, String url, String... headers) {
        reply(200, "{\"header\":{\"status\":200,\"resource_hash\":\"" + hash + "\",\"resource_url\":\"" + url + "\"}}", headers);
        return check(forced);
    }

    private void reply(int status, String body, String... headers) {
        server.reply("/api", status, body, headers);
    }

    private String check(boolean forced) {
        // Thread-safe because the callbacks may come from a thread other than the test's.
        List<String> got = new CopyOnWriteArrayList<>();
        ResourceDownloadListener listener = new ResourceDownloadListener() {
            public void onResult(int result, int statusCode) {
                got.add(result + "/" + statusCode);
            }

            public void onJsonData(ResourceDownloadJsonData data) {
                got.add(data.mRequestUrl + " " + data.mHashCode);
            }
        };
        if (forced) manager.getLatestDownloadData(ctx, listener);
        else manager.checkExistDownloadData(ctx, listener);
        LocalServer.until(() -> !got.isEmpty());
        return String.join(",", got);
    }

    @Test
    public void newHashGivesTheDownloadData() {
        assertEquals("0/200,http://r/v.json h2", check(false, "h2", "http://r/v.json"));
        // The request body is URL-encoded, so the quoted word "top" appears as %22top%22.
        assertTrue(server.await(1).body().contains("%22top%22"));
    }

    @Test
    public void storedHashIsNoDataUnlessForced() {
        // The stored hash h1 matches the reply, so the plain check returns 1 with no data, while
        // the forced check returns 2 with data.
        ctx.getSharedPreferences("resource_hash", 0).edit().putString("hash_value_key", "h1").commit();
        assertEquals("1/200", check(false, "h1", "u"));
        assertEquals("2/200,u h1", check(true, "h1", "u"));
        // A new hash h3 yields data again, even after the forced call.
        assertEquals("0/200,u h3", check(false, "h3", "u"));
    }

    @Test
    public void errorCodes() {
        // A "Mainte-Mode: true" response header gives 100 even though the body is valid.
        assertEquals("100/200", check(false, "h", "u", "Mainte-Mode", "true"));
        assertEquals("1001/200", check(false, "", "u"));
        assertEquals("1004/200", check(false, "h", ""));
        reply(200, "{\"header\":{\"status\":503}}");
        // HTTP 200 with status 503 inside the JSON gives 1002 and passes 503 on.
        assertEquals("1002/503", check(false));
        reply(200, "maintenance");
        assertEquals("9999/200", check(false));
        reply(500, "{}");
        assertEquals("1003/500", check(false));
        Consts.API_SET_URL = "";
        // An empty API URL never reaches the server, so the status is 9999.
        assertEquals("1003/9999", check(false));
    }

    @Test
    public void isResourceDownloadOnlyWhenEnabledAndVoiceFromApp() {
        // With no voice setting stored, the answer is false.
        assertFalse(manager.isResourceDownload(ctx));
        ctx.getSharedPreferences("app_setting", 0).edit().putString("play_voice_setting_key", "appli").commit();
        assertTrue(manager.isResourceDownload(ctx));
        // Turning the Consts switch off gives false even with the voice setting on "appli".
        Consts.setResourceDownload(false);
        assertFalse(manager.isResourceDownload(ctx));
    }
}
