/*
 * Posts the notification for a broadcast carrying LocalNotification.KEY_ACTION, with the app name
 * as title and the KEY_PUSH_MESSAGE extra as text. The KEY_REQUEST_CODE extra is both the tap
 * PendingIntent's request code and the notification id, so a repeat code replaces the shown
 * notification. After posting, the code is added to the notified list that LocalNotification loads
 * and saves. Subclasses can change the icons and color through the protected getters.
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

import java.util.List;

import jp.co.obraria.android.lib.cylibrary.log.DLog;

public class CustomAlarmReceiver extends BroadcastReceiver {
	static final String TAG = "CustomAlarmReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		DLog.d(Consts.TAG, "CustomAlarmReceiver#onReceive() context = " + context + " intent = " + intent);
		String action = intent.getAction();
		if (action.equals(LocalNotification.KEY_ACTION)) {

			NotificationCompat.Builder builder = null;

			// Before Android O there are no channels, so no channel id is passed.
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
			builder.setContentText(intent.getStringExtra(LocalNotification.KEY_PUSH_MESSAGE));
			// Defaults to 0 when the extra is missing.
			int requestCode = intent.getIntExtra(LocalNotification.KEY_REQUEST_CODE, 0);

			Intent intent1 = new Intent(context, SplashActivity.class);
			intent1.putExtra(Consts.GA_NOTIFICATION_ACTION_TAP, true);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent1 ,PendingIntent.FLAG_IMMUTABLE);
			builder.setContentIntent(pendingIntent);

			builder.setAutoCancel(true);

			builder.setGroupSummary(false);

			//画面表示
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.notify(requestCode, builder.build());

			// Read, append, save: the code just shown is added to the list and the whole list is
			// written back through LocalNotification.
			List<Integer> list = LocalNotification.getNotifiedRequestCodeList(context);
			list.add(requestCode);
			LocalNotification.saveNotifiedRequestCodeList(context, list);
		}
	}

	protected int getSmallIcon() {
		return R.drawable.ic_push;
	}

	protected int getLargeIcon() {
		return R.drawable.ic_launcher;
	}

	protected int getIconBgColor() {
		return Color.argb(0, 0, 0, 255);
	}
}
