/*
 * Tests the terms agreement dialog that SplashActivity shows on launch until the user has agreed.
 * Agreeing with the box ticked must store agreed_1 in the agreement preferences, log one Firebase
 * event of the dialog's category, and start the trackers. Starting the trackers shows as message 9
 * through the Consts message sender, a Firebase user id, an Adjust config and a started Track.
 * Declining or cancelling only logs an event, and an earlier agreement skips the dialog and starts
 * the trackers at once. setUp resets each static tracker recorder and grants the storage
 * permission before each launch.
 */
package jp.co.obraria.appli.android.sgk;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.adjust.sdk.Adjust;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import it.partytrack.sdk.Track;
import jp.co.obraria.android.lib.cylibrary.id.UserId;
import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.SplashActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AgreementDialogHandlerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The codes of every message the registered handler receives, in order.
     */
    private final List<Integer> messages = new ArrayList<>();

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Consts.getMessageSender().registerHandler((c, what, data) -> messages.add(what));
        FirebaseAnalytics.loggedEvents.clear();
        FirebaseAnalytics.userId = null;
        Adjust.config = null;
        Track.started = false;
    }

    private void start() {
        Robolectric.buildActivity(SplashActivity.class, new Intent(app, SplashActivity.class)).setup();
        // Runs the tasks the launch posted to the main looper before the dialog is read.
        ShadowLooper.idleMainLooper();
    }

    private boolean agreed() {
        return app.getSharedPreferences("jp.co.obraria.android.agreement", 0).getBoolean("agreed_1", false);
    }

    private long events() {
        return FirebaseAnalytics.loggedEvents.stream().filter(e -> e.first.equals(AgreementDialogHandler.GA_AGREEMENTDIALOG_CATEGORY)).count();
    }

    /**
     * A depth-first search that checks children before the view itself. It returns the first match
     * of the type, or null.
     */
    private static <T> T find(View v, Class<T> type) {
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return type.isInstance(v) ? type.cast(v) : null;
    }

    private void assertTrackersStarted() {
        assertTrue(messages.contains(9));
        assertEquals(UserId.getAppId(app), FirebaseAnalytics.userId);
        assertNotNull(Adjust.config);
        assertTrue(Track.started);
    }

    @Test
    public void agreeStartsTrackersAndLinksOpenOutside() {
        start();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        View root = d.getWindow().getDecorView();
        assertEquals(app.getString(R.string.agreement_dialog_title), shadowOf(d).getTitle().toString());
        assertFalse(messages.contains(9));
        WebView web = find(root, WebView.class);
        String link = "https://terms.example/x";
        // Returning true means the dialog's WebView does not load the link itself. Instead the
        // link must open in another activity with the same URL.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        assertEquals(link, shadowOf(app).getNextStartedActivity().getDataString());

        find(root, CheckBox.class).setChecked(true);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(agreed());
        assertEquals(1, events());
        assertTrackersStarted();
    }

    @Test
    public void declineAndCancelSendEventsOnly() {
        start();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, events());
        // A second launch shows the dialog again, since declining stored no agreement. Cancelling
        // it this time logs the second event.
        start();
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertEquals(2, events());
        assertFalse(agreed() || messages.contains(9) || Track.started);
    }

    @Test
    public void agreedBeforeStartsTrackersAtOnce() {
        // commit writes at once, so the flag is set before the launch reads it.
        app.getSharedPreferences("jp.co.obraria.android.agreement", 0).edit().putBoolean("agreed_1", true).commit();
        start();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrackersStarted();
    }
}
