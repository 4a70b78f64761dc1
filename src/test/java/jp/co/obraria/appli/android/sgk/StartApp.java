/*
 * Drives one start of the app under Robolectric and reports what the title screen shows, as text
 * on standard output and as target/start-screen.png. main runs the single test through JUnitCore,
 * prints any failure traces and turns the result into the exit status: 0 on success, 1 otherwise.
 * Each activity is built from the intent the one before it started, so launch, finishActivity and
 * idling must run in that order.
 */
package jp.co.obraria.appli.android.sgk;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start under Robolectric (not a test: README's start command runs it). Launches the
 * manifest's launcher as the system would, hands over to the title as the game does, allows the
 * storage permission, waits for the title's reveal, then prints the screen (and a dialog over it)
 * and saves it as PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher intent from the manifest, as a home screen would send it. start then builds
        // whatever activity it names.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity game = start(launch);
        System.out.println("Started " + game.getClass().getName() + " with " + app.getClass().getName());

        ((AppActivity) game).finishActivity();
        // Idling after finishActivity lets the title's start be recorded, so
        // getNextStartedActivity finds it.
        ShadowLooper.idleMainLooper();
        Activity title = start(shadowOf(game).getNextStartedActivity());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Calls the result callback directly with a granted storage permission, as if the system
        // prompt had been answered.
        title.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Forty rounds of 50 ms of real sleep plus 100 ms of looper time come to about 2 s of wall
        // time and 4 s of looper time. That lets the title's delayed steps run before the screen
        // is read.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }

        View screen = title.getWindow().getDecorView();
        System.out.println("Screen of " + title.getClass().getName() + ":");
        print(screen, "  ");
        // The bitmap takes the size of the laid-out decor view, so drawing that view renders the
        // whole window.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            System.out.println("Dialog over it:");
            print(window, "  ");
            // Centres the dialog over the screen. For a 1080 by 1920 screen and a 900 by 600
            // dialog, the offset is 90 by 660.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        File png = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as " + png);
    }

    private static Activity start(Intent intent) throws Exception {
        // The class named by the intent's component is loaded by name and built with that same
        // intent, so its extras reach it.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void print(View view, String indent) {
        // A hidden view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        // && binds tighter than ||, so a TextView with text is listed, and so is a clickable view
        // of any kind.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 || view.isClickable()) {
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + text
                    + (view.isClickable() ? " clickable" : " not clickable"));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children keep the same indent, so the listing is flat rather than nested.
                print(group.getChildAt(i), indent);
            }
        }
    }
}
