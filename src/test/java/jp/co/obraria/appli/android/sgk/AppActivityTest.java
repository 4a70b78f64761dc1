package jp.co.obraria.appli.android.sgk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void getUuidIsTheAppIdOnEveryCall() throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertNotNull(activity.getUUID());
        assertEquals(activity.getUUID(), activity.getUUID());
    }
}
