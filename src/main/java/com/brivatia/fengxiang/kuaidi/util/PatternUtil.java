package com.brivatia.fengxiang.kuaidi.util;

import java.util.regex.Pattern;

public class PatternUtil {
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

	/** An 11-digit mainland mobile number: 1, then 3 to 9, then nine digits. */
	public static boolean isMobile(String mobile) {
		return mobile != null && MOBILE.matcher(mobile).matches();
	}
}
