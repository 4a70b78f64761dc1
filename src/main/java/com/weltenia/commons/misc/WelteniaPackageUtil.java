package com.weltenia.commons.misc;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opening other apps.
 */
public class WelteniaPackageUtil {

    /**
     * Opens the URL (a market:// link) with the app that views it.
     */
    public static void launchActivity(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
