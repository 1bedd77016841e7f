package com.brivatia.fengxiang.kuaidi.db;

import com.j256.ormlite.field.DatabaseField;

/**
 * Row holding a qkid. The database assigns id on insert.
 */
public class MsgBatch {
	@DatabaseField(generatedId = true)
	public int id;
	
	@DatabaseField
	public int qkid;
}
