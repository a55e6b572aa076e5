package com.gmail.fenyeer.superalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.gmail.fenyeer.superalarm.db.Alarms;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	static int addAlarm(Context context, Calendar at, boolean enabled, int days, int loop, int type) {
		return addAlarm(context, at, enabled, days, loop, type, "default");
	}

	static int addAlarm(Context context, Calendar at, boolean enabled, int days, int loop, int type, String ring) {
		int id = Alarms.addAlarm(context);
		Alarms.setAlarm(context, id, enabled, at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE),
				new Alarms.DaysOfWeek(days), false, loop, type, "Wake up", ring);
		return id;
	}

	static Calendar inMinutes(int minutes) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, minutes);
		return c;
	}

	static ShadowAlarmManager.ScheduledAlarm armed(Context context) {
		return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
	}

	static int armedId(Context context) {
		return shadowOf(armed(context).operation).getSavedIntent().getIntExtra("alarm_id", -1);
	}

	@Test
	public void setNextAlertArmsTheEarliestEnabledAlarmOrSnooze() {
		addAlarm(context, inMinutes(-30), false, 0, 0, 0);
		int later = addAlarm(context, inMinutes(120), true, 0, 0, 0);
		int sooner = addAlarm(context, inMinutes(60), true, 0, 0, 0);
		Alarms.setNextAlert(context);
		assertEquals(sooner, armedId(context));
		assertEquals(Alarms.calculateAlarm(inMinutes(60).get(Calendar.HOUR_OF_DAY),
				inMinutes(60).get(Calendar.MINUTE), new Alarms.DaysOfWeek(0)).getTimeInMillis(),
				armed(context).triggerAtTime);

		long snooze = System.currentTimeMillis() + 5 * 60 * 1000;
		Alarms.setLazy(context.getContentResolver(), later, snooze);
		Alarms.setLazy(context.getContentResolver(), sooner, System.currentTimeMillis() - 60 * 1000);
		Alarms.setNextAlert(context);
		assertEquals(later, armedId(context));
		assertEquals(snooze, armed(context).triggerAtTime);

		Alarms.deleteLazyWithAlarmID(context, later);
		Alarms.deleteAlarm(context, sooner);
		assertEquals(later, armedId(context));
		Alarms.deleteAlarm(context, later);
		assertNull(armed(context));
	}

	@Test
	public void calculateAlarmFindsTheNextTimeOnARepeatDay() {
		Calendar now = Calendar.getInstance();
		int hour = now.get(Calendar.HOUR_OF_DAY);
		int minutes = now.get(Calendar.MINUTE);
		int today = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7;

		Calendar passed = Alarms.calculateAlarm(hour, minutes, new Alarms.DaysOfWeek(0));
		assertEquals(1, daysFrom(now, passed));
		assertEquals(hour, passed.get(Calendar.HOUR_OF_DAY));
		assertEquals(minutes, passed.get(Calendar.MINUTE));
		Calendar ahead = inMinutes(90);
		assertEquals(daysFrom(now, ahead), daysFrom(now, Alarms.calculateAlarm(ahead.get(Calendar.HOUR_OF_DAY),
				ahead.get(Calendar.MINUTE), new Alarms.DaysOfWeek(0))));

		assertEquals(7, daysFrom(now, Alarms.calculateAlarm(hour, minutes, new Alarms.DaysOfWeek(1 << today))));
		assertEquals(3, daysFrom(now, Alarms.calculateAlarm(hour, minutes,
				new Alarms.DaysOfWeek((1 << ((today + 3) % 7)) | (1 << ((today + 5) % 7))))));
	}

	private static int daysFrom(Calendar from, Calendar to) {
		Calendar day = (Calendar) from.clone();
		int days = 0;
		while (day.get(Calendar.DAY_OF_YEAR) != to.get(Calendar.DAY_OF_YEAR)) {
			day.add(Calendar.DAY_OF_YEAR, 1);
			days++;
		}
		return days;
	}
}
