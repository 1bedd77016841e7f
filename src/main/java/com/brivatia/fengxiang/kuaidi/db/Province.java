/*
 * ORMLite-mapped province row keyed by proId, which City rows reference through their own proId.
 */
package com.brivatia.fengxiang.kuaidi.db;

import com.j256.ormlite.field.DatabaseField;

public class Province {
	@DatabaseField
	public String name;
	@DatabaseField(id = true)
	public int proId;
	@DatabaseField
	public int sort;
	@DatabaseField
	public String remark;
}
