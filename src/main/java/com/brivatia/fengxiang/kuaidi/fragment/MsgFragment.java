/*
 * Shows a two-line summary: the newest inbox item and the newest message, each with a formatted
 * date. Tapping a line opens the matching list screen. After the views are bound, init fills both
 * lines from the database and registers a receiver, so a fxkk_msg_refresh broadcast re-runs the
 * same queries. The receiver is registered on the host activity and removed in onDestroy, so those
 * two calls must stay paired.
 */
package com.brivatia.fengxiang.kuaidi.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.brivatia.fengxiang.kuaidi.InBoxActivity_;
import com.brivatia.fengxiang.kuaidi.MessageListActivity_;
import com.brivatia.fengxiang.kuaidi.R;
import com.brivatia.fengxiang.kuaidi.db.DataHelper;
import com.brivatia.fengxiang.kuaidi.db.Inbox;
import com.brivatia.fengxiang.kuaidi.db.MsgInformation;
import com.brivatia.fengxiang.kuaidi.util.DateUtil;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_msg)
public class MsgFragment extends Fragment {

	@ViewById
	TextView contentV1, contentV2, dateV1, dateV2;

	/**
	 * Injected by AndroidAnnotations from DataHelper before init runs.
	 */
	@OrmLiteDao(helper = DataHelper.class, model = MsgInformation.class)
	public RuntimeExceptionDao<MsgInformation, Integer> msgDao;
	@OrmLiteDao(helper = DataHelper.class, model = Inbox.class)
	public RuntimeExceptionDao<Inbox, Integer> inboxDao;

	@AfterViews
	public void init() {
		try {
			initData();
			// Registration shares the try block with initData, so a SQLException from the queries
			// skips it.
			registerBoradcastReceiver();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void initData() throws SQLException {
		// Loads every row with the newest id first and uses only the first one; an empty table
		// shows placeholder text and hides the date.
		List<Inbox> inboxList = inboxDao.queryBuilder()
				.orderBy("id", false).query();
		if (inboxList.size() > 0) {
			Inbox data = inboxList.get(0);
			contentV1.setText(data.content);
			dateV1.setText(DateUtil.formatMinDate(data.createtime));
			dateV1.setVisibility(View.VISIBLE);
		} else {
			contentV1.setText("暂无消息");
			dateV1.setVisibility(View.GONE);
		}
		// The row is chosen by the greatest sendtime, but the date shown is its cdate.
		List<MsgInformation> msgList = msgDao.queryBuilder()
				.orderBy("sendtime", false).query();
		if (msgList.size() > 0) {
			MsgInformation data = msgList.get(0);
			contentV2.setText(data.title);
			dateV2.setText(DateUtil.formatMinDate(data.cdate));
			dateV2.setVisibility(View.VISIBLE);
		} else {
			contentV2.setText("暂无消息");
			dateV2.setVisibility(View.GONE);
		}
	}

	/**
	 * Registered without a handler, so it runs on the main thread and can update the views
	 * directly through initData.
	 */
	public BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("fxkk_msg_refresh")) {
				try {
					initData();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	};

	public void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("fxkk_msg_refresh");
		getActivity().registerReceiver(mBroadcastReceiver, myIntentFilter);
	}

	/**
	 * AndroidAnnotations binds this to the view whose id matches the method name.
	 */
	@Click
	public void inboxLine() {
		getActivity().startActivity(
				new Intent(getActivity(), InBoxActivity_.class));

	}

	@Click
	public void msgLine() {
		getActivity().startActivity(
				new Intent(getActivity(), MessageListActivity_.class));

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration made in init.
		getActivity().unregisterReceiver(mBroadcastReceiver);
	}
}
