/*
 * Posts the notification for an alarm scheduled by AddedLocalNotification; only the action that
 * registAlarm sets is handled. The title is the app name and the text is the PushMessage extra.
 * The RequestCode extra, which holds the pushType, is both the request code of the tap
 * PendingIntent and the notification id. A tap opens SplashActivity with a tap flag, and
 * subclasses can change the icons and color through the protected getters.
 */
package jp.co.obraria.android.lib.social;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class AddedLocalNotificationAlarmReceiver extends BroadcastReceiver {
    static final String TAG = "AddedLocalNotificationAlarmReceiver";

    @Override
	public void onReceive(Context context, Intent intent) {
    	CrashlyticsDLog.d(Consts.TAG, "AddedLocalNotificationAlarmReceiver#onReceive() context =" + context + "intent =" +intent);
        String action = intent.getAction();
        if (action.equals(AddedLocalNotification.INTENT_KEY_ACTION)) {
        	
        	NotificationCompat.Builder builder = null;
        	
        	// Before Android O there are no notification channels, so the builder is made without
        	// a channel id.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        		builder = new NotificationCompat.Builder(context, LocalNotification.getLocalNotificationChannelId());
        	} else {
        		builder = new NotificationCompat.Builder(context);
        	}
            builder.setWhen(System.currentTimeMillis());
            builder.setSmallIcon(getSmallIcon());
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),getLargeIcon()));
            builder.setColor(getIconBgColor());
            builder.setContentTitle(context.getResources().getString(R.string.app_name));
            builder.setContentText(intent.getStringExtra(AddedLocalNotification.INTENT_KEY_PUSH_MESSAGE));
            // Defaults to 0 when missing; a new notification with the same pushType replaces one
            // still on screen.
            int requestCode = intent.getIntExtra(AddedLocalNotification.INTENT_KEY_REQUEST_CODE, 0);

            Intent intent1 = new Intent(context, SplashActivity.class);
            intent1.putExtra(Consts.GA_NOTIFICATION_ACTION_TAP, true);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent1 ,PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);

            builder.setAutoCancel(true);

            builder.setGroupSummary(false);
            
            //画面表示
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(requestCode, builder.build());
        }
    }
    
    protected int getSmallIcon() {
    	return R.drawable.ic_push;
    }
    
    protected int getLargeIcon() {
    	return R.drawable.ic_launcher;
    }
    
    protected int getIconBgColor() {
    	// Alpha 0 with blue 255, that is a fully transparent blue.
    	return Color.argb(0, 0, 0, 255);
    }	
}
