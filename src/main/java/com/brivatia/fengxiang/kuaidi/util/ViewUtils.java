package com.brivatia.fengxiang.kuaidi.util;

public class ViewUtils {

	/** The text of an order state 1 to 6; other states give an empty text. */
	public static String getStatusTxt(int stype) {
		switch (stype) {
		case 1:
			return "等待抢单";
		case 2:
			return "已抢单，待支付";
		case 3:
			return "已支付，待配送";
		case 4:
			return "配送中";
		case 5:
			return "已完成";
		case 6:
			return "已取消";
		default:
			return "";
		}
	}
}
