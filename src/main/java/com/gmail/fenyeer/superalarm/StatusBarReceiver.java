/*
 * Shows or removes an ongoing status bar notification according to the boolean "enabled" extra,
 * where a missing extra counts as false and removes it. Tapping the notification opens AlarmClock.
 */
package com.gmail.fenyeer.superalarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StatusBarReceiver extends BroadcastReceiver {
	public static final String STATUS_BAR_ACTION = "com.gmail.fenyeer.superalarm.action.STATUS_BAR";

	private NotificationManager mNotificationManager;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The manager is looked up on each broadcast before either helper uses it.
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		boolean enable = intent.getBooleanExtra("enabled", false);
		if (enable) {
			showNotification(context);
		} else {
			clearNotification(context);
		}
	}

	private void showNotification(Context context) {
		Intent notifyIntent = new Intent(context, AlarmClock.class);
		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 0, so the tap
		// target is always fresh.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notifyIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		// An ongoing notification cannot be swiped away by the user; only clearNotification
		// removes it.
		Notification notification = new Notification.Builder(context)
				.setOngoing(true)
				.setSmallIcon(R.drawable.list_icon)
				.setTicker(context.getText(R.string.open_alarm))
				.setContentTitle(context.getText(R.string.app_name)).setContentText(context.getText(R.string.open_alarm))
				.setContentIntent(contentIntent).build();
		// The drawable id is used as the notification id, so cancel() must use the same value.
		mNotificationManager.notify(R.drawable.list_icon, notification);
	}

	private void clearNotification(Context context) {
		mNotificationManager.cancel(R.drawable.list_icon);
	}

}
