/*
 * Tests the app's broadcast receivers by sending intents through the application context and
 * looking at what they start or post. send idles the main looper so the receiver runs, then
 * returns the next activity started, or null if none was. The alarm tests build their alarm rows
 * with AlarmsTest and read them back through Alarms and the lazy (snooze) content provider. The
 * boot and update test puts both broadcasts through the same path: add an alarm, add a snooze,
 * send the broadcast, check that the snooze is gone and the alarm is armed, then delete the alarm.
 */
package com.gmail.fenyeer.superalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.gmail.fenyeer.superalarm.db.AlarmBean;
import com.gmail.fenyeer.superalarm.db.Alarms;
import com.gmail.fenyeer.superalarm.utils.AppUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
	/**
	 * Shared by every test for sending broadcasts, querying the provider and reading started
	 * activities.
	 */
	private final Application context = RuntimeEnvironment.getApplication();

	private Intent send(Intent intent) {
		context.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(context).getNextStartedActivity();
	}

	/**
	 * The action string, plus the alarm_id and alarm_time extras, are what the alert receiver
	 * reads to find the alarm and judge whether it is stale.
	 */
	static Intent alarmAlert(int id, long time) {
		return new Intent("com.gmail.fenyeer.superalarm.action.ALARM_ALERT").putExtra("alarm_id", id)
				.putExtra("alarm_time", time);
	}

	@Test
	public void firedAlarmStartsTheScreenOfItsTypeUnlessStale() {
		// The 5 passed here is what comes back as the bean's loop below.
		int id = AlarmsTest.addAlarm(context, AlarmsTest.inMinutes(0), true, 0, 5, 2);
		// An alert stamped 31 minutes ago is treated as stale and starts no screen.
		assertNull(send(alarmAlert(id, System.currentTimeMillis() - 31 * 60 * 1000)));
		// An id with no alarm row behind it also starts nothing.
		assertNull(send(alarmAlert(-1, System.currentTimeMillis())));

		Intent started = send(alarmAlert(id, System.currentTimeMillis()));
		assertEquals(AlarmAlertMath.class.getName(), started.getComponent().getClassName());
		AlarmBean bean = (AlarmBean) started.getSerializableExtra("bean");
		assertEquals(id, bean.getAlarmId());
		assertEquals(5, bean.getLoop());
		// The bean carries the alarm's stored fields, including its message, to the alert screen.
		assertEquals("Wake up", bean.getMessage());
	}

	@Test
	public void statusBarBroadcastShowsAndClearsTheNotification() {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		send(new Intent(StatusBarReceiver.STATUS_BAR_ACTION).putExtra("enabled", true));
		Notification notification = shadowOf(manager).getNotification(R.drawable.list_icon);
		// FLAG_ONGOING_EVENT keeps the notification from being dismissed by the user while the
		// setting is on.
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(AlarmClock.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		// The same action with enabled set to false cancels the notification.
		send(new Intent(StatusBarReceiver.STATUS_BAR_ACTION).putExtra("enabled", false));
		assertEquals(0, shadowOf(manager).size());
	}

	@Test
	public void widgetClickOpensTheAlarmList() {
		assertEquals(AlarmClock.class.getName(),
				send(new Intent(WidgetReceiver.WIDGET_CLICK_ACTION)).getComponent().getClassName());
	}

	/**
	 * Counts the rows in the snooze table and closes the cursor so repeated calls do not leak it.
	 */
	private int snoozes() {
		Cursor lazy = context.getContentResolver().query(Alarms.LazyColumns.CONTENT_URI, null, null, null, null);
		int count = lazy.getCount();
		lazy.close();
		return count;
	}

	@Test
	public void bootAndUpdateClearSnoozesAndArmTheNextAlarm() {
		// Boot and package update must both clear snoozes and re-arm the alarms.
		Intent[] broadcasts = { new Intent(Intent.ACTION_BOOT_COMPLETED),
				new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + context.getPackageName())) };
		for (Intent broadcast : broadcasts) {
			// The alarm is 90 minutes away and the snooze only 1 minute away, so before the
			// broadcast the snooze is the next alert. The armed time after the broadcast then
			// shows whether the snooze was cleared.
			int id = AlarmsTest.addAlarm(context, AlarmsTest.inMinutes(90), true, 0, 5, 0);
			Alarms.setLazy(context.getContentResolver(), id, System.currentTimeMillis() + 60 * 1000);
			Alarms.setNextAlert(context);
			if (broadcast.getData() == null) {
				send(broadcast);
			} else {
				// Robolectric files manifest receivers under their actions alone and so would not
				// deliver the package uri: the update goes straight to the receiver.
				new UpdateReciver().onReceive(context,
						new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.other")));
				// An update for another package must leave the snooze row untouched.
				assertEquals(1, snoozes());
				new UpdateReciver().onReceive(context, broadcast);
			}
			assertEquals(0, snoozes());
			Calendar at = AlarmsTest.inMinutes(90);
			// The expected trigger is recomputed from the same hour and minute with no repeat
			// days. It matches only if the one-off alarm, not the snooze, is armed.
			assertEquals(Alarms.calculateAlarm(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE),
					new Alarms.DaysOfWeek(0)).getTimeInMillis(), AlarmsTest.armed(context).triggerAtTime);
			// Deleting the alarm lets the second pass start with a single alarm again.
			Alarms.deleteAlarm(context, id);
		}
	}

	@Test
	public void checkApplicationTellsWhetherAPackageIsInstalled() {
		assertTrue(AppUtil.checkApplication(context, context.getPackageName()));
		assertFalse(AppUtil.checkApplication(context, "com.example.absent"));
		// An empty package name counts as not installed.
		assertFalse(AppUtil.checkApplication(context, ""));
	}
}
