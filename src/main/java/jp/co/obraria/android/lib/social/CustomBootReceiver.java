/*
 * Scheduled AlarmManager alarms do not survive a reboot, so on BOOT_COMPLETED this passes the
 * context and null to LocalNotification.registerLoaclNotification to register them again; any
 * other action is ignored.
 */
package jp.co.obraria.android.lib.social;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.obraria.android.lib.cylibrary.log.DLog;

public class CustomBootReceiver extends BroadcastReceiver {
    static final String TAG = "CustomBootReceiver";

    @Override
	public void onReceive(Context context, Intent intent) {
    	DLog.d(Consts.TAG, "CustomBootReceiver#onReceive() context = " + context + " intent = " + intent);
        String action = intent.getAction();
        if( Intent.ACTION_BOOT_COMPLETED.equals(action) ){
        	LocalNotification.registerLoaclNotification(context, null);
        }
    }
}
