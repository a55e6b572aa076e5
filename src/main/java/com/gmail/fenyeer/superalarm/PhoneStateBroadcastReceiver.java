/*
 * Forwards the phone call state to PhoneStateUtil on each broadcast it receives. It asks
 * TelephonyManager for the current state instead of reading the intent, and passes on only ringing
 * and idle, which MazeAlarmAlert turns into pausing and resuming its ring.
 */
package com.gmail.fenyeer.superalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.gmail.fenyeer.superalarm.utils.PhoneStateUtil;

public class PhoneStateBroadcastReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        TelephonyManager telephony = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony.getCallState() == TelephonyManager.CALL_STATE_RINGING) {

            PhoneStateUtil.phoneStateChange(TelephonyManager.CALL_STATE_RINGING);
        }else if(telephony.getCallState() == TelephonyManager.CALL_STATE_IDLE){
            PhoneStateUtil.phoneStateChange(TelephonyManager.CALL_STATE_IDLE);
        }

    }
}
