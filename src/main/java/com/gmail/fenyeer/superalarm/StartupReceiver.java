/*
 * After boot, clears any saved snooze entries, then queries all alarms and asks Alarms to schedule
 * the next alert if any row is enabled.
 */
package com.gmail.fenyeer.superalarm;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.gmail.fenyeer.superalarm.db.Alarms;

public class StartupReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            final ContentResolver contentResolver = context.getContentResolver();
            if (contentResolver == null) {
                // Without a content resolver nothing is scheduled and only an error is logged.
                Log.e("AlarmAlert StartupReceiver", "AlarmInitReceiver: FAILURE unable " + "to get content resolver.  Alarms inactive.");
            } else {
                // Get all the alarms from the database.
                Alarms.clearLazy(context);
                final Cursor cursor = contentResolver.query(Alarms.AlarmColumns.CONTENT_URI, Alarms.AlarmColumns.ALARM_QUERY_COLUMNS, null, null, "_id ASC");
                if (cursor.moveToFirst() && cursor.getCount() > 0) {
                    do {
                        // Column index 5 of the query is treated as the enabled flag; setNextAlert
                        // runs once for each enabled row.
                        boolean enabled = cursor.getInt(5) == 1;
                        if (enabled) {
                            Alarms.setNextAlert(context);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
    }
}
