/*
 * Turns timestamps into short Chinese phrases: time elapsed since a past instant, days until a
 * future day, month-day strings and an age in years. All inputs are epoch milliseconds or Dates,
 * read in the device's default time zone.
 */
package com.brivatia.fengxiang.kuaidi.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {

	public static long MINUTE = 60;
	public static long HOUR = 3600;
	public static long DAY = 86400;

	public static String getHumanTime(long time) {
		// dur is in seconds. For example, 7,200,000 ms ago gives 7200 s, which lands in the hour
		// branch as 7200 / 3600 = 2 hours ago. A future time gives a negative dur and reads "just
		// now".
		long dur = (new Date().getTime() - time) / 1000;
		String str = "";

		if (dur < MINUTE) {
			str = "刚刚";
		} else if (dur < HOUR) {
			str = dur / MINUTE + "分钟前";
		} else if (dur < DAY) {
			str = dur / HOUR + "小时前";
		} else if (dur < 2 * DAY) {
			str = "昨天";
		} else {
			str = dur / DAY + "天前";
		}
		return str;
	}

	public static String getMsgTime(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm");
		return sdf.format(date);
	}

	public static String getFutureTime(long time) {
		String str = "";
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			// Formatting and then parsing today's date truncates now to local midnight, so dur
			// counts whole days from the start of today. For example, 36 h after midnight gives
			// 129600 / 86400 = 1, "tomorrow". Integer division truncates toward zero, so 12 h
			// before midnight also gives 0, "today".
			long dur = (time - sdf.parse(sdf.format(new Date())).getTime()) / 1000;
			dur = dur / DAY;
			if (dur == 0) {
				str = "今天";
			} else if (dur == 1) {
				str = "明天";
			} else if (dur == 2) {
				str = "后天";
			} else if (dur == 7) {
				str = "一周后";
			} else if (dur < 7 && dur > 0) {
				str = dur + "天后";
			} else {
				// Reached for 8 or more days ahead and for earlier days, which are shown as a
				// plain month and day.
				sdf = new SimpleDateFormat("MM月dd日");
				str = sdf.format(new Date(time));
			}

		} catch (ParseException e) {
			// On a parse failure the empty string is returned.
			e.printStackTrace();
		}

		return str;
	}

	public static String getAge(long birthdate) {

		
		// Subtracts calendar years only, so a birthday later this year is already counted. An age
		// of 0 is shown as 1.
		int age = new Date().getYear() - new Date(birthdate).getYear();
		String str = "";
		if (age == 0) {
			str = "1";
		} else {
			str = "" + age;
		}

		str += "岁";
		return str;
	}
}
