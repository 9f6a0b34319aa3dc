/*
 * Sends debug messages to Android's log, under a fixed library tag unless a tag is given.
 */
package com.ixmenix.utils;

import android.util.Log;

public class LogUtils {
	
	private static final String TAG = "ixmenix_utils";
	
	public static void d(String msg){
		d(TAG, msg);
	}
	
	public static void d(String tag, String msg){
		Log.d(tag, msg);
	}
	
}
