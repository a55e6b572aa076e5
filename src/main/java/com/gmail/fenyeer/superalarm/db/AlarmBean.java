package com.gmail.fenyeer.superalarm.db;

import java.io.Serializable;

/**
 * One alarm row, handed to the alert screens in the "bean" extra.
 */
public class AlarmBean implements Serializable {
	private int alarmId;
	private boolean enabled;
	private int hour;
	private int minutes;
	private Alarms.DaysOfWeek daysOfWeek;
	private boolean vibrate;
	private int loop;
	private int alarmType;
	private String message;
	private String ring;

	public AlarmBean(int alarmId, boolean enabled, int hour, int minutes, Alarms.DaysOfWeek daysOfWeek,
			boolean vibrate, int loop, int alarmType, String message, String ring) {
		this.alarmId = alarmId;
		this.enabled = enabled;
		this.hour = hour;
		this.minutes = minutes;
		this.daysOfWeek = daysOfWeek;
		this.vibrate = vibrate;
		this.loop = loop;
		this.alarmType = alarmType;
		this.message = message;
		this.ring = ring;
	}

	public int getAlarmId() {
		return alarmId;
	}

	public int getHour() {
		return hour;
	}

	public int getMinutes() {
		return minutes;
	}

	public Alarms.DaysOfWeek getDaysOfWeek() {
		return daysOfWeek;
	}

	public boolean isVibrate() {
		return vibrate;
	}

	/**
	 * The snooze length in minutes; 0 means no snooze.
	 */
	public int getLoop() {
		return loop;
	}

	public int getAlarmType() {
		return alarmType;
	}

	public String getMessage() {
		return message;
	}

	public String getRing() {
		return ring;
	}
}
