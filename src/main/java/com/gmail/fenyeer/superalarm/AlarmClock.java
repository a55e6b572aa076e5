package com.gmail.fenyeer.superalarm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.gmail.fenyeer.superalarm.db.Alarms;

/**
 * The main screen: lists the stored alarms, each with a switch, and adds alarms from its menu.
 */
public class AlarmClock extends Activity {

	private ListView mAlarmsList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_clock);
		mAlarmsList = (ListView) findViewById(R.id.alarms_list);
		mAlarmsList.setAdapter(new AlarmTimeAdapter(this));
		mAlarmsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				editAlarm((int) id);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateList();
	}

	@Override
	protected void onDestroy() {
		((ResourceCursorAdapter) mAlarmsList.getAdapter()).changeCursor(null);
		super.onDestroy();
	}

	private void updateList() {
		((ResourceCursorAdapter) mAlarmsList.getAdapter()).changeCursor(Alarms.getAlarmsCursor(getContentResolver()));
	}

	private void editAlarm(int alarmId) {
		Intent intent = new Intent(this, SetAlarm.class);
		intent.putExtra("alarm_id", alarmId);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.alarm_clock_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.add_alarm:
			editAlarm(Alarms.addAlarm(this));
			return true;
		case R.id.setting:
			startActivity(new Intent(this, ConfigActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private class AlarmTimeAdapter extends ResourceCursorAdapter {

		public AlarmTimeAdapter(Context context) {
			super(context, R.layout.alarm_time, null, 0);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final int id = cursor.getInt(0);
			final int hour = cursor.getInt(1);
			final int minutes = cursor.getInt(2);
			final Alarms.DaysOfWeek daysOfWeek = new Alarms.DaysOfWeek(cursor.getInt(3));
			final boolean vibrate = cursor.getInt(6) == 1;
			final int loop = cursor.getInt(7);
			final int alarmType = cursor.getInt(8);
			final String message = cursor.getString(9);
			final String alert = cursor.getString(10);
			((TextView) view.findViewById(R.id.timeDisplay)).setText(String.format("%02d:%02d", hour, minutes));
			((TextView) view.findViewById(R.id.label)).setText(message);
			((TextView) view.findViewById(R.id.daysOfWeek)).setText(daysOfWeek.toString(context));
			CheckBox alarmButton = (CheckBox) view.findViewById(R.id.alarmButton);
			alarmButton.setOnCheckedChangeListener(null);
			alarmButton.setChecked(cursor.getInt(5) == 1);
			alarmButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Alarms.setAlarm(AlarmClock.this, id, isChecked, hour, minutes, daysOfWeek, vibrate, loop,
							alarmType, message, alert);
					updateList();
				}
			});
		}
	}
}
