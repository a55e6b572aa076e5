package com.gmail.fenyeer.superalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.gmail.fenyeer.superalarm.db.Alarms;
import com.gmail.fenyeer.superalarm.views.CartoonView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class AlertTest {
	private final Application context = RuntimeEnvironment.getApplication();
	private int id;
	private ActivityController<? extends Activity> controller;
	private String tone = "default";

	/** The alert screens by alarm type; type 1 picks one of them at random. */
	private static final Class<?>[] SCREENS = { AlarmAlert.class, null, AlarmAlertMath.class,
			AlarmAlertCartoon.class, ShakeAlarmAlert.class, MazeAlarmAlert.class };
	private static final int[] SCREEN_TYPES = { 0, 2, 3, 4, 5 };

	@Before
	public void setUp() {
		// Such a target refuses preference files that other apps may read.
		context.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo();
			}
		});
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				// A call that the player's state does not allow fails the test.
				shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
			}
		});
	}

	/** Adds a one-shot alarm that last rang a moment ago, fires it and opens the screen it starts. */
	private <T extends Activity> T ring(Class<T> screen, int type, int loop) {
		id = AlarmsTest.addAlarm(context, AlarmsTest.inMinutes(0), true, 0, loop, type, tone);
		context.sendBroadcast(ReceiversTest.alarmAlert(id, System.currentTimeMillis()));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(context).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		controller = Robolectric.buildActivity(screen, started).setup();
		return screen.cast(controller.get());
	}

	private static void setting(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(key, value).commit();
	}

	private static ShadowMediaPlayer.State ringState(Activity alert) {
		MediaPlayer player = ReflectionHelpers.getField(alert, "mMediaPlayer");
		return shadowOf(player).getState();
	}

	/** Checks that the screen has ended and the alarm was saved off, as a dismissed one-shot alarm. */
	private void assertDismissed(Activity alert) {
		assertTrue(alert.isFinishing());
		assertEquals(0, Alarms.calculatorActivateAlarm(context));
		controller.destroy();
		assertNull(AlarmsTest.armed(context));
	}

	private int snoozes() {
		Cursor cursor = context.getContentResolver().query(Alarms.LazyColumns.CONTENT_URI,
				new String[] { Alarms.LazyColumns.ALARM_ID }, null, null, null);
		int count = 0;
		while (cursor.moveToNext()) {
			assertEquals(id, cursor.getInt(0));
			count++;
		}
		cursor.close();
		return count;
	}

	@Test
	public void normalAlertShowsTheLabelAndDismisses() {
		setting("nickname", "Tom");
		AlarmAlert alert = ring(AlarmAlert.class, 0, 0);
		assertEquals("Tom,Wake up", ((TextView) alert.findViewById(R.id.info)).getText().toString());
		assertEquals(ShadowMediaPlayer.State.STARTED, ringState(alert));
		assertEquals(View.INVISIBLE, alert.findViewById(R.id.snooze).getVisibility());
		assertTrue(alert.onKeyDown(android.view.KeyEvent.KEYCODE_BACK,
				new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK)));
		alert.findViewById(R.id.dismiss).performClick();
		assertDismissed(alert);
	}

	@Test
	public void snoozeStoresAndArmsASnoozeThatRingsTheAlarmAgain() {
		AlarmAlert alert = ring(AlarmAlert.class, 0, 5);
		long before = System.currentTimeMillis();
		alert.findViewById(R.id.snooze).performClick();
		assertTrue(alert.isFinishing());
		assertEquals(1, snoozes());
		controller.destroy();
		assertEquals(id, AlarmsTest.armedId(context));
		long at = AlarmsTest.armed(context).triggerAtTime;
		assertTrue(at >= before + 5 * 60 * 1000 && at <= System.currentTimeMillis() + 5 * 60 * 1000);

		context.sendBroadcast(shadowOf(AlarmsTest.armed(context).operation).getSavedIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AlarmAlert.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void playbackErrorReleasesThePlayer() {
		for (int type : SCREEN_TYPES) {
			Activity alert = ring(SCREENS[type].asSubclass(Activity.class), type, 0);
			MediaPlayer player = ReflectionHelpers.getField(alert, "mMediaPlayer");
			shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			assertNull(ReflectionHelpers.getField(alert, "mMediaPlayer"));
		}
	}

	@Test
	public void autoOffSnoozesWithALoopAndDismissesWithout() throws Exception {
		setting("alarm_off_time", "1");
		runAutoOff(ring(AlarmAlert.class, 0, 5));
		assertEquals(1, snoozes());
		Alarms.deleteAlarm(context, id);
		AlarmAlert alert = ring(AlarmAlert.class, 0, 0);
		runAutoOff(alert);
		assertEquals(0, snoozes());
		assertDismissed(alert);
	}

	/** Runs the auto-off task that the screen scheduled for alarm_off_time minutes from now. */
	private static void runAutoOff(Activity alert) throws Exception {
		for (int i = 1;; i++) {
			Class<?> inner = Class.forName(alert.getClass().getName() + "$" + i);
			if (TimerTask.class.isAssignableFrom(inner)) {
				Constructor<?> constructor = inner.getDeclaredConstructors()[0];
				constructor.setAccessible(true);
				((TimerTask) constructor.newInstance(alert)).run();
				return;
			}
		}
	}

	private static void press(Activity alert, int... keys) {
		for (int key : keys) {
			alert.findViewById(key).performClick();
		}
	}

	private static final int[] DIGITS = { R.id.no0, R.id.no1, R.id.no2, R.id.no3, R.id.no4, R.id.no5, R.id.no6,
			R.id.no7, R.id.no8, R.id.no9 };

	@Test
	public void mathAlertDismissesOnlyOnTheRightSum() {
		AlarmAlertMath alert = ring(AlarmAlertMath.class, 2, 0);
		TextView question = (TextView) alert.findViewById(R.id.question_text);
		String[] sum = question.getText().toString().split(" ");
		int answer = Integer.parseInt(sum[0]) + Integer.parseInt(sum[2]);

		press(alert, R.id.dismiss);
		assertEquals(alert.getText(R.string.math_toast), ShadowToast.getTextOfLatestToast());
		press(alert, R.id.no1, R.id.no2, R.id.no3, R.id.no4);
		assertTrue(question.getText().toString().endsWith("= 123"));
		press(alert, R.id.dismiss);
		assertFalse(alert.isFinishing());
		assertEquals(ShadowMediaPlayer.State.STARTED, ringState(alert));

		press(alert, R.id.back, R.id.back, R.id.back, DIGITS[answer / 10], DIGITS[answer % 10]);
		press(alert, R.id.dismiss);
		assertDismissed(alert);
	}

	@Test
	public void cartoonTouchesOpenTheirDialogsAndSnooze() {
		AlarmAlertCartoon alert = ring(AlarmAlertCartoon.class, 3, 5);
		CartoonView cartoon = (CartoonView) alert.findViewById(R.id.cartoon);
		int x = ReflectionHelpers.getField(cartoon, "startX");
		int y = ReflectionHelpers.getField(cartoon, "startY");
		int size = ReflectionHelpers.<android.graphics.Bitmap>getField(cartoon, "cartoon").getWidth();

		cartoon.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x > size ? 1 : x + size + 1,
				y > size ? 1 : y + size + 1, 0));
		AlertDialog missed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(alert.getText(R.string.alarm_msg_anmi_nocheck_lazy), shadowOf(missed).getMessage());
		missed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(missed.isShowing());

		cartoon.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x + size / 2, y + size / 2, 0));
		AlertDialog caught = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(alert.getText(R.string.alarm_msg_anmi_check_lazy), shadowOf(caught).getMessage());
		caught.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(alert.isFinishing());
		assertEquals(1, snoozes());
	}

	private void shakeToDismiss(Class<? extends Activity> screen, int type) throws Exception {
		setting("shake", "2");
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		Activity alert = ring(screen, type, 0);
		TextView count = (TextView) alert.findViewById(R.id.count);
		assertEquals(alert.getString(R.string.shake_tip_count, 0, 2), count.getText().toString());
		for (int i = 1; i <= 4; i++) {
			Thread.sleep(110);
			shadowOf(sensors).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder(accelerometer, new float[] { i % 2 == 1 ? 30 : 0, 0, 0 }).build());
			if (i == 2) {
				assertEquals(alert.getString(R.string.shake_tip_count, 1, 1), count.getText().toString());
			}
		}
		assertDismissed(alert);
	}

	@Test
	public void shakeAlertCountsShakesAndDismisses() throws Exception {
		shakeToDismiss(ShakeAlarmAlert.class, 4);
	}

	@Test
	public void mazeAlertCountsShakesAndDismisses() throws Exception {
		shakeToDismiss(MazeAlarmAlert.class, 5);
	}

	private void callState(int state) {
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setCallState(state);
		context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void incomingCallPausesTheRingAndIdleResumesIt() {
		AlarmAlert alert = ring(AlarmAlert.class, 0, 0);
		callState(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(ShadowMediaPlayer.State.PAUSED, ringState(alert));
		callState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(ShadowMediaPlayer.State.STARTED, ringState(alert));

		// An alarm without a ring has nothing to resume.
		tone = "";
		for (int type : SCREEN_TYPES) {
			Activity silent = ring(SCREENS[type].asSubclass(Activity.class), type, 0);
			callState(TelephonyManager.CALL_STATE_RINGING);
			callState(TelephonyManager.CALL_STATE_IDLE);
			assertEquals(ShadowMediaPlayer.State.IDLE, ringState(silent));
		}
	}
}
