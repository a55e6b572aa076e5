package com.gmail.fenyeer.superalarm;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds the screen on and awake while an alert rings.
 */
public class AlarmAlertWakeLock {
	private static PowerManager.WakeLock sWakeLock;

	public static void acquire(Context context) {
		if (sWakeLock != null) {
			return;
		}
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		sWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "superalarm:AlarmAlert");
		sWakeLock.acquire();
	}

	public static void release() {
		if (sWakeLock != null) {
			sWakeLock.release();
			sWakeLock = null;
		}
	}
}
