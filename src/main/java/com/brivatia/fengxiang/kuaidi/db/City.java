/*
 * ORMLite-mapped city row keyed by cityId and tied to a province through proId.
 */
package com.brivatia.fengxiang.kuaidi.db;

import com.j256.ormlite.field.DatabaseField;

public class City {
	@DatabaseField
	public String name;
	@DatabaseField(id = true)
	public int cityId;
	@DatabaseField
	public int proId;
	@DatabaseField
	public int sort;
}
