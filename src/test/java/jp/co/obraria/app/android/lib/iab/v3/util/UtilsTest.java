/*
 * Checks that formatCyIdentify yields URL-safe Base64 that decodes to the input, two underscores
 * and a fourteen-digit time starting with 20.
 */
package jp.co.obraria.app.android.lib.iab.v3.util;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void cyIdentifyIsUrlSafeBase64OfUuidAndTime() throws Exception {
        String id = Utils.formatCyIdentify("ab-c?>");
        assertTrue(id.matches("[A-Za-z0-9_-]+"));
        assertTrue(new String(Base64.decode(id, Base64.URL_SAFE), "UTF-8").matches("ab-c\\?>__20\\d{12}"));
    }
}
