/*
 * Shows a short toast with the application context, so no activity is needed.
 */
package com.brivatia.fengxiang.kuaidi.util;

import android.widget.Toast;

public class ToastUtil {

	public static void toast(String msg) {
		Toast.makeText(GlobalVar.appContext, msg, Toast.LENGTH_SHORT).show();
	}
}
