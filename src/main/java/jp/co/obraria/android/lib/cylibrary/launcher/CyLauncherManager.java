/*
 * Opens the launcher page from a process-wide singleton that holds the activity given to
 * initialize weakly. showLauncher reads the URL from the app's manifest meta-data on each call and
 * opens it with ACTION_VIEW, logging instead of failing when no activity, no URL or no viewer
 * exists. onResume and onPause only log.
 */
package jp.co.obraria.android.lib.cylibrary.launcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.lang.ref.WeakReference;

import jp.co.obraria.android.lib.cylibrary.log.DLog;

/**
 * The launcher (the maker's list of apps). showLauncher opens the URL held in the application's
 * meta-data "cylauncher_url"; without it the tap is only logged.
 */
public class CyLauncherManager {

    private static final String TAG = "CyLauncherManager";
    private static final String META_DATA_LAUNCHER_URL = "cylauncher_url";

    private static CyLauncherManager sInstance;

    /**
     * Weak so the singleton does not keep a finished activity alive; it starts empty so
     * showLauncher before initialize hits the null check.
     */
    private WeakReference<Activity> mActivity = new WeakReference<Activity>(null);

    public static synchronized CyLauncherManager getInstance() {
        if (sInstance == null) sInstance = new CyLauncherManager();
        return sInstance;
    }

    /**
     * Sets the activity the launcher is opened from.
     */
    public void initialize(Activity activity) {
        mActivity = new WeakReference<Activity>(activity);
    }

    public void onResume() {
        DLog.d(TAG, "onResume");
    }

    public void onPause() {
        DLog.d(TAG, "onPause");
    }

    public void showLauncher() {
        Activity activity = mActivity.get();
        if (activity == null) {
            DLog.w(TAG, "showLauncher before initialize");
            return;
        }
        String url = null;
        try {
            // Without GET_META_DATA the returned metaData would be null.
            ApplicationInfo info = activity.getPackageManager().getApplicationInfo(
                    activity.getPackageName(), PackageManager.GET_META_DATA);
            // getString gives null when the value is not a string, which the empty check below
            // treats as unset.
            if (info.metaData != null) url = info.metaData.getString(META_DATA_LAUNCHER_URL);
        } catch (PackageManager.NameNotFoundException e) {
            DLog.e(TAG, "showLauncher", e);
        }
        // Covers both a missing entry and an empty string.
        if (TextUtils.isEmpty(url)) {
            DLog.d(TAG, "showLauncher: no launcher url set");
            return;
        }
        // When no app handles the URL's scheme, ActivityNotFoundException is logged rather than
        // crashing the caller.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            DLog.e(TAG, "showLauncher: nothing opens " + url, e);
        }
    }

    /**
     * @return the user agent of the maker's HTTP requests, in the platform's default (http.agent) format
     */
    public String getUserAgent() {
        // Built from Build fields with a fixed Dalvik version, for example release 13, model X1
        // and build ABC1 give "Dalvik/2.1.0 (Linux; U; Android 13; X1 Build/ABC1)".
        return "Dalvik/2.1.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL
                + " Build/" + Build.ID + ")";
    }
}
