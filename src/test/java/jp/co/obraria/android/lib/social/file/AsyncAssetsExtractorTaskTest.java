/*
 * Tests cover AsyncAssetsExtractorTask. For an assets folder name, it puts d.zip in the external
 * files dir and unzips d.txt beside it, and on success stores the given version 7 under
 * "lib_social_<folder>" in default preferences. run executes the task, takes its boolean, then
 * idles the main looper so posted work finishes. Extraction is skipped while that version is
 * stored. A zip copy that matches the asset is kept. A failed unzip or an older stored version
 * makes it extract again.
 */
package jp.co.obraria.android.lib.social.file;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AsyncAssetsExtractorTaskTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final File zip = new File(app.getExternalFilesDir(null), "d.zip");
    private final File txt = new File(app.getExternalFilesDir(null), "d.txt");

    private boolean run(String dir) throws Exception {
        // get() blocks until the background work returns its success flag.
        boolean result = new AsyncAssetsExtractorTask(app, dir, 7).execute().get();
        ShadowLooper.idleMainLooper();
        return result;
    }

    @Test
    public void extractsOnFirstRunOnlyAndStoresVersionOnSuccess() throws Exception {
        assertFalse(run("noSuchDir"));
        // A directory where d.zip should go makes the copy fail, so the run returns false and
        // stores nothing.
        assertTrue(new File(zip, "x").mkdirs());
        assertFalse(run("defaultFile"));
        assertTrue(prefs.getAll().isEmpty());
        assertTrue(new File(zip, "x").delete() && zip.delete());
        assertTrue(run("defaultFile"));
        assertTrue(zip.exists() && txt.exists());
        assertEquals(7, prefs.getInt("lib_social_defaultFile", -1));
        assertTrue(txt.delete() && zip.delete());
        // Version 7 is stored, so this run succeeds without writing either file.
        assertTrue(run("defaultFile"));
        assertFalse(zip.exists() || txt.exists());
    }

    @Test
    public void copyWithTheAssetsHashIsKeptOtherwiseCopiedAgain() throws Exception {
        assertTrue(run("defaultFile"));
        // With preferences cleared, the existing d.zip matches the asset and is kept, so d.txt is
        // not unzipped again.
        prefs.edit().clear().commit();
        assertTrue(txt.delete());
        assertTrue(run("defaultFile"));
        assertFalse(txt.exists());
        prefs.edit().clear().commit();
        // A one-byte d.zip no longer matches, so it is copied again (109 bytes) and unzipped.
        try (FileOutputStream out = new FileOutputStream(zip)) {
            out.write(1);
        }
        assertTrue(run("defaultFile"));
        assertTrue(txt.exists());
        assertEquals(109, zip.length());
    }

    @Test
    public void failedUnzipOrOlderVersionExtractsAgain() throws Exception {
        // A directory in place of d.txt makes unzip fail, so the run is false; once the directory
        // is gone, the next run succeeds.
        assertTrue(txt.mkdirs());
        assertFalse(run("defaultFile"));
        assertTrue(txt.delete());
        assertTrue(run("defaultFile"));
        assertTrue(txt.delete());
        // Stored version 6 is older than 7, so extraction runs again.
        prefs.edit().putInt("lib_social_defaultFile", 6).commit();
        try (FileOutputStream out = new FileOutputStream(zip)) {
            out.write(1);
        }
        assertTrue(run("defaultFile"));
        assertTrue(txt.exists());
    }
}
