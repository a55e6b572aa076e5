/*
 * Callback receiving a TelephonyManager call state; MazeAlarmAlert implements it.
 */
package com.gmail.fenyeer.superalarm;

public interface PhoneListener {
    public void phoneStateChange(int phoneState);
}
