package com.brivatia.fengxiang.kuaidi.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	/** Epoch milliseconds to a local date and time to the minute, e.g. 2014-05-01 09:30. */
	public static String formatMinDate(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
	}
}
