/*
 * Opens the app's SQLite database through ORMLite and, when the database is first created, builds
 * the five entity tables and seeds the province and city tables from JSON assets. onCreate creates
 * the tables and then calls initData. initCityData reads each asset into one string, parses it as
 * a JSON array, and inserts one row per element inside a DAO batch task. It looks up its own DAOs,
 * so it has to run after the tables exist. onUpgrade only prints a message, so raising the version
 * leaves existing tables as they are.
 */
package com.brivatia.fengxiang.kuaidi.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brivatia.fengxiang.kuaidi.util.LogX;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataHelper extends OrmLiteSqliteOpenHelper {
	private static final String DATABASE_NAME = "fxkk.db";
	/**
	 * Passed to the superclass at construction; SQLiteOpenHelper calls onUpgrade when this is
	 * higher than the version stored in the database file.
	 */
	public static int DATABASE_VERSION = 1;
	/**
	 * Kept so initCityData can open asset files.
	 */
	Context context;

	public DataHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			Log.e(DataHelper.class.getName(), "开始创建数据库");

			// A java.sql.SQLException from table creation or seeding is printed, and control falls
			// through to the final log line; only Android's unchecked SQLException reaches the
			// outer catch.
			try {
				TableUtils.createTable(connectionSource, MsgInformation.class);
				TableUtils.createTable(connectionSource, Inbox.class);
				TableUtils.createTable(connectionSource, MsgBatch.class);
				TableUtils.createTable(connectionSource, Province.class);
				TableUtils.createTable(connectionSource, City.class);
				// Seeding inserts into Province and City, so it must come after their tables are
				// created.
				initData();// 初始化数据
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
			Log.e(DataHelper.class.getName(), "创建数据库成功");

		} catch (android.database.SQLException e) {
			Log.e(DataHelper.class.getName(), "创建数据库失败", e);
			e.printStackTrace();
		}
	}

	private void initData() {
		initCityData();

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion,
			int newVersion) {
		System.out.println("onUpgrade()...");
	}

	@Override
	public void close() {
		super.close();
	}

	/**
	 * Filled by initCityData and used inside its batch callables.
	 */
	private RuntimeExceptionDao<Province, Integer> provinceDao;
	private RuntimeExceptionDao<City, Integer> cityDao;

	private void initCityData() {
		provinceDao = getRuntimeExceptionDao(Province.class);
		cityDao = getRuntimeExceptionDao(City.class);
		try {
			InputStream in = context.getAssets().open("data/province.json");
			char[] buf = new char[1024];
			StringBuffer sb = new StringBuffer();
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(in));
			int len;
			// Reads the whole asset in 1024-char chunks, and append(buf, 0, len) copies only the
			// chars actually read; a 2500-char file reads 1024, 1024 and 452, then gets -1.
			while ((len = reader.read(buf)) != -1) {
				sb.append(buf, 0, len);
			}
			reader.close();
			// Each element must be an object with ProID, name, ProSort and ProRemark, and each
			// ProID must be unique because proId is the table's id field.
			final JSONArray provinceArray = new JSONArray(sb.toString());
			provinceDao.callBatchTasks(new Callable<Province>() {

				@Override
				public Province call() throws Exception {
					for (int i = 0; i < provinceArray.length(); i++) {
						JSONObject jobj = provinceArray.getJSONObject(i);
						Province province = new Province();
						province.proId = jobj.getInt("ProID");
						province.name = jobj.getString("name");
						province.sort = jobj.getInt("ProSort");
						province.remark = jobj.getString("ProRemark");
						provinceDao.create(province);
						LogX.print("add " + province.name);
					}
					return null;
				}
			});

			in = context.getAssets().open("data/city.json");
			// The city asset goes through the same read-and-batch steps with fresh buffers.
			buf = new char[1024];
			sb = new StringBuffer();
			reader = new BufferedReader(new InputStreamReader(in));
			while ((len = reader.read(buf)) != -1) {
				sb.append(buf, 0, len);
			}
			reader.close();
			// City objects need CityID, name, CitySort and ProID; ProID links each city to a
			// province row inserted above.
			final JSONArray cityArray = new JSONArray(sb.toString());
			cityDao.callBatchTasks(new Callable<Province>() {

				@Override
				public Province call() throws Exception {
					for (int i = 0; i < cityArray.length(); i++) {
						JSONObject jobj = cityArray.getJSONObject(i);
						City city = new City();
						city.cityId = jobj.getInt("CityID");
						city.name = jobj.getString("name");
						city.sort = jobj.getInt("CitySort");
						city.proId = jobj.getInt("ProID");
						cityDao.create(city);
						LogX.print("add city=" + city.name);
					}
					return null;
				}
			});
		} catch (IOException e) {
			// Errors from opening or reading an asset, or from parsing its text, are only printed
			// and stop seeding at that point.
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
