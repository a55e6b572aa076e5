package com.gmail.fenyeer.superalarm.db;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.gmail.fenyeer.superalarm.R;
import com.gmail.fenyeer.superalarm.utils.AlarmUtil;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Reads and writes the alarms and their snoozes ("lazy" rows) through AlarmProvider, and arms the
 * next one to ring.
 */
public class Alarms {

	/**
	 * Receives the fields of the alarm that getAlarm reads.
	 */
	public interface AlarmSettings {
		public void reportAlarm(int idx, boolean enabled, int hour, int minutes, DaysOfWeek daysOfWeek,
				boolean vibrate, int loop, int alarmType, String message, String alert);
	}

	public static class AlarmColumns implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AlarmProvider.AUTHORITY + "/alarms");
		public static final String HOUR = "hour";
		public static final String MINUTES = "minutes";
		public static final String DAYS_OF_WEEK = "daysofweek";
		public static final String ALARM_TIME = "alarmtime";
		public static final String ENABLED = "enabled";
		public static final String VIBRATE = "vibrate";
		public static final String LOOP = "loop";
		public static final String TYPE = "type";
		public static final String MESSAGE = "message";
		public static final String ALERT = "alert";
		/**
		 * StartupReceiver reads these by index, so the order stays.
		 */
		public static final String[] ALARM_QUERY_COLUMNS = { _ID, HOUR, MINUTES, DAYS_OF_WEEK, ALARM_TIME,
				ENABLED, VIBRATE, LOOP, TYPE, MESSAGE, ALERT };
	}

	public static class LazyColumns implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AlarmProvider.AUTHORITY + "/lazy");
		public static final String ALARM_ID = "alarm_id";
		public static final String TIME = "time";
	}

	/**
	 * Adds an enabled alarm at 8:00 that rings the bundled tone, and returns its id.
	 */
	public static int addAlarm(Context context) {
		Uri uri = context.getContentResolver().insert(AlarmColumns.CONTENT_URI,
				values(true, 8, 0, new DaysOfWeek(0), true, 5, 0, "", "default"));
		setNextAlert(context);
		return (int) ContentUris.parseId(uri);
	}

	public static void deleteAlarm(Context context, int alarmId) {
		context.getContentResolver().delete(AlarmColumns.CONTENT_URI, AlarmColumns._ID + "=?", args(alarmId));
		deleteLazyWithAlarmID(context, alarmId);
		setNextAlert(context);
	}

	public static Cursor getAlarmsCursor(ContentResolver contentResolver) {
		return contentResolver.query(AlarmColumns.CONTENT_URI, AlarmColumns.ALARM_QUERY_COLUMNS, null, null,
				AlarmColumns.HOUR + ", " + AlarmColumns.MINUTES);
	}

	/**
	 * Reports the alarm with this id to alarmSettings; an id with no row reports nothing.
	 */
	public static void getAlarm(ContentResolver contentResolver, AlarmSettings alarmSettings, int alarmId) {
		Cursor cursor = contentResolver.query(AlarmColumns.CONTENT_URI, AlarmColumns.ALARM_QUERY_COLUMNS,
				AlarmColumns._ID + "=?", args(alarmId), null);
		if (cursor.moveToFirst()) {
			alarmSettings.reportAlarm(cursor.getInt(0), cursor.getInt(5) == 1, cursor.getInt(1), cursor.getInt(2),
					new DaysOfWeek(cursor.getInt(3)), cursor.getInt(6) == 1, cursor.getInt(7), cursor.getInt(8),
					cursor.getString(9), cursor.getString(10));
		}
		cursor.close();
	}

	/**
	 * Saves the alarm and arms whichever alarm now rings first.
	 */
	public static void setAlarm(Context context, int alarmId, boolean enabled, int hour, int minutes,
			DaysOfWeek daysOfWeek, boolean vibrate, int loop, int alarmType, String message, String alert) {
		context.getContentResolver().update(AlarmColumns.CONTENT_URI,
				values(enabled, hour, minutes, daysOfWeek, vibrate, loop, alarmType, message, alert),
				AlarmColumns._ID + "=?", args(alarmId));
		setNextAlert(context);
	}

	private static ContentValues values(boolean enabled, int hour, int minutes, DaysOfWeek daysOfWeek,
			boolean vibrate, int loop, int alarmType, String message, String alert) {
		ContentValues values = new ContentValues();
		values.put(AlarmColumns.HOUR, hour);
		values.put(AlarmColumns.MINUTES, minutes);
		values.put(AlarmColumns.DAYS_OF_WEEK, daysOfWeek.getCoded());
		values.put(AlarmColumns.ALARM_TIME, enabled ? calculateAlarm(hour, minutes, daysOfWeek).getTimeInMillis() : 0);
		values.put(AlarmColumns.ENABLED, enabled ? 1 : 0);
		values.put(AlarmColumns.VIBRATE, vibrate ? 1 : 0);
		values.put(AlarmColumns.LOOP, loop);
		values.put(AlarmColumns.TYPE, alarmType);
		values.put(AlarmColumns.MESSAGE, message);
		values.put(AlarmColumns.ALERT, alert);
		return values;
	}

	/**
	 * Stores a snooze: the alarm with this id rings again at time.
	 */
	public static void setLazy(ContentResolver contentResolver, int alarmId, long time) {
		ContentValues values = new ContentValues();
		values.put(LazyColumns.ALARM_ID, alarmId);
		values.put(LazyColumns.TIME, time);
		contentResolver.insert(LazyColumns.CONTENT_URI, values);
	}

	public static void deleteLazyWithAlarmID(Context context, int alarmId) {
		context.getContentResolver().delete(LazyColumns.CONTENT_URI, LazyColumns.ALARM_ID + "=?", args(alarmId));
	}

	public static void clearLazy(Context context) {
		context.getContentResolver().delete(LazyColumns.CONTENT_URI, null, null);
	}

	/**
	 * Returns how many alarms are switched on.
	 */
	public static int calculatorActivateAlarm(Context context) {
		Cursor cursor = context.getContentResolver().query(AlarmColumns.CONTENT_URI,
				AlarmColumns.ALARM_QUERY_COLUMNS, AlarmColumns.ENABLED + "=?", args(1), null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * Arms the earliest of the enabled alarms and the snoozes still to come; with none, disarms.
	 */
	public static void setNextAlert(Context context) {
		ContentResolver contentResolver = context.getContentResolver();
		int alarmId = -1;
		long time = Long.MAX_VALUE;
		Cursor cursor = contentResolver.query(AlarmColumns.CONTENT_URI, AlarmColumns.ALARM_QUERY_COLUMNS,
				AlarmColumns.ENABLED + "=?", args(1), null);
		while (cursor.moveToNext()) {
			long alarmTime = calculateAlarm(cursor.getInt(1), cursor.getInt(2), new DaysOfWeek(cursor.getInt(3)))
					.getTimeInMillis();
			if (alarmTime < time) {
				time = alarmTime;
				alarmId = cursor.getInt(0);
			}
		}
		cursor.close();
		cursor = contentResolver.query(LazyColumns.CONTENT_URI,
				new String[] { LazyColumns.ALARM_ID, LazyColumns.TIME }, LazyColumns.TIME + ">?",
				new String[] { String.valueOf(System.currentTimeMillis()) }, null);
		while (cursor.moveToNext()) {
			if (cursor.getLong(1) < time) {
				time = cursor.getLong(1);
				alarmId = cursor.getInt(0);
			}
		}
		cursor.close();
		if (alarmId < 0) {
			AlarmUtil.disableAlarm(context, alarmId);
		} else {
			AlarmUtil.enableAlarm(context, alarmId, time);
		}
	}

	/**
	 * The next time, after now, at hour:minutes that falls on one of the repeat days; any day when
	 * none is set.
	 */
	public static Calendar calculateAlarm(int hour, int minutes, DaysOfWeek daysOfWeek) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		int nowHour = c.get(Calendar.HOUR_OF_DAY);
		int nowMinutes = c.get(Calendar.MINUTE);
		if (hour < nowHour || (hour == nowHour && minutes <= nowMinutes)) {
			c.add(Calendar.DAY_OF_YEAR, 1);
		}
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minutes);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DAY_OF_YEAR, daysOfWeek.getNextAlarm(c));
		return c;
	}

	private static String[] args(int value) {
		return new String[] { String.valueOf(value) };
	}

	/**
	 * Repeat days as bits: bit 0 is Monday, bit 6 Sunday, as in R.array.days_of_week.
	 */
	public static final class DaysOfWeek implements Serializable {
		private int mDays;

		public DaysOfWeek(int days) {
			mDays = days;
		}

		public boolean isRepeatSet() {
			return mDays != 0;
		}

		public int getCoded() {
			return mDays;
		}

		public boolean isSet(int day) {
			return (mDays & (1 << day)) != 0;
		}

		public void set(int day, boolean set) {
			if (set) {
				mDays |= (1 << day);
			} else {
				mDays &= ~(1 << day);
			}
		}

		/**
		 * Days from c's day to the next repeat day; 0 when c's day is one, or none is set.
		 */
		public int getNextAlarm(Calendar c) {
			if (mDays == 0) {
				return 0;
			}
			int today = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
			int dayCount = 0;
			while (!isSet((today + dayCount) % 7)) {
				dayCount++;
			}
			return dayCount;
		}

		public String toString(Context context) {
			if (mDays == 0) {
				return context.getString(R.string.never);
			}
			if (mDays == 0x7f) {
				return context.getString(R.string.every_day);
			}
			String[] names = context.getResources().getStringArray(R.array.days_of_week_short);
			StringBuilder days = new StringBuilder();
			for (int i = 0; i < 7; i++) {
				if (isSet(i)) {
					if (days.length() > 0) {
						days.append(context.getString(R.string.day_concat));
					}
					days.append(names[i]);
				}
			}
			return days.toString();
		}
	}
}
