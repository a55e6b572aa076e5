package com.gmail.fenyeer.superalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.gmail.fenyeer.superalarm.db.Alarms;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AlarmClockTest {

	@Test
	public void addsListsAndSwitchesOffAnAlarm() {
		ActivityController<AlarmClock> controller = Robolectric.buildActivity(AlarmClock.class).setup();
		AlarmClock activity = controller.get();

		shadowOf(activity).clickMenuItem(R.id.add_alarm);
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(SetAlarm.class.getName(), edit.getComponent().getClassName());
		int id = edit.getIntExtra("alarm_id", -1);
		controller.pause().resume();

		ListView list = (ListView) activity.findViewById(R.id.alarms_list);
		shadowOf(list).populateItems();
		View row = list.getChildAt(0);
		assertEquals("08:00", ((TextView) row.findViewById(R.id.timeDisplay)).getText().toString());
		assertEquals("Never", ((TextView) row.findViewById(R.id.daysOfWeek)).getText().toString());
		CheckBox alarmButton = (CheckBox) row.findViewById(R.id.alarmButton);
		assertTrue(alarmButton.isChecked());
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		assertEquals(id, shadowOf(shadowOf(alarmManager).peekNextScheduledAlarm().operation).getSavedIntent()
				.getIntExtra("alarm_id", -1));

		alarmButton.performClick();
		assertEquals(0, Alarms.calculatorActivateAlarm(activity));
		assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());

		shadowOf(list).performItemClick(0);
		assertEquals(id, shadowOf(activity).getNextStartedActivity().getIntExtra("alarm_id", -1));
		shadowOf(activity).clickMenuItem(R.id.setting);
		assertEquals(ConfigActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
