/*
 * Settings screen built from the setting XML resource. onCreate reads the stored nickname, shake
 * count and auto-off time and shows each as a summary, then registers this activity as change
 * listener so onPreferenceChange refreshes the summary as the user edits. The alarm volume lives
 * in a separate "volume" file, written on every seek bar move. MazeAlarmAlert reads the shake,
 * auto-off and volume values back when an alarm rings, and toggling hide_icon sends a status bar
 * broadcast.
 */
package com.gmail.fenyeer.superalarm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.InputFilter;
import android.widget.EditText;

import com.gmail.fenyeer.superalarm.db.Alarms;
import com.gmail.fenyeer.superalarm.views.SeekBarPreference;
import com.umeng.analytics.MobclickAgent;

public class ConfigActivity extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener {

	EditTextPreference nickname;
	ListPreference shake;
	ListPreference alarmOffTime;
	SeekBarPreference volumePreference;
	/**
	 * Loaded at the end of onCreate from the "active" key of the HIDE_AD_SIGN file, the same key
	 * saveHideAdActive sets to true.
	 */
	boolean active;
    public static final String HIDE_AD_SIGN = "hideAdBuy";
    boolean defaultHide = false;
    private static final int DIALOG_VOLUME = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.setting);
		// MazeAlarmAlert reads its shake target and auto-off time from this same file and keys.
		SharedPreferences settings = getSharedPreferences(
				"com.gmail.fenyeer.superalarm_preferences", MODE_PRIVATE);
		String nicknameStr = settings.getString("nickname",getText(R.string.default_nickname).toString());

		nickname = (EditTextPreference) findPreference("nickname");

		nickname.setSummary(nicknameStr);

		nickname.setOnPreferenceChangeListener(this);
        //长度过滤
        EditText ed=nickname.getEditText();
        // Input longer than 15 characters is cut off as it is typed; setFilters replaces any
        // filters the EditText already had.
        InputFilter.LengthFilter filter=new InputFilter.LengthFilter(15);
        InputFilter[] filterArr={filter};
        ed.setFilters(filterArr);


		// List values are stored as strings, hence the parse, and a non-numeric value would throw
		// NumberFormatException here; the default "3" matches the one MazeAlarmAlert uses.
		String shakeInt = settings.getString("shake", "3");

		shake = (ListPreference) findPreference("shake");

		updateShakeSummary(Integer.parseInt(shakeInt));

		shake.setOnPreferenceChangeListener(this);

		// Stored in minutes; "0", the default, means no auto-off and shows the auto_off0 text.
		String alarmOffTimeStr = settings.getString("alarm_off_time", "0");

		alarmOffTime = (ListPreference) findPreference("alarm_off_time");

		updateAlarmOffTime(Integer.parseInt(alarmOffTimeStr));

		alarmOffTime.setOnPreferenceChangeListener(this);
		findPreference("hide_icon").setOnPreferenceChangeListener(this);

        // Volume lives in its own "volume" file under key "value", and the default of 7 matches
        // the one MazeAlarmAlert falls back to.
        SharedPreferences volumeSetting = getSharedPreferences("volume", MODE_PRIVATE);
        int value = volumeSetting.getInt("value", 7);
        volumePreference=(SeekBarPreference)findPreference("volume");
        volumePreference.setOnPreferenceChangeListener(this);
        volumePreference.setOnSeekBarChangedObserver(volumePreferenceObserver);
        volumePreference.setValue(value);

        SharedPreferences mPrefs = getSharedPreferences(HIDE_AD_SIGN, 0);
        active = mPrefs.getBoolean("active", false);

	}
    /**
     * Writes every seek bar move straight to the "volume" file with a synchronous commit, so the
     * stored level is current as soon as the bar moves.
     */
    private SeekBarPreference.OnSeekBarChangedObserver volumePreferenceObserver=new SeekBarPreference.OnSeekBarChangedObserver(){
        @Override
        public void onSeekBarValueChanged(int value) {
            SharedPreferences settings = getSharedPreferences("volume",MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("value", value);
            editor.commit();
        }
    };
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

    private void saveHideAdActive(){
        SharedPreferences mPrefs = getSharedPreferences(ConfigActivity.HIDE_AD_SIGN, 0);
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putBoolean("active", true);
        ed.commit();
    }

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		// Runs before the new value is stored; the final return true lets the framework store it
		// for every key, and keys not matched below get only that storage.
		String key = preference.getKey();

		if (key.equals("nickname")) {
			if (newValue != null)
				nickname.setSummary(newValue.toString());
		} else if (key.equals("shake")) {
			if (newValue != null) {
				int shakeCount = Integer.parseInt(newValue.toString());
				updateShakeSummary(shakeCount);
			}
		} else if (key.equals("alarm_off_time")) {
			if (newValue != null) {
				int time = Integer.parseInt(newValue.toString());
				updateAlarmOffTime(time);
			}
		} else if (key.equals("hide_icon")) {
			if (newValue != null) {
				// Boolean.valueOf gives true only for the text "true", ignoring case; anything
				// else gives false.
				boolean show = Boolean.valueOf(newValue.toString());
				updateHideIcon(show);
			}
		}

		return true;
	}


	private void updateShakeSummary(int shakeCount) {
		// The count comes before the resource text, e.g. 5 gives "5" followed by the shake_count
		// text.
		String shakeCountStr = shakeCount + getText(R.string.shake_count).toString();
		shake.setSummary(shakeCountStr);
	}

	private void updateAlarmOffTime(int time) {
		// Positive minutes show the number before the auto_off_time text, e.g. 10; zero or less
		// shows auto_off0.
		if (time > 0) {
			String timeStr = time + getText(R.string.auto_off_time).toString();
			alarmOffTime.setSummary(timeStr);
		} else {
			alarmOffTime.setSummary(R.string.auto_off0);
		}
	}


	/**
	 * On true, the STATUS_BAR broadcast carries enabled=true only when Alarms counts at least one
	 * active alarm, otherwise nothing is sent; on false it always carries enabled=false.
	 */
	private void updateHideIcon(boolean show) {
		if (show) {
			
			int count = Alarms.calculatorActivateAlarm(this);
			if (count > 0) {
				Intent alarmChanged = new Intent(
						"com.gmail.fenyeer.superalarm.action.STATUS_BAR");
				alarmChanged.putExtra("enabled", true);

				sendBroadcast(alarmChanged);
			}
		} else {
			Intent alarmChanged = new Intent(
					"com.gmail.fenyeer.superalarm.action.STATUS_BAR");
			alarmChanged.putExtra("enabled", show);

			sendBroadcast(alarmChanged);
		}
	}

    /**
     * Both buttons have empty handlers, so either one just dismisses the dialog.
     */
    private void activeHideAdFailed(){
		new AlertDialog.Builder(this)
			.setTitle(getText(R.string.hide_ad_failed_title))
			.setMessage(getText(R.string.hide_ad_failed_content))
			.setPositiveButton(getText(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					})
			.setNegativeButton(getText(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					}).show();    	
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Analytics session hook, paired with the onPause call below.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
