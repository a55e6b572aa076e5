/*
 * Alert screen for a firing alarm. onCreate takes the AlarmBean from the "bean" extra, holds a
 * wake lock, lifts the keyguard and arms an optional auto-off timer; startAlarm then loops the
 * ring on the alarm stream, vibrates and shows a shake counter over a clock face. Accelerometer
 * events become shakes, and reaching the stored shake target closes the alarm, while the snooze
 * button, leaving the screen and, for snoozable alarms, the timer snooze it instead. closeAlarm
 * and lazyAlarm end the same way: stop sound, release locks, cancel the timer, clear islive and
 * finish. Incoming calls pause and resume the ring through PhoneStateUtil.
 */
package com.gmail.fenyeer.superalarm;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.SharedPreferences;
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

public class MazeAlarmAlert extends Activity implements PhoneListener, SensorEventListener {

    /**
     * Player volume for both channels when playRing starts while a call is ringing or active.
     */
    private static final float IN_CALL_VOLUME = 0.125f;

    private MediaPlayer mMediaPlayer;
    private AudioManager audioManager;
    private Vibrator vibrator;
    private AlarmBean alarmBean;
    private Timer alarmTimer;
    /**
     * True from onCreate until closeAlarm or lazyAlarm runs; the timer task, shake and onStop test
     * it before ending the alarm.
     */
    private boolean islive = false;
    /**
     * Vibration pattern: wait 500 ms, vibrate 500 ms; passing repeat index 0 loops it until
     * cancel.
     */
    private static final long[] sVibratePattern = new long[]{500, 500};
    private KeyguardManager mKeyguardManager;
    private KeyguardManager.KeyguardLock mKeyguardLock;
    /**
     * Volume index for the alarm stream, replaced in onCreate by the value ConfigActivity stores
     * in the "volume" file.
     */
    private int ALARM_VOLUME = 7;

    /**
     * Two minutes by default, but used only when alarm_off_time is positive, which replaces it: 5
     * minutes gives 5 * 60 * 1000 = 300000 ms.
     */
    private int alarmDur = 2 * 60 * 1000;

    private LayoutInflater mFactory;
    private View mClock = null;
    public static final String PREFERENCES = "AlarmClock";
    
    private TextView countTextView;
    private String countFormatText ;
	static final String PREF_CLOCK_FACE = "face";
	/**
	 * -1 matches no stored face, so the first inflateClock call always inflates a clock.
	 */
	private int mFace = -1;
	
	LinearLayout clockView;

    /* layouts of the selectable clock faces */
    static final int[] CLOCKS = new int[]{
            R.layout.clock_1,
            R.layout.clock_2,
            R.layout.clock_3,
            R.layout.clock_4,
            R.layout.clock_5,
            R.layout.clock_6};
    private int needShake = 3;//需要摇晃的次数
    private Sensor sensor;
    private SensorManager sensorMgr;
    private int shakeCount = 0;
    /**
     * Reference reading for change detection; it starts at zero and moves only when an axis
     * changes by more than 5.
     */
    float lastX; 
    float lastY; 
    float lastZ;
    /**
     * Sum of large changes per axis since the last counted shake, reset to zero when one is
     * counted.
     */
    float lineX;
    float lineY;
    float lineZ;
    /**
     * Time of the last processed sensor event, for the 100 ms throttle in onSensorChanged.
     */
    long lastUpdate = System.currentTimeMillis();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Acquired before anything else and given back in releaseLocks.
        AlarmAlertWakeLock.acquire(this);
        // Registers this activity for phone state changes; PhoneStateUtil.release in releaseLocks
        // undoes it.
        PhoneStateUtil.setPhoneListener(this);
        
	        // Shows the alert as a wrap-content system alert window with the content behind it
	        // dimmed.
	        WindowManager.LayoutParams lp = getWindow().getAttributes();
	        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
	        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
	        lp.type=WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
	        lp.token=null;
	        getWindow().setAttributes(lp);
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        islive = true;
        // playRing and vibrator read the bean without a null check, so the starting intent must
        // carry it.
        alarmBean = (AlarmBean) getIntent().getSerializableExtra("bean");
        
        mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        disableKeyguard(); // 解锁

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        mMediaPlayer = new MediaPlayer();

        // After an error the player is released and the field nulled, which stopRing and
        // phoneStateChange check for; returning true marks the error as handled.
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                mp.release();
                mMediaPlayer = null;
                return true;
            }
        });

        SharedPreferences volumeSetting = getSharedPreferences("volume",MODE_PRIVATE);
        ALARM_VOLUME = volumeSetting.getInt("value", 7);

        SharedPreferences settings = getSharedPreferences("com.gmail.fenyeer.superalarm_preferences", MODE_PRIVATE);

        // Minutes until the timer ends the alarm; "0" or less arms no timer.
        int alarmOffTime = Integer.parseInt(settings.getString("alarm_off_time", "0"));
        if (alarmOffTime > 0) {
            alarmTimer = new Timer();
            alarmDur = alarmOffTime * 60 * 1000;
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Run on the UI thread, after any shake or snooze before it. If islive
                            // is false, the alarm was already closed or snoozed.
                            if (islive && alarmBean != null) {
                            	// 响铃时间过后：可贪睡则贪睡，否则关闭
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
            // One-shot schedule run on the Timer's own thread; closeAlarm and lazyAlarm both
            // cancel it.
            alarmTimer.schedule(task, alarmDur);
        }
        startAlarm();
        // sensorMgr is still null on a fresh create, so the listener is registered once per
        // instance; onDestroy unregisters it.
        if (sensorMgr == null) {
        	// 手机有关摇晃的类
            sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
            sensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorMgr.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    /**
     * Sound and vibration start before updateLayout sets the content view, shake counter and clock
     * face.
     */
    public void startAlarm() {
    	//声音
        playRing();
        // 震动
        vibrator();
        // alarm view
        updateLayout();
    }

    private void shake() {
        shakeCount++;
        // Arguments are shakes so far and shakes left: with a target of 3, the first shake gives 1
        // and 2.
        String countText = String.format(countFormatText,shakeCount, needShake-shakeCount);
        countTextView.setText(countText);
        
        // Uses >= so that a target lowered below the current count still closes the alarm. Shakes
        // after a close or snooze, before the screen is gone, do nothing more.
        if (islive && shakeCount >= needShake) {
            closeAlarm();
        }
    }
    
    
    private void updateLayout() {
    	
    	setContentView(R.layout.alarm_alert_shake);
    	
    	// Target reread from the preferences ConfigActivity edits, default "3"; a non-numeric
    	// value would throw here.
    	String needShakeStr = getSharedPreferences("com.gmail.fenyeer.superalarm_preferences", MODE_PRIVATE).getString("shake", "3");
        needShake = Integer.parseInt(needShakeStr);
        
    	
        countTextView = (TextView)findViewById(R.id.count);
         countFormatText = getText(R.string.shake_tip_count).toString();
        String countText = String.format(countFormatText,shakeCount, needShake-shakeCount);
        countTextView.setText(countText);

		
        mFactory = LayoutInflater.from(this);
        clockView = (LinearLayout)findViewById(R.id.clockView);
        clockView.setVisibility(View.VISIBLE);
        // Needs mFactory and clockView, both set just above.
        inflateClock();
        
        Button mSnoozeButton = (Button) findViewById(R.id.snooze);
        // Snooze is offered only when the bean has a positive loop; otherwise the button is hidden
        // and made unclickable.
        if(alarmBean != null && alarmBean.getLoop() > 0){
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
    }

    /**
     * Ring string rules: "default" plays the bundled alarm_ring resource, any other non-empty text
     * is parsed as a URI, and null or empty plays nothing.
     */
    private void playRing() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Turns the player down to IN_CALL_VOLUME when a call is ringing or active.
        if (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            mMediaPlayer.setVolume(IN_CALL_VOLUME, IN_CALL_VOLUME);
        }
        if (alarmBean.getRing() != null && !alarmBean.getRing().equals("")) {
            try {
                if (!alarmBean.getRing().equals("default")) {
                    mMediaPlayer.setDataSource(this, Uri.parse(alarmBean.getRing()));
                } else {
                    // The bundled resource is read through a descriptor with its offset and
                    // length, closed once setDataSource has it.
                    AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.alarm_ring);
                    mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                }

                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                // Sets the system alarm stream to the stored level, e.g. 7, before playback
                // begins.
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM,
                        ALARM_VOLUME, AudioManager.FLAG_PLAY_SOUND);
                mMediaPlayer.setLooping(true);
                // Synchronous prepare, so start follows only once the source is ready.
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
                // Falls back to the bundled ring after any failure with the chosen one; if that
                // also fails the error is only printed.
                try {
                    // back to the idle state so the built-in ring can be set
                    mMediaPlayer.reset();
                    AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.alarm_ring);
                    mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM,
                            ALARM_VOLUME, AudioManager.FLAG_PLAY_SOUND);
                    mMediaPlayer.setLooping(true);
                    mMediaPlayer.prepare();
                    mMediaPlayer.start();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }else if(!alarmBean.isVibrate()){
            vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(sVibratePattern, 0);

        }
    }

    private void vibrator(){
        // Vibrates when the bean asks for it; with no ring and vibration off, playRing has already
        // started vibration instead.
        if(alarmBean.isVibrate()){
            vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(sVibratePattern, 0);
        }
    }

    private void stopRing() {
        // The field is nulled after release so a second call skips the player; cancel on the
        // vibrator can run again.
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
     * A one-off alarm (no repeat days) is saved again through Alarms.setAlarm with its stored
     * fields and false, repeating alarms are left as they are, and pending snoozes are deleted
     * when the bean has a loop.
     */
    private void closeAlarm() {
        Alarms.DaysOfWeek dayOfweek = alarmBean.getDaysOfWeek();
        final boolean isRepeat = dayOfweek.isRepeatSet();

        if (!isRepeat) {
            Alarms.setAlarm(this,
                    alarmBean.getAlarmId(),
                    false,
                    alarmBean.getHour(),
                    alarmBean.getMinutes(),
                    alarmBean.getDaysOfWeek(),
                    alarmBean.isVibrate(),
                    alarmBean.getLoop(),alarmBean.getAlarmType(),alarmBean.getMessage(),alarmBean.getRing());
        }

        if(alarmBean.getLoop()>0){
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

    /**
     * Reinflates only when the stored face differs from mFace; values outside CLOCKS fall back to
     * 0, e.g. a stored 9 shows clock_1. The clock goes in at index 0, ahead of any other child.
     */
    protected void inflateClock() {
        SharedPreferences settings = getSharedPreferences(MazeAlarmAlert.PREFERENCES, MODE_PRIVATE);
        final int face = settings.getInt(MazeAlarmAlert.PREF_CLOCK_FACE, 0);
        if (mFace != face) {
            if (face >= 0 && face < CLOCKS.length) {
                mFace = face;
            } else {
                mFace = 0;
            }

            if (clockView != null) {
            clockView.removeView(mClock);
            }
            mClock = mFactory.inflate(CLOCKS[mFace], null);
            clockView.addView(mClock,0);

        }
    }

    /**
     * The next ring is stored at now plus loop minutes, e.g. loop 10 gives now + 600000 ms; with
     * no loop, as when onStop snoozes a plain alarm, one minute is used.
     */
    private void lazyAlarm() {
        if (alarmBean.getLoop() > 0) {
            Alarms.setLazy(getContentResolver(), alarmBean.getAlarmId(), System.currentTimeMillis() + (alarmBean.getLoop() * 60 * 1000));
        } else {
            Alarms.setLazy(getContentResolver(), alarmBean.getAlarmId(), System.currentTimeMillis() + 60 * 1000);
        }
        stopRing();

        releaseLocks();
        if (alarmTimer != null) {
            alarmTimer.cancel();
        }
        islive = false;
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press is consumed, so back alone does not dismiss the alert; key repeats
        // go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Re-enables only when this screen holds a lock, then drops it, so repeated calls do nothing.
     */
    private synchronized void enableKeyguard() {
        if (mKeyguardLock != null) {
            mKeyguardLock.reenableKeyguard();
            mKeyguardLock = null;
        }
    }

    /**
     * Creates and applies one lock; while one is held, further calls do nothing.
     */
    private synchronized void disableKeyguard() {
        if (mKeyguardLock == null) {
            mKeyguardLock = mKeyguardManager.newKeyguardLock(PREFERENCES);
            mKeyguardLock.disableKeyguard();
        }
    }

    /**
     * Shared teardown for closeAlarm and lazyAlarm: wake lock, phone listener, then keyguard.
     */
    private synchronized void releaseLocks() {
        AlarmAlertWakeLock.release();
        PhoneStateUtil.release();
        enableKeyguard();
    }

    @Override
    protected void onDestroy() {
        // Runs however the screen ended, asking Alarms to set up the next alert.
        Alarms.setNextAlert(this);
        if(sensorMgr!=null){
            sensorMgr.unregisterListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void phoneStateChange(int phoneState) {
        // A ringing call pauses the player only if it is playing.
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
    public void onAccuracyChanged(Sensor sensor, int accuracy) { 

    }

    @Override
    public void onSensorChanged(SensorEvent se) {
        // Accelerometer axes x, y and z.
        float x = se.values[0]; 
        float y = se.values[1];
        float z = se.values[2];
        long time = System.currentTimeMillis();

        // Events less than 100 ms after the last processed one are dropped.
        if(time - lastUpdate < 100){
            return;
        }
        lastUpdate = time;
        float modX = Math.abs(lastX - x);
        float modY = Math.abs(lastY - y);
        float modZ = Math.abs(lastZ - z);
        // Only per-reading changes above 5 count, and a shake needs one axis total above 50: x
        // changes of 20, 20 and 20 give lineX 20, 40 and 60, so the third counts one shake and
        // resets the sums.
        if (modX > 5 || modY > 5 || modZ > 5) { 
            lineX += modX;  
            lineY += modY;
            lineZ += modZ;
            if(lineX > 50 || lineY > 50 || lineZ > 50){
                shake();
                System.out.println("lineX:"+lineX+";lineY:"+lineY+";lineZ:"+lineZ);
                lineX = 0;
                lineY = 0;
                lineZ = 0;
            }
            // The reference moves only on a large change, so slow drift builds up against the old
            // reading until it passes 5.
            lastX = x; 
            lastY = y; 
            lastZ = z; 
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
        // Leaving the screen while the alarm is still live snoozes it; after closeAlarm or
        // lazyAlarm islive is false and nothing more happens.
        if(islive){
        	lazyAlarm();
        }
        super.onStop();
    }
}
