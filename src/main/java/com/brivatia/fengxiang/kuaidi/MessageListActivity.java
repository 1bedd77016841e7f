/*
 * Shows locally stored messages belonging to the newest message batches, listed oldest to newest.
 * batchCnt caps how many batches are read; each pull-to-refresh raises it by three after a
 * half-second delay and reloads. A fxkk_msg_refresh broadcast reloads at the current size.
 * loadData reads batch ids from one table, then the matching messages from another, and feeds them
 * to the adapter.
 */
package com.brivatia.fengxiang.kuaidi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;

import com.brivatia.fengxiang.kuaidi.adapter.MessageInfoAdapter;
import com.brivatia.fengxiang.kuaidi.db.DataHelper;
import com.brivatia.fengxiang.kuaidi.db.MsgBatch;
import com.brivatia.fengxiang.kuaidi.db.MsgInformation;
import com.brivatia.fengxiang.kuaidi.util.ToastUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.message_layout)
public class MessageListActivity extends BaseActivity{
	protected static final int MSG_ON_COMPLETE = 111;
	@ViewById
    PullToRefreshListView pullListV;
	@ViewById
	ListView listV;
	private MessageInfoAdapter mAdapter;
	List<MsgInformation> data = new ArrayList<MsgInformation>();
	
	@OrmLiteDao(helper = DataHelper.class,model=MsgInformation.class)
	public RuntimeExceptionDao<MsgInformation,Integer> msgDao;
	
	@OrmLiteDao(helper = DataHelper.class,model=MsgBatch.class)
	public RuntimeExceptionDao<MsgBatch,Integer> msgBatchDao;
	
	/**
	 * Number of newest batches to load; it starts at 3 and grows by 3 per pull.
	 */
	int batchCnt = 3;
	/**
	 * Batch count returned by the previous load, used to detect that a larger limit found nothing
	 * new.
	 */
	int lastBatchCnt = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
		setTitle("蜂箱快讯");
	}
	
	@OptionsItem
    public void homeSelected() {
        finish();
    }
	
	@AfterViews
	protected void initView()
	{
		// The injected list is replaced with the pull-to-refresh widget's own list, so the adapter
		// and selection go to it.
		listV = pullListV.getRefreshableView();
		pullListV.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		pullListV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				mHandler.sendEmptyMessageDelayed(MSG_ON_COMPLETE, 500);
			}
		});
		mAdapter = new MessageInfoAdapter(this,mHandler);
		
		loadData(true);
		listV.setAdapter(mAdapter);
		
		registerBoradcastReceiver();
		// Messages are sorted by ascending sendtime, so the last row is the newest.
		listV.setSelection(listV.getCount()-1);
	}
	
	Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_ON_COMPLETE:
				batchCnt+=3;
				loadData(true);
				pullListV.onRefreshComplete();
				break;

			default:
				break;
			}
		};
	};
	
	/** onlyIfMore: as the list opens or is pulled, only reload when there are more batches than shown. */
	private void loadData(boolean onlyIfMore)
	{
		try {
			// Example: with 5 batches stored, the first load reads 3 and sets lastBatchCnt to 3. A
			// pull raises the limit to 6 and loads 5. The next pull asks for 9, still gets 5, and
			// only shows the no-more-data toast.
			List<MsgBatch> batchList = msgBatchDao.queryBuilder().orderBy("id", false).limit(batchCnt).query();
			// With no batches at all, the first load also stops here because 0 equals the initial
			// lastBatchCnt, which leaves the adapter empty.
			if(onlyIfMore && lastBatchCnt == batchList.size())
			{
				ToastUtil.toast("没有数据了");
				return;
			}
			lastBatchCnt = batchList.size();
			List<Integer> qkidList = new ArrayList<Integer>();
			for(MsgBatch batch:batchList)
			{
				qkidList.add(batch.qkid);
			}
			data = msgDao.queryBuilder().orderBy("sendtime", true).where().in("qkid", qkidList).query();
			mAdapter.setData(data);
			mAdapter.notifyDataSetChanged();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void registerBoradcastReceiver(){  
	   IntentFilter myIntentFilter = new IntentFilter();    
	   myIntentFilter.addAction("fxkk_msg_refresh");    
	   registerReceiver(mBroadcastReceiver, myIntentFilter);
	}
	
	public BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(){         
	    @Override    
		public void onReceive(Context context, Intent intent) {    
	    	if(intent.getAction().equals("fxkk_msg_refresh"))
	    	{
	    		 // Passing false reloads even when the number of batches matches the last load.
	    		 loadData(false);
	    	}
	    }    
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration made in initView.
		unregisterReceiver(mBroadcastReceiver);
	}
	
	
}
