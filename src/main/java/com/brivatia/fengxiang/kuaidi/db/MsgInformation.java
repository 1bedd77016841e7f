/*
 * ORMLite-mapped message record with msginfo, msgimg, msgurl and mobile columns; MsgFragment picks
 * the row with the greatest sendtime and shows its title and cdate.
 */
package com.brivatia.fengxiang.kuaidi.db;

import com.j256.ormlite.field.DatabaseField;

public class MsgInformation {
	@DatabaseField
	public Integer id;
	@DatabaseField
	public long cdate;
	@DatabaseField
	public String cname;
	@DatabaseField
	public Integer qkid;
	@DatabaseField
	public String laiyuan;
	@DatabaseField()
	public String msginfo;
	@DatabaseField()
	public String msgimg;
	@DatabaseField
	public String shortmsg;
	@DatabaseField
	public String mobile;
	@DatabaseField
	public String title;
	@DatabaseField
	public String msgurl;
	@DatabaseField
	public boolean isread;
	@DatabaseField
	public long sendtime;
}
