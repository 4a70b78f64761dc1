/*
 * Checks Utilities helpers against the Robolectric application: the version name and its fallback,
 * activity classes from manifest meta-data, reading text from assets, random and joined strings,
 * and an AES round trip through Base64.
 */
package jp.co.obraria.android.lib.social;

import android.app.Application;
import android.content.ContextWrapper;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void versionNameOrItsFallback() {
        assertEquals("1.0.0", Utilities.getVersionName(app));
        // A package the manager does not know falls back to "1.0".
        assertEquals("1.0", Utilities.getVersionName(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "no.such.app";
            }
        }));
    }

    @Test
    public void activityClassesFromMetaDataOrDefaults() {
        assertEquals(SplashActivity.class, Utilities.getSplashActivityClass(app));
        assertEquals(MainActivity.class, Utilities.getMainActivityClass(app));
        // A valid CustomMainActivity class name is used, while an unknown customSplashActivity
        // name falls back to SplashActivity.
        Bundle meta = new Bundle();
        meta.putString("CustomMainActivity", InquiryActivity.class.getName());
        meta.putString("customSplashActivity", "no.such.Activity");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        assertEquals(InquiryActivity.class, Utilities.getMainActivityClass(app));
        assertEquals(SplashActivity.class, Utilities.getSplashActivityClass(app));
    }

    @Test
    public void assetsFileReadsLinesOrNothing() {
        // Each line comes back ending in "\n"; a missing asset gives an empty string.
        assertEquals("a\nb\n", Utilities.getAssetsFile(app, "utilities_lines.txt"));
        assertEquals("", Utilities.getAssetsFile(app, "missing.txt"));
    }

    @Test
    public void randomAndAppendedStrings() {
        assertTrue(Utilities.createRandomString(40).matches("[a-zA-Z0-9]{40}"));
        assertEquals("", Utilities.createRandomString(0));
        // null is appended as the text "null".
        assertEquals("anullb", Utilities.appendStrings("a", null, "b"));
        assertEquals("", Utilities.appendStrings());
    }

    @Test
    public void aesRoundTrip() throws Exception {
        String key = "0123456789abcdef", iv = "fedcba9876543210";
        String enc = Utilities.encryptToBase64StringByAES("twenty bytes of text".getBytes("UTF-8"), key, iv);
        // 44 Base64 characters encode 32 bytes, the two 16-byte AES blocks that hold 20 bytes of
        // text plus padding.
        assertEquals(44, enc.length());
        assertEquals("twenty bytes of text", Utilities.decryptFromBase64StringByAES(enc.getBytes(), key, iv));
    }
}
