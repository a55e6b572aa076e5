/*
 * When this app itself is updated, clears saved snooze entries and, if the alarm table has any
 * rows, schedules the next alert once.
 */
package com.gmail.fenyeer.superalarm;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.gmail.fenyeer.superalarm.db.Alarms;

public class UpdateReciver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)){
			// PACKAGE_REPLACED is broadcast for every package; the data URI's scheme-specific part
			// is the package name and is compared with this app's name.
			if(context.getPackageName().equals(intent.getData().getSchemeSpecificPart())){
				final ContentResolver contentResolver = context.getContentResolver();
				if (contentResolver != null) {
					Alarms.clearLazy(context);
					final Cursor cursor = contentResolver.query(Alarms.AlarmColumns.CONTENT_URI,
							Alarms.AlarmColumns.ALARM_QUERY_COLUMNS, null, null, "_id ASC");
					// The enabled column is not checked here; one call to setNextAlert is made if
					// at least one alarm exists.
					if (cursor.moveToFirst() && cursor.getCount() > 0) {
							Alarms.setNextAlert(context);
					}
					cursor.close();
				}
			}
		}
			
	}
}
