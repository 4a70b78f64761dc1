package com.weltenia.schedulednotification;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened by a tap on a scheduled notification: starts the app (its launch intent, with the
 * notification's text as EXTRA_ALARM_DESC) and finishes.
 */
public class WelteniaNotificationIntermediateActivity extends Activity {

    public static final String EXTRA_ALARM_DESC = "alarm_desc";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            launch.putExtra(EXTRA_ALARM_DESC, getIntent().getStringExtra(EXTRA_ALARM_DESC));
            startActivity(launch);
        }
        finish();
    }
}
