/*
 * Holds one static listener and forwards phone state changes to it; calls are dropped while none
 * is set or after release.
 */
package com.gmail.fenyeer.superalarm.utils;

import com.gmail.fenyeer.superalarm.PhoneListener;

public class PhoneStateUtil {
	
	private static PhoneListener sphoneListener;
	
	public static void setPhoneListener(PhoneListener listener){
		sphoneListener = listener;
	}
	
	public static void release(){
		sphoneListener = null;
	}
	
	public static void phoneStateChange(int state){
		if(sphoneListener != null){
			sphoneListener.phoneStateChange(state);
		}
	}

}
