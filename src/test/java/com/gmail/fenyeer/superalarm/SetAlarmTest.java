/*
 * Tests SetAlarm, the alarm editor, which each test opens with an alarm_id extra for a row made by
 * Alarms.addAlarm. Changes take effect through the menu: done saves the row and arms it, preview
 * arms it to ring at once, and delete removes it. The tests read the row back with
 * Alarms.getAlarm, which calls back into Saved. The ring row opens a list of sources and receives
 * the chosen sound as an activity result.
 */
package com.gmail.fenyeer.superalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;

import com.gmail.fenyeer.superalarm.db.Alarms;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SetAlarmTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/** What getAlarm reports: the type, snooze, days and ring of the alarm. */
	private static class Saved implements Alarms.AlarmSettings {
		/**
		 * The type starts at -1 and stays there if getAlarm reports nothing, which is how the
		 * delete test sees that the row is gone.
		 */
		int type = -1, loop, days;
		String alert;

		public void reportAlarm(int idx, boolean enabled, int hour, int minutes, Alarms.DaysOfWeek daysOfWeek,
				boolean vibrate, int loop, int alarmType, String message, String alert) {
			this.type = alarmType;
			this.loop = loop;
			// Days are kept in their coded int form, so Tuesday alone compares as 2.
			this.days = daysOfWeek.getCoded();
			this.alert = alert;
		}
	}

	private Saved saved(int id) {
		Saved saved = new Saved();
		Alarms.getAlarm(context.getContentResolver(), saved, id);
		return saved;
	}

	private SetAlarm open(int id) {
		return Robolectric.buildActivity(SetAlarm.class, new Intent(context, SetAlarm.class).putExtra("alarm_id", id))
				.setup().get();
	}

	@Test
	public void doneSavesTheEditedAlarmAndArmsIt() {
		int id = Alarms.addAlarm(context);
		SetAlarm activity = open(id);
		((ListPreference) activity.findPreference("type")).setValue("2");
		((ListPreference) activity.findPreference("loop")).setValue("5");
		MultiSelectListPreference days = (MultiSelectListPreference) activity.findPreference("days");
		// Setting values in code does not fire the change listener, so the listener is called
		// directly to update the summary. setValues then stores the set itself.
		activity.onPreferenceChange(days, Collections.singleton("Tuesday"));
		days.setValues(Collections.singleton("Tuesday"));
		assertEquals("Tue", days.getSummary().toString());
		shadowOf(activity).clickMenuItem(R.id.done);

		Saved saved = saved(id);
		assertEquals(2, saved.type);
		assertEquals(5, saved.loop);
		assertEquals(2, saved.days);
		// A new alarm is set for 8:00, so done must arm the next Tuesday at 8:00.
		assertEquals(Alarms.calculateAlarm(8, 0, new Alarms.DaysOfWeek(2)).getTimeInMillis(),
				AlarmsTest.armed(context).triggerAtTime);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void previewRingsTheAlarmAndDeleteRemovesIt() {
		int id = Alarms.addAlarm(context);
		SetAlarm activity = open(id);
		shadowOf(activity).clickMenuItem(R.id.preview_alarm);
		assertEquals(id, AlarmsTest.armedId(context));
		// Preview arms this alarm for about now, at most 2 seconds ahead, and leaves the editor
		// open.
		assertTrue(AlarmsTest.armed(context).triggerAtTime <= System.currentTimeMillis() + 2000);
		assertFalse(activity.isFinishing());

		shadowOf(activity).clickMenuItem(R.id.delete_alarm);
		// After delete, getAlarm finds no row, so type keeps its -1.
		assertEquals(-1, saved(id).type);
		assertTrue(activity.isFinishing());
	}

	/** Taps the ring preference, picks the given source from its list and returns what that started. */
	private static ShadowActivity.IntentForResult pickRingFrom(SetAlarm activity, int source) {
		// Row 5 is the ring preference; in its source list, 0 is the ringtone picker and 1 is a
		// content chooser.
		activity.getPreferenceScreen().onItemClick(null, null, 5, 0);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(choice).clickOnItem(source);
		// The pick is started for a result, which the test feeds back with receiveResult.
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	@Test
	public void pickedRingReachesTheAlarmAndACancelLeavesIt() {
		int id = Alarms.addAlarm(context);
		SetAlarm activity = open(id);
		ShadowActivity.IntentForResult picker = pickRingFrom(activity, 0);
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());

		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
		// A cancelled pick leaves the summary at "default".
		assertEquals("default", activity.findPreference("ring").getSummary());
		Uri ring = Uri.parse("content://media/internal/audio/media/7");
		// The ringtone picker returns its choice in the EXTRA_RINGTONE_PICKED_URI extra, which
		// done then writes to the alarm.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, ring));
		shadowOf(activity).clickMenuItem(R.id.done);
		assertEquals(ring.toString(), saved(id).alert);

		// A fresh editor for the same alarm shows that the second source also reaches the saved
		// row.
		activity = open(id);
		ShadowActivity.IntentForResult chooser = pickRingFrom(activity, 1);
		assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
		Uri song = Uri.parse("content://media/external/audio/media/3");
		// ACTION_GET_CONTENT returns the chosen song as the result's data, not as an extra.
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(song));
		shadowOf(activity).clickMenuItem(R.id.done);
		assertEquals(song.toString(), saved(id).alert);
	}
}
