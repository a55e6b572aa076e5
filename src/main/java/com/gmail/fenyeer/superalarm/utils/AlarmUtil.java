/*
 * Schedules, test-fires and cancels one wake-up broadcast through AlarmManager. Each method builds
 * the same ALARM_ALERT intent with request code 0, so all three address the same PendingIntent
 * slot, and scheduling again replaces whatever was pending.
 */
package com.gmail.fenyeer.superalarm.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class AlarmUtil {

	
	public static void testAlarm(Context context, int alarmId, long time){
		
		  AlarmManager am = ( AlarmManager )
                context.getSystemService( Context.ALARM_SERVICE );

        Intent intent = new Intent( );
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction("com.gmail.fenyeer.superalarm.action.ALARM_ALERT");
        intent.putExtra("alarm_id", alarmId);
        intent.putExtra("alarm_time", time);
        // FLAG_CANCEL_CURRENT drops any existing matching PendingIntent first, so the receiver
        // gets this call's alarm_id and alarm_time rather than older extras.
        PendingIntent sender = PendingIntent.getBroadcast(
                context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT );
        // The alarm fires two seconds from now whatever time is passed, and time only travels in
        // the extras; e.g. a time an hour ahead still alerts at now + 2000 ms.
        long timemillis = System.currentTimeMillis() + 2000;
        am.set(AlarmManager.RTC_WAKEUP, timemillis, sender); 
		
	}
	
    public static void enableAlarm( Context context,int alarmId, long time) {
        AlarmManager am = ( AlarmManager )
                context.getSystemService( Context.ALARM_SERVICE );

        Intent intent = new Intent( );
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction("com.gmail.fenyeer.superalarm.action.ALARM_ALERT");
        intent.putExtra("alarm_id", alarmId);
        intent.putExtra("alarm_time", time);
        PendingIntent sender = PendingIntent.getBroadcast(
                context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT );
        am.set(AlarmManager.RTC_WAKEUP, time, sender);
    }

    public static void disableAlarm( Context context,int alarmId) {
        AlarmManager am = ( AlarmManager )
                context.getSystemService( Context.ALARM_SERVICE );
        Intent intent = new Intent( );
        intent.setAction("com.gmail.fenyeer.superalarm.action.ALARM_ALERT");
        intent.putExtra("alarm_id", alarmId);
        PendingIntent sender = PendingIntent.getBroadcast(
                context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT );
        // PendingIntent matching ignores extras, so this cancels the pending alert whatever
        // alarmId it was scheduled with.
        am.cancel( sender );
    }
	
}
