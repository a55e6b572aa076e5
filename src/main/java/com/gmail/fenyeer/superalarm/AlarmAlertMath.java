/*
 * Shows a ringing alarm screen that stays up until the user types the correct sum of two random
 * numbers, or snoozes. onCreate reads the AlarmBean extra, holds the wake lock, disables the
 * keyguard and prepares the MediaPlayer and an optional auto-off Timer. It then calls startAlarm,
 * which plays the ring, vibrates and builds the keypad. Digit keys fill the shared answer buffer,
 * and the dismiss key compares it with num1 + num2. closeAlarm and lazyAlarm are the two exits:
 * each stops sound, releases locks, cancels the timer, clears islive and finishes, and islive
 * keeps the timer task and onStop from running an exit a second time.
 */
package com.gmail.fenyeer.superalarm;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gmail.fenyeer.superalarm.db.AlarmBean;
import com.gmail.fenyeer.superalarm.db.Alarms;
import com.gmail.fenyeer.superalarm.utils.PhoneStateUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class AlarmAlertMath extends Activity implements PhoneListener {

	private MediaPlayer mMediaPlayer;
	private Timer alarmTimer;
	private AlarmBean alarmBean;

	private Vibrator vibrator;
	/**
	 * Both player channels are set to this factor in playRing when the call state is not idle, so
	 * the ring plays at one eighth of full player volume during a call.
	 */
	private static final float IN_CALL_VOLUME = 0.125f;
	/**
	 * With repeat index 0 the pattern waits 500 ms, vibrates 500 ms and loops until stopRing
	 * cancels it.
	 */
	private static final long[] sVibratePattern = new long[] { 500, 500 };
	private KeyguardManager.KeyguardLock mKeyguardLock;
	// 闹铃音量，从 SharedPreferences 读取
	private int ALARM_VOLUME = 7;
	// 设置的已经闹铃的时间 2分钟
	private int alarmDur = 2 * 60 * 1000;
	private AudioManager audioManager;
	// 标记程序是否正在运行
	private boolean islive = false;
	// 定义广告条容器
	private LinearLayout adLayout;
	//是否取消广告  
	boolean hideAd = false;

	private KeyguardManager mKeyguardManager;

	// 问题文字
	private TextView questionText;
	private String questionStr;

	/**
	 * Digits typed so far. btnListener allows at most three digits and never a leading zero, so
	 * the buffer is empty or holds 1 to 999, and parseInt in the dismiss handler cannot overflow.
	 */
	private StringBuffer answer = new StringBuffer();
	private Random random = new Random();
	/**
	 * Each operand comes from nextInt(40) + 10, so it lies in 10..49 and the sum in 20..98.
	 */
	private int num1;
	private int num2;

	// 按钮控制
	private Button no1Btn;
	private Button no2Btn;
	private Button no3Btn;
	private Button no4Btn;
	private Button no5Btn;
	private Button no6Btn;
	private Button no7Btn;
	private Button no8Btn;
	private Button no9Btn;
	private Button no0Btn;
	private Button backBtn;
	private Button snoozeBtn;
	private Button dismissBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Acquired before anything else; releaseLocks gives it back on either exit path.
		AlarmAlertWakeLock.acquire(this);
		// Registers this activity for phoneStateChange callbacks; releaseLocks calls
		// PhoneStateUtil.release to undo it.
		PhoneStateUtil.setPhoneListener(this);

		islive = true;

		// playRing and the exit paths read fields of this bean, so the starting intent must carry
		// it under "bean".
		alarmBean = (AlarmBean) getIntent().getSerializableExtra("bean");
		mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		disableKeyguard();
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mMediaPlayer = new MediaPlayer();
		// The listener releases the player on error and nulls the field, so the null checks in
		// stopRing and phoneStateChange then skip it.
		mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				mp.reset();
				mp.release();
				mMediaPlayer = null;
				return true;
			}
		});
		// 通过sharepreference读取闹铃声音大小
		SharedPreferences prefs = getSharedPreferences("volume", MODE_PRIVATE);
		// Stream volume index for STREAM_ALARM, default 7, applied in playRing before playback.
		ALARM_VOLUME = prefs.getInt("value", 7);
		SharedPreferences settings = getSharedPreferences("com.gmail.fenyeer.superalarm_preferences",
				Activity.MODE_PRIVATE);
		
		// 自动关闭闹铃的时间，单位分钟
		int alarmOffTime = Integer.parseInt(settings.getString("alarm_off_time", "0"));
		if (alarmOffTime > 0) {
			alarmTimer = new Timer();
			alarmDur = alarmOffTime * 60 * 1000;
			// The task fires once, on the Timer's own thread, after alarmDur ms.
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						public void run() {
							// Run on the UI thread, so it never runs beside a button. The islive
							// check makes a task that fires after the alarm was closed or snoozed
							// do nothing.
							if (islive) {
								if (alarmBean != null) {
									// 说明需要贪睡
									if (alarmBean.getLoop() > 0) {
										lazyAlarm();
									} else {
										// 关闭闹钟
										closeAlarm();
									}
								}
							}
						}
					});
				}
			};
			// One-shot; both exits cancel the Timer, which drops the task if it has not yet fired.
			alarmTimer.schedule(task, alarmDur);
		}
		startAlarm();

		// 广告
		hideAd = settings.getBoolean("hide_ad", false);
	}

	/**
	 * Safe to call twice: the player field is nulled after release, and cancelling the vibrator is
	 * repeatable.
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
	 * 关闭闹钟
	 */
	private void closeAlarm() {

		// A one-shot alarm with no repeat days is rewritten with enabled = false and all other
		// fields kept; repeating alarms stay enabled for their next day.
		Alarms.DaysOfWeek dayOfweek = alarmBean.getDaysOfWeek();
		boolean isRepeat = dayOfweek.isRepeatSet();

		if (!isRepeat) {
			// 不存在重复方式 直接修改状态
			Alarms.setAlarm(this, alarmBean.getAlarmId(), false, alarmBean.getHour(), alarmBean.getMinutes(),
					alarmBean.getDaysOfWeek(), alarmBean.isVibrate(), alarmBean.getLoop(), alarmBean.getAlarmType(),
					alarmBean.getMessage(), alarmBean.getRing());
		}

		// 删除数据库中可能存在的数据
		if (alarmBean.getLoop() > 0) {
			Alarms.deleteLazyWithAlarmID(this, alarmBean.getAlarmId());
		}

		// islive must be cleared before finish, because finish leads to onStop, and onStop would
		// otherwise snooze an alarm that was just dismissed.
		stopRing();
		// 释放锁
		releaseLocks();
		if (alarmTimer != null) {
			alarmTimer.cancel();
		}
		islive = false;
		finish();
	}

	public void startAlarm() {
		// playRing may already start the vibrator when there is no ring; vibrator() starts it only
		// when the bean's vibrate flag is set.
		playRing();
		vibrator();
		updateLayout();
	}

	private void updateLayout() {
		setContentView(R.layout.alarm_alert_math);
		// Example: draws of 13 and 31 give 23 and 41, the screen shows "23 + 41 = ", and only the
		// answer 64 dismisses.
		num1 = random.nextInt(40) + 10;
		num2 = random.nextInt(40) + 10;
		questionStr = String.valueOf(num1) + " + " + num2 + " = ";
		questionText = (TextView) findViewById(R.id.question_text);
		questionText.setText(questionStr);
		no1Btn = (Button) findViewById(R.id.no1);
		no2Btn = (Button) findViewById(R.id.no2);
		no3Btn = (Button) findViewById(R.id.no3);
		no4Btn = (Button) findViewById(R.id.no4);
		no5Btn = (Button) findViewById(R.id.no5);
		no6Btn = (Button) findViewById(R.id.no6);
		no7Btn = (Button) findViewById(R.id.no7);
		no8Btn = (Button) findViewById(R.id.no8);
		no9Btn = (Button) findViewById(R.id.no9);
		no0Btn = (Button) findViewById(R.id.no0);
		backBtn = (Button) findViewById(R.id.back);
		snoozeBtn = (Button) findViewById(R.id.snooze);
		dismissBtn = (Button) findViewById(R.id.dismiss);
		no1Btn.setOnClickListener(btnListener);
		no2Btn.setOnClickListener(btnListener);
		no3Btn.setOnClickListener(btnListener);
		no4Btn.setOnClickListener(btnListener);
		no5Btn.setOnClickListener(btnListener);
		no6Btn.setOnClickListener(btnListener);
		no7Btn.setOnClickListener(btnListener);
		no8Btn.setOnClickListener(btnListener);
		no9Btn.setOnClickListener(btnListener);
		no0Btn.setOnClickListener(btnListener);
		backBtn.setOnClickListener(btnListener);
		// Snooze is offered only when loop, the snooze length in minutes, is positive; otherwise
		// the button is hidden and made unclickable.
		if (alarmBean != null && alarmBean.getLoop() > 0) {
			snoozeBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					lazyAlarm();
				}
			});
		} else {
			snoozeBtn.setClickable(false);
			snoozeBtn.setVisibility(View.INVISIBLE);
		}
		dismissBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// An empty answer and a wrong answer both show the same toast; only the exact sum
				// calls closeAlarm.
				if (answer.length() > 0) {
					int answerInt = Integer.parseInt(answer.toString());
					if (num1+num2==answerInt) {
						closeAlarm();
					}else {
						Toast toast = Toast.makeText(AlarmAlertMath.this, getText(R.string.math_toast),
								Toast.LENGTH_SHORT);
						toast.show();
					}
				}else {
					Toast toast = Toast.makeText(AlarmAlertMath.this, getText(R.string.math_toast),
							Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		});
	}

	private View.OnClickListener btnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int viewId = v.getId();
			// Once three digits are entered, every key except back is ignored and the display is
			// not redrawn.
			if (answer.length() < 3||viewId == R.id.back) {
				switch (viewId) {
				case R.id.no1:
					answer.append("1");
					break;
				case R.id.no2:
					answer.append("2");
					break;
				case R.id.no3:
					answer.append("3");
					break;
				case R.id.no4:
					answer.append("4");
					break;
				case R.id.no5:
					answer.append("5");
					break;
				case R.id.no6:
					answer.append("6");
					break;
				case R.id.no7:
					answer.append("7");
					break;
				case R.id.no8:
					answer.append("8");
					break;
				case R.id.no9:
					answer.append("9");
					break;
				// Zero is ignored while the answer is empty, which keeps out leading zeros.
				case R.id.no0:
					if (answer.length() > 0) {
						answer.append("0");
					}
					break;
				case R.id.back:
					if (answer.length() > 0) {
						answer.delete(answer.length() - 1, answer.length());
					}
					break;
				default:
					break;
				}
				// The question is redrawn with the digits after each accepted key, for example "23
				// + 41 = 6".
				questionText.setText(questionStr + answer.toString());
			}		
		}
	};
	
	/**
	 * 开始播放铃声
	 */
	private void playRing() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// The player is turned down before its source is set, so a ring that starts during a call
		// is quiet from the start.
		if (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
			mMediaPlayer.setVolume(IN_CALL_VOLUME, IN_CALL_VOLUME);
		}
		// A null or empty ring means no sound; "default" selects the bundled raw resource; any
		// other value is parsed as a URI.
		if (alarmBean.getRing() != null && !alarmBean.getRing().equals("")) {
			try {
				if (!alarmBean.getRing().equals("default")) {
					mMediaPlayer.setDataSource(this, Uri.parse(alarmBean.getRing()));
				} else {
					// uri为default,则说明需要设置默认的闹铃声音，因为音乐再res下面
					AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.alarm_ring);
					mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					afd.close();
				}
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
				audioManager.setStreamVolume(AudioManager.STREAM_ALARM, ALARM_VOLUME, AudioManager.FLAG_PLAY_SOUND);
				mMediaPlayer.setLooping(true);
				mMediaPlayer.prepare();
				mMediaPlayer.start();
			} catch (Exception e) {
				// Any failure in the first attempt, such as a bad URI or a failed prepare, resets
				// the player and retries with the bundled ring; a failure of the retry is only
				// printed.
				e.printStackTrace();
				try {
					mMediaPlayer.reset();
					AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.alarm_ring);
					mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					afd.close();
					mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
					mMediaPlayer.setLooping(true);
					audioManager.setStreamVolume(AudioManager.STREAM_ALARM, ALARM_VOLUME, AudioManager.FLAG_PLAY_SOUND);
					mMediaPlayer.prepare();
					mMediaPlayer.start();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		} else {
			// 如果铃声为空且未开启震动，则用震动代替铃声
			if (!alarmBean.isVibrate()) {
				vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(sVibratePattern, 0);
			}
		}
	}

	private void vibrator() {
		// 判断是否需要振动
		if (alarmBean.isVibrate()) {
			vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(sVibratePattern, 0);
		}
	}

	/**
	 * 开启贪睡模式
	 */
	private void lazyAlarm() {
		// 设置贪睡之后的时间 单位min
		if (alarmBean.getLoop() > 0) {
			Alarms.setLazy(getContentResolver(), alarmBean.getAlarmId(),
					System.currentTimeMillis() + alarmBean.getLoop() * 60 * 1000);
		} else {
			Alarms.setLazy(getContentResolver(), alarmBean.getAlarmId(), System.currentTimeMillis() + 1 * 60 * 1000);
		}
		stopRing();
		releaseLocks();
		if (alarmTimer != null) {
			alarmTimer.cancel();
		}
		this.islive = false;
		finish();
	}

	// dissable BACK key
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the first BACK press, so the back key cannot close the alert.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The null check makes repeat calls do nothing; disableKeyguard likewise creates a lock only
	 * when none is held.
	 */
	private synchronized void enableKeyguard() {
		if (mKeyguardLock != null) {
			mKeyguardLock.reenableKeyguard();
			mKeyguardLock = null;
		}
	}

	private synchronized void disableKeyguard() {
		if (mKeyguardLock == null) {
			mKeyguardLock = mKeyguardManager.newKeyguardLock("AlarmClock");
			mKeyguardLock.disableKeyguard();
		}
	}

	/**
	 * Undoes, in one place, what onCreate acquired: the wake lock, the phone listener and the
	 * disabled keyguard.
	 */
	private synchronized void releaseLocks() {
		// Release the lock.
		AlarmAlertWakeLock.release();
		PhoneStateUtil.release();
		// Release the keyguard
		enableKeyguard();
	}

	@Override
	protected void onDestroy() {
		// Runs on every destroy, after a dismiss or a snooze alike, so the next alert is scheduled
		// from the updated records.
		Alarms.setNextAlert(this);
		super.onDestroy();
	}

	@Override
	public void phoneStateChange(int phoneState) {
		// State 1 pauses a playing ring and state 0 starts it again.
		if (phoneState == 1) {
			if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
			}
		} else if (phoneState == 0) {
			// Only a player that was given a ring can start again.
			if (mMediaPlayer != null && alarmBean.getRing() != null && !alarmBean.getRing().equals("")) {
				mMediaPlayer.start();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		// If the alert leaves the screen while still live, the alarm is snoozed instead of left
		// ringing in the background.
		if (islive) {
			lazyAlarm();
		}
		super.onStop();
	}
}
