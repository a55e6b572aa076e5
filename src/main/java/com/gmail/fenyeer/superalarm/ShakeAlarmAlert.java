/*
 * Shows an alarm alert window above the lock screen that plays the ring and/or vibrates until the
 * accelerometer counts enough shakes, the snooze button is tapped, an optional auto-off timer
 * fires, or the activity is stopped. onCreate takes the wake lock, registers for phone-state
 * callbacks, disables the keyguard, prepares the player and timer, then startAlarm sounds the
 * alarm and builds the layout before the sensor listener is registered. Shakes close the alarm
 * through closeAlarm, while snooze paths go through lazyAlarm. Both stop the sound, release locks,
 * cancel the timer, clear islive and finish, and islive keeps later triggers from ending the alarm
 * twice.
 */
package com.gmail.fenyeer.superalarm;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gmail.fenyeer.superalarm.db.AlarmBean;
import com.gmail.fenyeer.superalarm.db.Alarms;
import com.gmail.fenyeer.superalarm.utils.PhoneStateUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Alarm alert that plays the alarm tone and vibrates until the device has been
 * shaken the configured number of times, or the alarm is snoozed.
 */
public class ShakeAlarmAlert extends Activity implements PhoneListener,
		SensorEventListener {

	public final static String PREFERENCES = "AlarmClock";
	/**
	 * Vibrator pattern of 500 ms off then 500 ms on; passing repeat index 0 loops it until
	 * cancel().
	 */
	private static final long[] sVibratePattern = new long[] { 500, 500 };

	private KeyguardManager.KeyguardLock mKeyguardLock;

	private AlarmBean alarmBean;
	private AudioManager audioManager;
	private Vibrator vibrator;
	private MediaPlayer mMediaPlayer;
	private KeyguardManager mKeyguardManager;

	private Timer alarmTimer = null;

	/**
	 * True from onCreate until closeAlarm or lazyAlarm runs; the timer, shake() and onStop check
	 * it so the alarm is ended only once.
	 */
	private boolean islive = false;

	/**
	 * Stream volume index applied to STREAM_ALARM; replaced in onCreate by the "volume"
	 * preference, which also defaults to 7.
	 */
	private int ALARM_VOLUME = 7;

	/**
	 * Player volume scalar used for both channels when a call is active.
	 */
	private static final float IN_CALL_VOLUME = 0.125f;
	/**
	 * Auto-off delay in milliseconds; when alarm_off_time is set it becomes minutes times 60000,
	 * so 5 gives 300000.
	 */
	private int alarmDur = 120000;

	private LayoutInflater mFactory;
	LinearLayout clockView;
	private View mClock = null;
	/**
	 * Starts at -1, outside the valid faces 0 to 5, so the first inflateClock always inflates a
	 * clock.
	 */
	private int mFace = -1;
    static final String PREF_CLOCK_FACE = "face";
    static final int[] CLOCKS = { R.layout.clock_1, R.layout.clock_2,  R.layout.clock_3,  R.layout.clock_4,  R.layout.clock_5, R.layout.clock_6}; 

	private SensorManager sensorMgr;
	private Sensor sensor;

	/**
	 * Shakes required to close the alarm, read from the "shake" preference in updateLayout.
	 */
	private int needShake=3;
	private int shakeCount = 0;
	private TextView countTextView;
	private String countFormatText;

	/**
	 * lastX/Y/Z hold the last sample that counted as a large movement, lineX/Y/Z accumulate
	 * movement toward one shake, and lastUpdate throttles sensor processing.
	 */
	float lastX;
	float lastY;
	float lastZ;
	float lineX;
	float lineY;
	float lineZ;
	long lastUpdate = System.currentTimeMillis();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The wake lock taken here is released in releaseLocks on both close and snooze.
		AlarmAlertWakeLock.acquire(this);
		PhoneStateUtil.setPhoneListener(this);
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// A system alert window can show over other apps, sized to its content with the background
		// dimmed.
		lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		lp.token = null;
		this.getWindow().setAttributes(lp);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		islive = true;
		alarmBean = (AlarmBean) getIntent().getSerializableExtra("bean");

		mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

		disableKeyguard();

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		mMediaPlayer = new MediaPlayer();

		// On a player error the player is released and the field nulled, so stopRing and
		// phoneStateChange skip it afterwards.
		mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				mp.reset();
				mp.release();
				mMediaPlayer = null;
				return true;
			}
		});

		ALARM_VOLUME = getSharedPreferences("volume", Context.MODE_PRIVATE).getInt("value", 7);
		// alarm_off_time is stored as a string of minutes; the default "0" leaves alarmTimer null
		// and no auto-off is scheduled.
		int alarmOffTime = Integer.parseInt(getSharedPreferences(
				"com.gmail.fenyeer.superalarm_preferences",
				Context.MODE_PRIVATE).getString("alarm_off_time", "0"));

		// Automatically snooze or dismiss the alarm after the configured number of minutes
		if (alarmOffTime > 0) {
			alarmTimer = new Timer();
			alarmDur = alarmOffTime * 60 * 1000;
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						public void run() {
							// Run on the UI thread, after any shake or snooze before it. The islive
							// check stops a timer firing after the alert was already closed or
							// snoozed; alarms with a snooze length snooze, others close.
							if (islive && alarmBean != null) {
								if (alarmBean.getLoop() > 0) {
									lazyAlarm();
								} else {
									closeAlarm();
								}
							}
						}
					});
				}
			};
			// One-shot task; its Timer thread only posts work to the UI thread.
			alarmTimer.schedule(timerTask, alarmDur);
		}

		startAlarm();
		// The listener is registered after startAlarm, so countTextView and countFormatText exist
		// before shake() can be called.
		if (sensorMgr == null) {
			sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
			sensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			sensorMgr.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}

	}

	public void startAlarm() {
		playRing();
		vibrator();
		updateLayout();
	}

	/**
	 * Counts one shake and closes the alarm once the count reaches the number read from the
	 * "shake" preference, unless it was already closed or snoozed.
	 */
	private void shake() {
		shakeCount++;
		// Format arguments are shakes so far and shakes left; with needShake 3 after one shake
		// they are 1 and 2.
		String countText = String.format(countFormatText, shakeCount, (needShake - shakeCount));
		countTextView.setText(countText);
		if (islive && shakeCount >= needShake) {
			closeAlarm();
		}
	}

	private void updateLayout() {
		setContentView(R.layout.alarm_alert_shake);
	    String needShakeStr=getSharedPreferences("com.gmail.fenyeer.superalarm_preferences",
				Context.MODE_PRIVATE).getString("shake", "3");
	// The preference is a string, so it is parsed here; the default is "3".
	needShake=Integer.parseInt(needShakeStr);
		
		countTextView = (TextView) findViewById(R.id.count);
		countFormatText = getText(R.string.shake_tip_count).toString();
		String countText = String.format(countFormatText, shakeCount, (needShake - shakeCount));
		countTextView.setText(countText);

        mFactory = LayoutInflater.from(this);
        clockView = (LinearLayout) findViewById(R.id.clockView);
        clockView.setVisibility(View.VISIBLE);
        inflateClock();

		Button mSnoozeButton = (Button) findViewById(R.id.snooze);
		// Snooze is offered only when the alarm has a snooze length; otherwise the button is
		// hidden and cannot be clicked.
		if(alarmBean!=null&&alarmBean.getLoop() > 0)
		{
			mSnoozeButton.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
						lazyAlarm();
				}
			});
		}else
		{
			mSnoozeButton.setClickable(false);
			mSnoozeButton.setVisibility(View.INVISIBLE);
		}
	}

	private void playRing() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// Any non-idle call state lowers playback to IN_CALL_VOLUME.
		if (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
			mMediaPlayer.setVolume(IN_CALL_VOLUME, IN_CALL_VOLUME);
		}

		// A ring value of "default" plays the bundled raw tone, and any other non-empty value is
		// parsed as a URI.
		if (alarmBean.getRing() != null && !alarmBean.getRing().equals("")) {
			AssetFileDescriptor afd;
			try {
				if (!alarmBean.getRing().equals("default"))
					mMediaPlayer.setDataSource(this, Uri.parse(alarmBean.getRing()));
				else {
					afd = getResources().openRawResourceFd(R.raw.alarm_ring);
					mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					afd.close();
				}
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
				// This changes the system alarm stream volume itself, not just this player.
				audioManager.setStreamVolume(AudioManager.STREAM_ALARM, ALARM_VOLUME, AudioManager.FLAG_PLAY_SOUND);

				mMediaPlayer.setLooping(true);
				mMediaPlayer.prepare();
				mMediaPlayer.start();
			} catch (Exception e) {
				e.printStackTrace();
				// Fall back to the built-in ring
				try {
					mMediaPlayer.reset();
					afd = getResources().openRawResourceFd(R.raw.alarm_ring);
					mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					afd.close();
					mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
					audioManager.setStreamVolume(AudioManager.STREAM_ALARM, ALARM_VOLUME, AudioManager.FLAG_PLAY_SOUND);

					mMediaPlayer.setLooping(true);
					mMediaPlayer.prepare();
					mMediaPlayer.start();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}

		} else if (!alarmBean.isVibrate()) {
			vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(sVibratePattern, 0);
		}
	}

	private void vibrator() {
		if (alarmBean.isVibrate()) {
			vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(sVibratePattern, 0);
		}
	}

	/**
	 * The player is nulled after release so later calls and phone-state changes do not touch a
	 * released player.
	 */
	private void stopRing() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

		if (vibrator != null) {
			vibrator.cancel();
		}

	}

	/**
	 * A one-time alarm with no repeat days is saved back disabled with all its other fields
	 * unchanged; pending snooze entries for this id are deleted when the alarm has a snooze
	 * length.
	 */
	private void closeAlarm() {
		Alarms.DaysOfWeek dayOfweek = alarmBean.getDaysOfWeek();
		boolean isRepeat = dayOfweek.isRepeatSet();
		if (!isRepeat) {
			Alarms.setAlarm(this, alarmBean.getAlarmId(), false, alarmBean.getHour(),
					alarmBean.getMinutes(), alarmBean.getDaysOfWeek(), alarmBean.isVibrate(), alarmBean.getLoop(),
					alarmBean.getAlarmType(), alarmBean.getMessage(), alarmBean.getRing());
		}

		if (alarmBean.getLoop() > 0) {
			Alarms.deleteLazyWithAlarmID(this, alarmBean.getAlarmId());
		}

		stopRing();
		releaseLocks();
		if (alarmTimer != null) {
			alarmTimer.cancel();
		}
		islive = false;
		finish();
	}

	 // Inflates view hierarchy
    protected void inflateClock() {
        // An out-of-range face preference falls back to 0; for example, 6 selects CLOCKS[0].
        int clockFace = getSharedPreferences(PREFERENCES, MODE_PRIVATE).getInt(
                ShakeAlarmAlert.PREF_CLOCK_FACE, 0);
        if (mFace != clockFace) {
            // Only inflate the view hierarchy if it's different
            if (clockFace < 0 || clockFace >= ShakeAlarmAlert.CLOCKS.length) {
                // The clock face value is out of bounds, default to first
                // clock
                clockFace = 0;
            }

            mFace = clockFace;

            if (clockView != null) {
                clockView.removeView(mClock);
            }
            mClock = mFactory.inflate(CLOCKS[mFace], null);
            clockView.addView(mClock, 0);
        }
    }
	/**
	 * Schedules the snooze at now plus loop minutes, so loop 10 gives now + 600000 ms; a
	 * non-positive loop would use one minute.
	 */
	private void lazyAlarm() {

		if (alarmBean.getLoop() > 0)
			Alarms.setLazy(getContentResolver(), alarmBean.getAlarmId(), System.currentTimeMillis()
					+ alarmBean.getLoop() * 60 * 1000);
		else
			Alarms.setLazy(getContentResolver(), alarmBean.getAlarmId(), System.currentTimeMillis() + 1 * 60 * 1000);

		stopRing();
		releaseLocks();
		if (alarmTimer != null) {
			alarmTimer.cancel();
		}
		islive = false;
		finish();
	}

	/**
	 * Don't allow the back key to dismiss the alarm alert.
	 * 
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press is consumed; repeated key events still reach the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * enableKeyguard and disableKeyguard share mKeyguardLock: disable creates a lock only if none
	 * is held, and enable re-enables it and clears the field so a repeat call does nothing.
	 */
	synchronized private void enableKeyguard() {
		if (mKeyguardLock != null) {
			mKeyguardLock.reenableKeyguard();
			mKeyguardLock = null;
		}
	}

	synchronized private void disableKeyguard() {
		if (mKeyguardLock == null) {
			mKeyguardLock = mKeyguardManager.newKeyguardLock("AlarmClock");
			mKeyguardLock.disableKeyguard();
		}
	}

	synchronized private void releaseLocks() {
		AlarmAlertWakeLock.release();
		PhoneStateUtil.release();
		enableKeyguard();
	}

	@Override
	protected void onDestroy() {
		// Reschedules the next alarm whenever the alert is destroyed, whether it was closed or
		// snoozed.
		Alarms.setNextAlert(this);
		if (sensorMgr != null) {
			sensorMgr.unregisterListener(this);
		}
		super.onDestroy();
	}

	/**
	 * A ringing call pauses playback and returning to idle resumes it; the off-hook state changes
	 * nothing.
	 */
	public void phoneStateChange(int state) {
		if (state == TelephonyManager.CALL_STATE_RINGING) {
			if (mMediaPlayer != null && mMediaPlayer.isPlaying())
				mMediaPlayer.pause();
		} else if (state == TelephonyManager.CALL_STATE_IDLE) {
			// Only a player that was given a ring can start again.
			if (mMediaPlayer != null && alarmBean.getRing() != null && !alarmBean.getRing().equals(""))
				mMediaPlayer.start();
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Samples within 100 ms of the last processed one are dropped. Differences above 5 on any
	 * axis, measured against the last large-movement sample, are added to the running sums, and a
	 * shake is counted when any sum passes 50. For example, swings of 12 on x need five processed
	 * samples (60), about half a second.
	 */
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		long currentTime = System.currentTimeMillis();
		long timeInterval = (currentTime - lastUpdate);
		if (timeInterval < 100) {
			return;
		}

		// The timestamp advances even for small movements, so throttling applies to every
		// processed sample.
		lastUpdate = currentTime;
		float modX = Math.abs((lastX - x));
		float modY = Math.abs((lastY - y));
		float modZ = Math.abs((lastZ - z));
		// Accumulate large movements until they add up to one shake
		if (modX > 5 || modY > 5 || modZ > 5) {
			lineX += modX;
			lineY += modY;
			lineZ += modZ;
			if (lineX > 50 || lineY > 50 || lineZ > 50) {
				shake();
				lineX = 0;
				lineY = 0;
				lineZ = 0;
			}
			lastX = x;
			lastY = y;
			lastZ = z;
		}
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
	    // Leaving the alert while the alarm is still live snoozes it
	    if (islive) {
	        lazyAlarm();
	    }
	    super.onStop();
	}
}
