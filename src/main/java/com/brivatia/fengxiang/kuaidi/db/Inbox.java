package com.brivatia.fengxiang.kuaidi.db;

import com.j256.ormlite.field.DatabaseField;

/**
 * Locally stored inbox message. The database assigns id on insert.
 */
public class Inbox {
	@DatabaseField(generatedId=true)
	public int id;
	
	@DatabaseField
	public String title;
	@DatabaseField
	public String content;
	
	@DatabaseField
	public Long createtime;
	@DatabaseField
	public Long sendtime;

	@DatabaseField
	public String mobile;
	@DatabaseField
	public String laiyuan;
	
	@DatabaseField
	public boolean isread;
}
