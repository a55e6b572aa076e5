/*
 * Receives an alarm broadcast, ignores it if it has no alarm id or is more than 30 minutes past
 * its alarm time, and otherwise asks Alarms to look the alarm up, passing itself as the callback.
 * reportAlarm builds an AlarmBean from the reported fields and starts the alert activity chosen by
 * alarmType. The context field is set in onReceive and read by every start method, so reportAlarm
 * relies on onReceive having run first.
 */
package com.gmail.fenyeer.superalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.gmail.fenyeer.superalarm.db.AlarmBean;
import com.gmail.fenyeer.superalarm.db.Alarms;

import java.util.Random;

/**
 * Receives alarm broadcasts and starts the alert activity matching the
 * alarm's type.
 */
public class AlarmReceiver extends BroadcastReceiver implements Alarms.AlarmSettings {

	/**
	 * Window, in seconds after the alarm time, in which to consider a
	 * broadcast valid.
	 */
	private static final int STALE_WINDOW = (30 * 60);
	// Work object
	private Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;

		// Get current time
		long now = System.currentTimeMillis();
		// Grab the alarmId and alarmTime from the intent
		int id = intent.getIntExtra("alarm_id", -1);
		// A missing alarm_time defaults to 0, so such a broadcast is always stale. Example: an
		// alarm due at 7:00 received at 7:31 exceeds time + 1800000 ms and is only logged.
		long time = intent.getLongExtra("alarm_time", 0);
		// If the alarm is stale, ignore it
		if (now > time + (STALE_WINDOW * 1000) || id < 0) {
			Log.i(AlarmReceiver.class.toString(), "Alarm's time failed");
		} else {
			// The lookup hands the stored fields back through reportAlarm.
			Alarms.getAlarm(context.getContentResolver(), this, id);
		}

	}

	@Override
	public void reportAlarm(int idx, boolean enabled, int hour, int minutes, Alarms.DaysOfWeek daysOfWeek,
			boolean vibrate, int loop, int alarmType, String message, String alert) {
		AlarmBean alarmBean = new AlarmBean(idx, enabled, hour, minutes, daysOfWeek, vibrate, loop, alarmType, message,
				alert);
		// Types 0 to 5 map to normal, random, math, cartoon, shake and maze; any other value falls
		// back to the normal alert.
		switch (alarmType) {
		case 0:
			startNormalAlarm(alarmBean);
			break;
		case 1:
			startRandomAlarm(alarmBean);
			break;
		case 2:
			startMathAlarm(alarmBean);
			break;
		case 3:
			startCartoonAlarm(alarmBean);
			break;
		case 4:
			startShakeAlarm(alarmBean);
			break;
		case 5:
			startMazeAlarm(alarmBean);
			break;
		default:
			startNormalAlarm(alarmBean);
			break;
		}
	}

	private void startNormalAlarm(AlarmBean alarmBean) {
		Intent i = new Intent(context, AlarmAlert.class);

		// NEW_TASK is needed because a receiver's Context is not an Activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("bean", alarmBean);
		context.startActivity(i);
	}

	private void startRandomAlarm(AlarmBean alarmBean) {
		Random mRandom = new Random();
		// nextInt(4) yields 0..3, so the draw covers only the normal, math, cartoon and shake
		// alerts.
		int alarmType = mRandom.nextInt(4);
		Log.i("startRandomAlarm", String.valueOf(alarmType));
		switch (alarmType) {
		case 0:
			startNormalAlarm(alarmBean);
			break;
		case 1:
			startMathAlarm(alarmBean);
			break;
		case 2:
			startCartoonAlarm(alarmBean);
			break;
		case 3:
			startShakeAlarm(alarmBean);
			break;
		default:
			break;
		}
	}

	private void startMathAlarm(AlarmBean alarmBean) {
		Intent i = new Intent(context, AlarmAlertMath.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("bean", alarmBean);
		context.startActivity(i);
	}

	private void startCartoonAlarm(AlarmBean alarmBean) {
		Intent i = new Intent(context, AlarmAlertCartoon.class);

		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("bean", alarmBean);
		context.startActivity(i);
	}

	private void startShakeAlarm(AlarmBean alarmBean) {
		Intent i = new Intent(context, ShakeAlarmAlert.class);

		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("bean", alarmBean);
		context.startActivity(i);

	}

	private void startMazeAlarm(AlarmBean alarmBean) {
		Intent i = new Intent(context, MazeAlarmAlert.class);

		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("bean", alarmBean);
		context.startActivity(i);
	}
}
