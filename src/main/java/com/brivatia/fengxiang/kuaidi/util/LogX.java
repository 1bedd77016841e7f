/*
 * Writes info-level log lines under one fixed tag; setting enabled to false silences all of them.
 */
package com.brivatia.fengxiang.kuaidi.util;

import android.util.Log;

public class LogX {

	public static final String TAG = "蜂箱快递员";
	public static boolean enabled = true;

	public static void print(String msg) {
		if (enabled) {
			msg = msg == null ? "NULL" : msg;
			Log.i(TAG, msg);
		}

	}

}
