/*
 * Tests cover JsBridgeNotification's three page calls against Robolectric's alarm manager and a
 * local API server. saveLocalNotificationInfo stores definitions as given.
 * updateLocalNotificationInfo posts the page's JSON to the API and stores the returned
 * definitions. jsiSetLocalNotification with empty or null input leaves the stored definitions as
 * they were. registered cancels and re-registers both notification classes, then joins the
 * PushMessage extra of every scheduled alarm, showing which definitions would fire.
 */
package jp.co.obraria.android.lib.social.notification;

import android.app.AlarmManager;
import android.app.Application;

import jp.co.obraria.LocalServer;
import jp.co.obraria.android.lib.social.AddedLocalNotification;
import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.LocalNotification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JsBridgeNotificationTest {
    private LocalServer server;
    private String apiUrl;
    private Application app;
    private ShadowAlarmManager alarms;
    private JsBridgeNotification bridge;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        apiUrl = Consts.API_SET_URL;
        Consts.API_SET_URL = server.url("/api");
        app = RuntimeEnvironment.getApplication();
        // The shadow exposes scheduled alarms with their PendingIntents, which registered reads.
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        bridge = new JsBridgeNotification(app, Consts.getMessageSender());
    }

    @After
    public void tearDown() {
        server.close();
        Consts.API_SET_URL = apiUrl;
    }

    private static String defs(int code, String message) {
        // One definition, due 600 seconds after the current epoch second, e.g. (3, "saved").
        return "{\"local_notification\":[{\"request_code\":" + code + ",\"push_message\":\"" + message
                + "\",\"push_time\":" + (System.currentTimeMillis() / 1000 + 600) + "}]}";
    }

    private String registered() {
        // Cancelling first keeps alarms from earlier registrations out of the string.
        LocalNotification.cancelAllLocalNotification(app);
        AddedLocalNotification.cancelAllLocalNotification(app);
        LocalNotification.registerLoaclNotification(app, null);
        AddedLocalNotification.registerLocalNotification(app);
        StringBuilder s = new StringBuilder();
        alarms.getScheduledAlarms().forEach(a -> s.append(shadowOf(a.operation).getSavedIntent().getStringExtra("PushMessage")));
        return s.toString();
    }

    @Test
    public void pageCallsSaveFetchAndStage() throws Exception {
        bridge.saveLocalNotificationInfo(defs(3, "saved"));
        assertEquals("saved", registered());

        // The API reply wraps the definitions in response[0].data.
        server.reply("/api", 200, "{\"header\":{\"status\":200},\"response\":[{\"data\":" + defs(4, "fetched") + "}]}");
        // Malformed JSON sends no request; only the next call reaches the server, as the size
        // check below shows.
        bridge.updateLocalNotificationInfo("{api_type");
        bridge.updateLocalNotificationInfo("{\"api_type\":2}");
        // The update is asynchronous, so the test polls until the fetched definition is
        // registered.
        LocalServer.until(() -> registered().equals("fetched"));
        assertEquals(1, server.requests.size());
        // The body is URL-encoded; decoded, it holds the api name and the page's data object.
        assertTrue(URLDecoder.decode(server.requests.get(0).body(), StandardCharsets.UTF_8)
                .contains("{\"api\":\"local_notification\",\"data\":{\"api_type\":2}}"));

        bridge.jsiSetLocalNotification("");
        bridge.jsiSetLocalNotification(null);
        // Empty and null input change nothing, so only the fetched definition is still registered.
        assertEquals("fetched", registered());
    }
}
