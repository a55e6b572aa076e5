/*
 * Shows an alarm as a cartoon animation and plays the alarm tone; the user dismisses or snoozes it
 * through dialogs opened from the animation. onCreate takes the wake lock, registers for
 * phone-state callbacks, turns off the keyguard and arms an optional auto-off timer. It then
 * starts the ring and vibration and shows a CartoonView that calls back into clickAnimation with
 * whether it was clicked. closeAlarm and lazyAlarm each stop the sound, release the locks, dismiss
 * any open dialog, cancel the timer and finish. onDestroy schedules the next alert and lets the
 * view clean up.
 */
package com.gmail.fenyeer.superalarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.LinearLayout;

import com.gmail.fenyeer.superalarm.db.AlarmBean;
import com.gmail.fenyeer.superalarm.db.Alarms;
import com.gmail.fenyeer.superalarm.utils.PhoneStateUtil;
import com.gmail.fenyeer.superalarm.views.CartoonView;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Alarm alert with a cartoon animation: plays the alarm tone and asks the
 * user to snooze or dismiss through dialogs.
 */
public class AlarmAlertCartoon extends Activity implements CartoonView.ClickInterface,PhoneListener {

	private MediaPlayer mMediaPlayer;
	private Vibrator vibrator;
	private AudioManager audioManager;
	private int ALARM_VOLUME=7;
	/**
	 * Zero on both channels mutes the player when the alert starts during a call.
	 */
	private static final float IN_CALL_VOLUME = 0.0f;
	private static final long[] sVibratePattern = new long[] { 500, 500 };

	private AlarmBean alarmBean;
	private KeyguardManager mKeyguardManager;
	private KeyguardManager.KeyguardLock mKeyguardLock;
	private CartoonView animationView;
	
	private Timer alarmTimer;
	/**
	 * Delay in milliseconds before the auto-off timer fires; onCreate sets it to alarm_off_time
	 * minutes, so "2" gives 120000.
	 */
	private int alarmDur=4*30*1000;
	
	/**
	 * The most recent dialog is kept so that both exit paths can dismiss it before finish(), which
	 * keeps it from staying attached to the finished activity.
	 */
	private AlertDialog currentDialog;

	/**
	 * True from onCreate until an exit method runs; the timer task and onStop act only while it is
	 * set.
	 */
	private boolean islive=false;

	private String label;
	private LinearLayout adLayout;
	private boolean hideAd = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		/*requestWindowFeature() ought to be called before adding content:  
		要在添加内容之前调用requestWindowFeature()*/  
		  
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		AlarmAlertWakeLock.acquire(this);
		PhoneStateUtil.setPhoneListener(this);
		islive=true;

		alarmBean=(AlarmBean) getIntent().getSerializableExtra("bean");
		// label is read here, so the bean extra must be present; it becomes the text drawn by the
		// CartoonView.
		label=alarmBean.getMessage();

        mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		disableKeyguard();

		audioManager =(AudioManager) getSystemService(AUDIO_SERVICE);
		mMediaPlayer=new MediaPlayer();
		// On a player error the player is released and the field set to null; stopRing, pauseRing,
		// restart and phoneStateChange test for null and then skip it.
		mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				mp.reset();
				mp.release();
				mMediaPlayer=null;

				return true;
			}
		});

		SharedPreferences volumeSettings=getSharedPreferences("volume", MODE_PRIVATE);
		ALARM_VOLUME=volumeSettings.getInt("value", 7);
		SharedPreferences settings=getSharedPreferences("com.gmail.fenyeer.superalarm_preferences", MODE_PRIVATE);
		// Minutes stored as a string; "0", the default, means no auto-off, and a non-numeric value
		// makes parseInt throw.
		int offTime=Integer.parseInt(settings.getString("alarm_off_time", "0"));
		
		if(offTime>0){
			alarmTimer=new Timer();
			alarmDur=offTime*60*1000;
			// Runs on the Timer's thread, so the work is posted to the UI thread; alarms with a
			// snooze interval are snoozed and the rest are closed.
			TimerTask task=new TimerTask() {
				
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						public void run() {

							if(islive&&alarmBean!=null){
								if(alarmBean.getLoop()>0){
									lazyAlarm();
								}else{
									closeAlarm();
								}
							}
						}
					});
				}
			};
			alarmTimer.schedule(task, alarmDur);
		}
		hideAd=settings.getBoolean("hide_ad", false);

		// 初始化闹钟
		playRing();
		vibrator();
		
		// The view is built after sound starts; it also sets animationView, which onDestroy uses.
		this.showCartoonView();
	}
	/**
	 * 开始闹钟，check是否需要震动与响铃
	 */
	private void playRing() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
			// Applied before any data source is set, so the mute holds for the whole start-up.
			mMediaPlayer.setVolume(IN_CALL_VOLUME, IN_CALL_VOLUME);
		}
		if (alarmBean.getRing()!= null && !alarmBean.getRing().equals("")) {
			try {
				// "default" selects the bundled alarm_ring resource, and anything else is parsed
				// as a URI. If setup throws, the player is reset and the bundled ring is tried.
				if(!alarmBean.getRing().equals("default")){
					mMediaPlayer.setDataSource(this, Uri.parse(alarmBean.getRing()));
				}else{
					AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.alarm_ring);
					mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
				}
				
				// The stream type must be set before prepare(); setStreamVolume then sets the
				// device's alarm-stream volume to ALARM_VOLUME.
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
				audioManager.setStreamVolume(AudioManager.STREAM_ALARM, ALARM_VOLUME, AudioManager.FLAG_PLAY_SOUND);
				mMediaPlayer.setLooping(true);
				mMediaPlayer.prepare();
				mMediaPlayer.start();
			} catch (Exception e) {
				e.printStackTrace();
				// Fall back to the built-in ring
				try {
					mMediaPlayer.reset();
                    AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.alarm_ring);
                    mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
					mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
					audioManager.setStreamVolume(AudioManager.STREAM_ALARM, ALARM_VOLUME, AudioManager.FLAG_PLAY_SOUND);
					mMediaPlayer.setLooping(true);
					mMediaPlayer.prepare();
					mMediaPlayer.start();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}

		}else{
				// With no ring, vibration starts whatever isVibrate says. If isVibrate is true,
				// vibrator() then starts the pattern again and replaces the field.
				vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				vibrator.vibrate(sVibratePattern, 0);
		}
	}
	/**
	 * 震动
	 */
    private void vibrator(){
		if(alarmBean.isVibrate()){
			vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(sVibratePattern, 0);
		}
    }
    private void pauseRing() {
		if (mMediaPlayer != null) {
			mMediaPlayer.pause();
		}
	}

	private void restart() {
		if (mMediaPlayer != null) {
			mMediaPlayer.start();
		}
	}

	/**
	 * The field is set to null after release so that later calls and the phone callback do not
	 * reach a released player.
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
	 * Registers this activity as the click handler, so the view's callbacks arrive in
	 * clickAnimation.
	 */
	private void showCartoonView () {
		setContentView(R.layout.alarm_alert_cartoon);
		animationView = (CartoonView ) findViewById(R.id.cartoon);
		animationView.setLabel(label);
		animationView.setClickHandler(this);
		
	}

	@Override
	public void clickAnimation(boolean isClick) {

		if (isClick) {
			showAnimationDialogWithClick();
		} else {
			showAnimationDialogWithoutClick();
		}
	}

	private void showAnimationDialogWithClick() {
		// With a snooze interval the dialog offers snooze (positive) and close (negative). Without
		// one it cannot be cancelled: its positive button has an empty listener and only closes
		// the dialog, so the alarm keeps ringing, and only the negative button ends the alarm.
		if (alarmBean.getLoop()>0) {
			currentDialog = new AlertDialog.Builder(AlarmAlertCartoon.this)
					.setTitle(alarmBean.getMessage())
					.setMessage(R.string.alarm_msg_anmi_check_lazy)
					.setPositiveButton(getText(R.string.alarm_alart_lazy),new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,int which) {
									dialog.dismiss();
									lazyAlarm();
								}
							})
					.setNegativeButton(getText(R.string.alarm_alart_close),new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,int which) {
									dialog.dismiss();
									closeAlarm();
								}
							}).show();
		} else {
			currentDialog = new AlertDialog.Builder(AlarmAlertCartoon.this)
					.setTitle(alarmBean.getMessage())
					.setMessage(R.string.alarm_msg_anmi_check_lazy)
					.setCancelable(false)
					.setPositiveButton(getText(R.string.no_text),new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,int which) {

								}
							})
					.setNegativeButton(getText(R.string.alarm_alart_close),new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,int which) {
									dialog.dismiss();
									closeAlarm();
								}
							}).show();
		}
	}

	private void showAnimationDialogWithoutClick() {

		// With a snooze interval the dialog offers an acknowledge button and snooze; without one
		// it has only the acknowledge button, so this dialog cannot end the alarm.
		if (alarmBean.getLoop()>0) {
			currentDialog = new AlertDialog.Builder(AlarmAlertCartoon.this)
					.setTitle(alarmBean.getMessage())
					.setMessage(R.string.alarm_msg_anmi_nocheck_lazy)
					.setPositiveButton(R.string.alarm_alart_click, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,int which) {
									dialog.dismiss();
								}
							})
					.setNegativeButton(R.string.alarm_alart_lazy, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,int which) {
									dialog.dismiss();
									lazyAlarm();
								}
							}).show();
		} else {
			currentDialog = new AlertDialog.Builder(AlarmAlertCartoon.this)
					.setTitle(alarmBean.getMessage())
					.setMessage(R.string.alarm_msg_anmi_nocheck_lazy)
					.setPositiveButton(R.string.alarm_alart_click, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,int which) {
									dialog.dismiss();
								}
							}).show();
		}
	}
	/**
	 * 关闭闹钟
	 */
	private void closeAlarm() {

		// A one-time alarm is rewritten disabled with its other fields unchanged, and any pending
		// snooze entries are deleted when the alarm has a snooze interval.
		Alarms.DaysOfWeek dayOfweek=alarmBean.getDaysOfWeek();
		boolean isRepeat=dayOfweek.isRepeatSet();
		if(!isRepeat){
		Alarms.setAlarm(this, alarmBean.getAlarmId(), false, alarmBean.getHour(),
				alarmBean.getMinutes(), alarmBean.getDaysOfWeek(), alarmBean.isVibrate(), alarmBean.getLoop(), 
				alarmBean.getAlarmType(), alarmBean.getMessage(), alarmBean.getRing());
		}
		if(alarmBean.getLoop()>0){
			Alarms.deleteLazyWithAlarmID(this, alarmBean.getAlarmId());
		}
		stopRing();
		releaseLocks();
		islive=false;
		if(currentDialog!=null&&currentDialog.isShowing()){
			currentDialog.dismiss();
		}
		if (alarmTimer != null) {
			alarmTimer.cancel();
		}
		finish();

	}

	private void lazyAlarm(){
		// The next ring time is now plus loop minutes; for example, a loop of 10 gives now +
		// 600000 ms. Otherwise one minute is used.
		if(alarmBean.getLoop()>0){
			Alarms.setLazy(getContentResolver(), alarmBean.getAlarmId(), System.currentTimeMillis()+alarmBean.getLoop()*60*1000);
		}else{
			Alarms.setLazy(getContentResolver(), alarmBean.getAlarmId(), System.currentTimeMillis()+1*60*1000);
		}
		stopRing();
		releaseLocks();
		
		islive=false;
		if(currentDialog!=null&&currentDialog.isShowing()){
			currentDialog.dismiss();
		}
		if (alarmTimer != null) {
			alarmTimer.cancel();
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The first Back press is consumed so that the alert cannot be left with Back; repeated
		// events go to the default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (event.getRepeatCount() == 0) {
				return true;
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The lock is created once and re-enabled at most once.
	 */
	private synchronized void enableKeyguard() {

		if (mKeyguardLock != null) {
			mKeyguardLock.reenableKeyguard();
			mKeyguardLock = null;
		}
	}

	/**
	 * Creates and disables the lock only when none is held, so repeated calls keep a single lock.
	 */
	private synchronized void disableKeyguard() {

		if (mKeyguardLock == null) {
			mKeyguardLock = mKeyguardManager.newKeyguardLock("AlarmClock");
			mKeyguardLock.disableKeyguard();
		}
	}

	/**
	 * Both exit paths call this before finish() to release the wake lock, stop phone-state
	 * listening and put the keyguard back.
	 */
	private synchronized void releaseLocks() {

		// Release the lock so that the phone will go back to sleep.
		AlarmAlertWakeLock.release();
		
		PhoneStateUtil.release();

		enableKeyguard();

	}

	@Override
	protected void onDestroy() {

		// Schedules the next pending alarm, then lets the CartoonView release its own resources;
		// animationView was set in showCartoonView during onCreate.
		Alarms.setNextAlert(this);
		animationView.onDestroy();

		super.onDestroy();
	}

	@Override
	public void phoneStateChange(int phoneState) {

		// A ringing call pauses the tone; returning to idle restarts it only if a ring was
		// configured and the player still exists.
		if (phoneState == TelephonyManager.CALL_STATE_RINGING) {
			if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
			}
		} else if (phoneState == TelephonyManager.CALL_STATE_IDLE) {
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
		// Leaving the screen while the alert is still live snoozes it, which also closes any open
		// dialog.
		if(islive){
			lazyAlarm();
		}
		super.onStop();
	}
}
