/*
 * Opens the AlarmClock activity when a broadcast with WIDGET_CLICK_ACTION arrives and ignores all
 * other actions.
 */
package com.gmail.fenyeer.superalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WidgetReceiver extends BroadcastReceiver {
	public static final String WIDGET_CLICK_ACTION = "com.gmail.fenyeer.superalarm.action.WIDGET_CLICK";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(WIDGET_CLICK_ACTION)) {
			Intent intentTo = new Intent(context, AlarmClock.class);
			// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver's non-activity
			// context.
			intentTo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intentTo);
		}
	}

}
