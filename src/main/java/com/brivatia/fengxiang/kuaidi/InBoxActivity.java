/*
 * Lists stored inbox messages, read through an OrmLite DAO, newest first. Each row shows the
 * message content and its time as month-day hour:minute. The query runs once after the views are
 * bound and fills the list that the adapter reads. The up arrow closes the screen.
 */
package com.brivatia.fengxiang.kuaidi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brivatia.fengxiang.kuaidi.db.DataHelper;
import com.brivatia.fengxiang.kuaidi.db.Inbox;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_inbox)
public class InBoxActivity extends BaseActivity {
	@OrmLiteDao(helper = DataHelper.class, model = Inbox.class)
	public RuntimeExceptionDao<Inbox, Integer> inboxDao;
	@ViewById
	ListView listV;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		setTitle("收件箱");
	}
	@OptionsItem
	public void homeSelected() {
		finish();
	}
	@AfterViews
	public void init() {
		
		//按时间倒序读取消息
		try {
			// A failed query leaves the initial empty list in place, so the screen shows no rows.
			list = inboxDao.queryBuilder().orderBy("createtime", false).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		listV.setAdapter(mAdapter);
		// With the newest message at position 0, this selects the last and oldest row; on an empty
		// list it passes -1.
		listV.setSelection(listV.getCount() - 1);
	}
	
	List<Inbox> list = new ArrayList<Inbox>();
	BaseAdapter mAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return list.size();
		}
		
		@Override
		public Object getItem(int position) {
			return list.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call; convertView is not reused.
			View view = LayoutInflater.from(InBoxActivity.this).inflate(R.layout.inbox_item, null);
			TextView infoV = (TextView)view.findViewById(R.id.infoV);
			TextView dateV = (TextView)view.findViewById(R.id.msg_date);
			
			infoV.setText(list.get(position).content);
			// createtime is read as epoch milliseconds and formatted as MM-dd HH:mm in the
			// device's default time zone.
			dateV.setText(new SimpleDateFormat("MM-dd HH:mm").format(new Date(list.get(position).createtime)));
			return view;
		}
	};
	
	

}
