/*
 * Base for tests of the WebView's JavaScript bridges. start() brings up a local server and the
 * main activity; subclasses then fetch bridge objects and call them off the main thread, and
 * stop() closes the server after each test.
 */
package jp.co.obraria.android.lib.social;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import jp.co.obraria.LocalServer;

import static org.robolectric.Shadows.shadowOf;

public abstract class BridgeTest {
    protected LocalServer server;
    protected ActivityController<MainActivity> ctl;
    protected MainActivity activity;
    protected WebView web;

    protected void start() throws Exception {
        server = new LocalServer();
        // Set before the activity is built, so any API call made during setup reaches the local
        // server.
        Consts.API_SET_URL = server.url("/api");
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        activity = ctl.get();
        web = activity.findViewById(R.id.lib_social_webview);
        ShadowLooper.idleMainLooper();
    }

    @SuppressWarnings("unchecked")
    protected <T> T bridge(String name) {
        return (T) shadowOf(web).getJavascriptInterface(name);
    }

    protected String page() {
        ShadowLooper.idleMainLooper();
        return shadowOf(web).getLastLoadedUrl();
    }

    /** Runs a page call on a thread of its own (with a looper), as the WebView does. */
    protected static void js(Runnable call) throws InterruptedException {
        Thread t = new Thread(() -> {
            // A looper is prepared so code that creates a Handler on the calling thread works;
            // join makes the call finish before the test goes on.
            Looper.prepare();
            call.run();
        });
        t.start();
        t.join();
    }

    @After
    public void stop() {
        server.close();
        Consts.API_SET_URL = "";
    }
}
