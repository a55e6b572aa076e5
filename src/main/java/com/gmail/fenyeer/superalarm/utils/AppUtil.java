/*
 * Reports whether a package is known to the package manager; null or empty names give false, and
 * any lookup exception is treated as not installed.
 */
package com.gmail.fenyeer.superalarm.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtil {
	     public static boolean checkApplication(Context context,String packagename)
	       {
	    boolean flag = false;
	    if(packagename == null || "".equals(packagename)){
	    	return flag;
	    }
	    try {
	     context.getPackageManager().getApplicationInfo(packagename, PackageManager.GET_UNINSTALLED_PACKAGES);
	     flag=true;
	    } catch (Exception e) {
	    }
	    return flag;
	   }	
}
