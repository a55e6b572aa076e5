/*
 * Shows the alarm screen with a clock face, the user's nickname and the alarm message, and plays
 * the alarm tone. onCreate takes the wake lock, registers for phone-state callbacks, turns the
 * window into a dimmed system alert and turns off the keyguard. It then arms an optional auto-off
 * timer and calls startAlarm, which runs playRing, vibrator and updateLayout in that order.
 * closeAlarm (dismiss) and lazyAlarm (snooze) each stop sound and vibration, release the locks,
 * cancel the timer, clear islive and finish. onDestroy then asks Alarms to schedule the next
 * alert.
 */
package com.gmail.fenyeer.superalarm;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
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
import android.view.WindowManager.LayoutParams;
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
 * Alarm alert: shows a clock with the alarm message and plays the alarm tone.
 */
public class AlarmAlert extends Activity implements PhoneListener {
	/**
	 * True from onCreate until closeAlarm or lazyAlarm runs; the timer task and onStop check it so
	 * that an alert that has already ended is not snoozed or closed a second time.
	 */
	private boolean islive=false;

	private MediaPlayer mMediaPlayer;
	private Vibrator vibrator;
	private AudioManager audioManager;
	/**
	 * Index passed to setStreamVolume for the alarm stream; onCreate replaces it with the int
	 * under "value" in the "volume" preferences, which defaults to 7.
	 */
	private int ALARM_VOLUME=7;
    private static final float IN_CALL_VOLUME = 0.125f;
	/**
	 * With repeat index 0 the vibrator waits 500 ms, vibrates 500 ms, then loops back to the start
	 * until cancel() is called in stopRing.
	 */
	private static final long[] sVibratePattern = new long[] { 500, 500 };

    private AlarmBean alarmBean;
    
    private KeyguardManager mKeyguardManager;
    private KeyguardManager.KeyguardLock mKeyguardLock;
    
	private Timer alarmTimer;
	/**
	 * Delay in milliseconds before the auto-off timer fires; onCreate sets it to alarm_off_time
	 * minutes, so "5" gives 5*60*1000 = 300000.
	 */
	private int alarmDur=4*30*1000;
	
	private LayoutInflater mFactory;
	public static final String PREFERENCES = "AlarmClock";
	static final String PREF_CLOCK_FACE = "face";
	LinearLayout clockView;
	// Mapping from clock face indices to layouts
	static final int[] CLOCKS = new int[] { R.layout.clock_1, R.layout.clock_2,
			R.layout.clock_3, R.layout.clock_4, R.layout.clock_5,
			R.layout.clock_6, };
    private View mClock = null;
    /**
     * Index of the clock layout now shown; -1 means none yet, so the first inflateClock call with
     * a stored face of 0 or more inflates one.
     */
    private int mFace = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AlarmAlertWakeLock.acquire(this);
		PhoneStateUtil.setPhoneListener(this);
		
		// A wrap-content window of type TYPE_SYSTEM_ALERT, with a dim flag added below, so the
		// alert sits over whatever is on screen.
		WindowManager.LayoutParams winParams = getWindow().getAttributes();
		winParams.width=LayoutParams.WRAP_CONTENT;
		winParams.height=LayoutParams.WRAP_CONTENT;
		winParams.type=LayoutParams.TYPE_SYSTEM_ALERT;
		winParams.token=null;
		getWindow().setAttributes(winParams);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		islive=true;

		// playRing, updateLayout and both exit paths dereference this bean without checking for
		// null, so the starting intent must carry it.
		alarmBean=(AlarmBean) getIntent().getSerializableExtra("bean");

		mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

        disableKeyguard();

		audioManager =(AudioManager) getSystemService(AUDIO_SERVICE);
		mMediaPlayer=new MediaPlayer();
		// On a player error the player is released and the field set to null; stopRing and
		// phoneStateChange test for null and then skip it. Returning true marks the error as
		// handled.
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
		// The setting is stored as a string of minutes; "0", the default, turns auto-off off, and
		// a non-numeric value makes parseInt throw here.
		int offTime=Integer.parseInt(settings.getString("alarm_off_time", "0"));
		
		if(offTime>0){
			alarmTimer=new Timer();
			alarmDur=offTime*60*1000;
			// The task runs on the Timer's thread, so the snooze or close work is posted to the UI
			// thread. Alarms with a snooze interval (loop > 0) are snoozed; the others are closed.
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
		startAlarm();

	}

	/**
	 * Sound is started before the layout is built, so the tone begins even while the view is still
	 * inflating.
	 */
	public void startAlarm() {
		playRing();
		vibrator();
		updateLayout();

	}

    private void updateLayout() {
        setContentView(R.layout.alarm_alert);
        
        SharedPreferences settings=getSharedPreferences("com.gmail.fenyeer.superalarm_preferences", MODE_PRIVATE);
        String nickname=settings.getString("nickname", getText(R.string.default_nickname).toString());

        TextView info=(TextView)findViewById(R.id.info);
        // Shown as the nickname and the message joined by a comma; the nickname falls back to the
        // default_nickname string.
        info.setText(nickname+","+alarmBean.getMessage());
		// inflateClock relies on mFactory, so it must be set before that call.
		mFactory = LayoutInflater.from(this);

        clockView=(LinearLayout) findViewById(R.id.clockView);
        clockView.setVisibility(View.VISIBLE);

        inflateClock();
        
        Button mSnoozeButton = (Button) findViewById(R.id.snooze);
    	// Snooze is offered only when the alarm has a snooze interval; otherwise the button is
    	// hidden and made unclickable, leaving Dismiss as the only button.
    	if(alarmBean!=null&&alarmBean.getLoop()>0){
    		mSnoozeButton.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				lazyAlarm();
    			}
    		});
    		}else{
        		mSnoozeButton.setClickable(false);
        		mSnoozeButton.setVisibility(View.INVISIBLE);
        	}

        View mDismissButton = findViewById(R.id.dismiss);
        mDismissButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	closeAlarm();
            }
        });
    }

    /**
     * A ring of "default" plays the bundled alarm_ring resource, and any other non-empty value is
     * parsed as a URI. If that setup throws, the player is reset and the bundled ring is tried. A
     * null or empty ring plays nothing.
     */
    private void playRing() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// While a call is active the player is turned down to 0.125 on both channels.
		if (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
			mMediaPlayer.setVolume(IN_CALL_VOLUME, IN_CALL_VOLUME);
		}
		if (alarmBean.getRing()!= null && !alarmBean.getRing().equals("")) {
			try {
				if(!alarmBean.getRing().equals("default")){
					mMediaPlayer.setDataSource(this, Uri.parse(alarmBean.getRing()));
				}else{
					AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.alarm_ring);
					mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
				}
				
				// The stream type is set before prepare() so the tone plays on the alarm stream.
				// setStreamVolume then sets the device's alarm-stream volume to ALARM_VOLUME.
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
				audioManager.setStreamVolume(AudioManager.STREAM_ALARM, ALARM_VOLUME, AudioManager.FLAG_PLAY_SOUND);
				mMediaPlayer.setLooping(true);
				mMediaPlayer.prepare();
				mMediaPlayer.start();
			} catch (Exception e) {
				e.printStackTrace();
				// Fall back to the built-in ring
				try {
					// reset() returns the player to its idle state, so a new data source can be
					// set after a half-finished setup.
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
			// A silent alarm still vibrates: here when isVibrate is false, and in vibrator() when
			// it is true, so the pattern is started once either way.
			if (!alarmBean.isVibrate()) {
				vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				vibrator.vibrate(sVibratePattern, 0);
			}
		}
	}
    private void vibrator(){
		if(alarmBean.isVibrate()){
			vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(sVibratePattern, 0);
		}
    }
    /**
     * Setting the field to null after release keeps a second call, or phoneStateChange, from
     * touching a released player.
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
	 * A one-time alarm (no repeat days) is written back disabled with all its other fields
	 * unchanged. When the alarm has a snooze interval, its pending snooze entries are also
	 * deleted, so a dismissed alarm does not return.
	 */
	private void closeAlarm() {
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
		if (alarmTimer != null) {
			alarmTimer.cancel();
		}
		islive=false;
		finish();
	}

    /**
     * clock code
     */
    
    protected void inflateClock() {
    	// A stored face outside 0..5 falls back to 0; for example, 9 shows clock_1. A new layout
    	// is inflated only when the face differs from mFace, and it is placed at index 0 of
    	// clockView.
    	SharedPreferences settings = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
    	int face = settings.getInt(PREF_CLOCK_FACE, 0);
    	if (mFace != face) {
    		if (face < 0 || face >= CLOCKS.length) {
    			mFace = 0;
    		} else {
    			mFace = face;
    		}
			if(clockView!=null)
				clockView.removeView(mClock);
    		mClock = mFactory.inflate(CLOCKS[mFace], null);
    		clockView.addView(mClock, 0);
    	}
    }
    
    /**
     * clock end
     */

    
	private void lazyAlarm(){
		// The next ring time is now plus loop minutes; for example, a loop of 5 gives now + 300000
		// ms. Otherwise a one-minute delay is used.
		if(alarmBean.getLoop()>0){
			Alarms.setLazy(getContentResolver(), alarmBean.getAlarmId(), System.currentTimeMillis()+alarmBean.getLoop()*60*1000);
		}else{
			Alarms.setLazy(getContentResolver(), alarmBean.getAlarmId(), System.currentTimeMillis()+1*60*1000);
		}
		
		stopRing();
		releaseLocks();
		if (alarmTimer != null) {
			alarmTimer.cancel();
		}
		islive=false;
		finish();
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first Back press (repeat count 0) is consumed so that Back cannot silently end the
        // alert; repeated key events go to the default handling.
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
     * Synchronized with enableKeyguard; a second call while a lock is held reuses it instead of
     * creating another.
     */
    private synchronized void disableKeyguard() {
    	if (mKeyguardLock == null) {
    		mKeyguardLock = mKeyguardManager.newKeyguardLock("AlarmClock");
    		mKeyguardLock.disableKeyguard();
    	}
    }
    /**
     * Releases the wake lock, phone-state listening and the keyguard lock together, because both
     * exit paths need all three undone before finish().
     */
    private synchronized void releaseLocks() {
    	// Release the lock so that the phone will go back to sleep.
    	AlarmAlertWakeLock.release();
    	PhoneStateUtil.release();
    	
        enableKeyguard();

    }

	@Override
	protected void onDestroy() {

		// The next pending alarm is scheduled each time this screen is destroyed, whether it was
		// dismissed or snoozed.
		Alarms.setNextAlert(this);
		super.onDestroy();
	}

	/**
	 * Pauses the tone when a call rings and resumes it when the phone returns to idle; the
	 * off-hook state changes nothing.
	 */
	@Override
	public void phoneStateChange(int phoneState) {
		if(phoneState==TelephonyManager.CALL_STATE_RINGING){
			if(mMediaPlayer!=null&&mMediaPlayer.isPlaying()){
				mMediaPlayer.pause();
			}
		}else if(phoneState==TelephonyManager.CALL_STATE_IDLE){
			// Only a player that was given a ring can start again.
			if(mMediaPlayer!=null&&alarmBean.getRing()!=null&&!alarmBean.getRing().equals("")){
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
		// Leaving the screen while the alert is still live, for example by pressing Home, counts
		// as a snooze.
		if(islive){
			lazyAlarm();
		}
		super.onStop();
	}

}
