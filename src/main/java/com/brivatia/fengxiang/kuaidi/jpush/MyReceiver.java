/*
 * Handles push broadcasts from the JPush SDK. For custom messages and notifications, a JSON extras
 * payload carries a type that picks the action. Some types only broadcast a refreshlist intent
 * naming the list to reload ("0" or "1"), others also store an unread Inbox row, and custom type
 * 10 fetches message details from the server and stores them with a MsgBatch record. Opening a
 * notification starts the main activity with tab extra 1 and an isNewBill flag that is true for
 * type pt11. The annotations inject the DAO fields, and mContext is kept so the asynchronous
 * response can still broadcast.
 */
package com.brivatia.fengxiang.kuaidi.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.brivatia.fengxiang.kuaidi.MainActivity_;
import com.brivatia.fengxiang.kuaidi.db.DataHelper;
import com.brivatia.fengxiang.kuaidi.db.Inbox;
import com.brivatia.fengxiang.kuaidi.db.MsgBatch;
import com.brivatia.fengxiang.kuaidi.db.MsgInformation;
import com.brivatia.fengxiang.kuaidi.http.RequestFactory;
import com.brivatia.fengxiang.kuaidi.util.LogX;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Date;

import org.androidannotations.annotations.EReceiver;
import org.androidannotations.annotations.OrmLiteDao;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EReceiver
public class MyReceiver extends BroadcastReceiver {
	private static final String TAG = "MyReceiver";
	
	@OrmLiteDao(helper=DataHelper.class,model=Inbox.class)
	public RuntimeExceptionDao<Inbox, Integer> inboxDao;
	
	@OrmLiteDao(helper=DataHelper.class,model=MsgBatch.class)
	public RuntimeExceptionDao<MsgBatch, Integer> msgBatchDao;
	
	@OrmLiteDao(helper=DataHelper.class,model=MsgInformation.class)
	public RuntimeExceptionDao<MsgInformation, Integer> msgDao;
	Context mContext;
	String code = "";
	String sendTime = "";
	String msgId = "";
	String qkId = "";
	String type = "";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Kept for the response handler of getMessageById, which runs after onReceive has returned
		// and broadcasts through this context.
		mContext = context;
		Bundle bundle = intent.getExtras();
		Log.d(TAG, "onReceive - " + intent.getAction());
		
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			// 注册回调无需处理
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			LogX.print("收到了自定义消息。消息内容是：" + bundle.getString(JPushInterface.EXTRA_MESSAGE));
			//正文
			String content = bundle.getString(JPushInterface.EXTRA_TITLE);
			String msgInfo = bundle.getString(JPushInterface.EXTRA_MESSAGE);
			try {
				// Malformed extras, or a missing type, senddate, title or mobile key, end in the
				// catch. For types 3 and 4 the refresh broadcast has then already gone out, but no
				// row is saved.
				JSONObject obj = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
				int type = obj.getInt("type");
				// Types 1 and 2 refresh list 0 only; 3 and 4 refresh list 1 and save an Inbox row;
				// 10 asks the server for details; any other type does nothing.
				switch(type){
				case 1:
				case 2:
					//通知更新UI
					Intent sIntent = new Intent("com.brivatia.fengxiang.kuaidi.refreshlist");
					sIntent.putExtra("list", "0");
					context.sendBroadcast(sIntent);
					break;
				case 3:
				case 4:
					//通知更新UI
					sIntent = new Intent("com.brivatia.fengxiang.kuaidi.refreshlist");
					sIntent.putExtra("list", "1");
					context.sendBroadcast(sIntent);
					//保存数据库
					Inbox data = new Inbox();
					// For custom messages the stored title comes from the extras, while the
					// content is the message body.
					data.content = msgInfo;
					data.sendtime = obj.getLong("senddate");
					data.title = obj.getString("title");
					// createtime is the local receipt time in ms; sendtime is the senddate sent
					// with the push.
					data.createtime = new Date().getTime();
					data.isread = false;
					data.mobile = obj.getString("mobile");
					inboxDao.create(data);
					break;
				case 10://从服务器查询消息详情
					int qkid = obj.getInt("id");
					getMessageById(qkid);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			LogX.print("收到了通知。消息内容是：" + bundle.getString(JPushInterface.EXTRA_MESSAGE));
			//正文
			String title = bundle.getString(JPushInterface.EXTRA_TITLE);
			String msgInfo = bundle.getString(JPushInterface.EXTRA_ALERT);
			try {
				JSONObject obj = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
				// Notification extras read type as a string first. pt31 and pt11 are matched
				// before anything else, and only other values are read as an integer.
				boolean isPayType = obj.getString("type").equals("pt31");
				if(isPayType){
					//通知更新UI
					Intent sIntent = new Intent("com.brivatia.fengxiang.kuaidi.refreshlist");
					sIntent.putExtra("list", "1");
					context.sendBroadcast(sIntent);
					//保存数据库
					Inbox data = new Inbox();
					data.content = msgInfo;
					data.sendtime = obj.getLong("senddate");
					data.title = title;
					data.createtime = new Date().getTime();
					data.isread = false;
					data.mobile = obj.getString("mobile");
					inboxDao.create(data);
				}else{
					boolean isNewBill = obj.getString("type").equals("pt11");
					if(isNewBill){
						//通知更新UI
						Intent sIntent = new Intent("com.brivatia.fengxiang.kuaidi.refreshlist");
						sIntent.putExtra("list", "0");
						context.sendBroadcast(sIntent);
					}else{
						// getInt also accepts a numeric string such as "3". A non-numeric type
						// other than pt31 or pt11 throws here and lands in the catch.
						int type = obj.getInt("type");
						switch(type){
						case 1:
						case 2:
							//通知更新UI
							Intent sIntent = new Intent("com.brivatia.fengxiang.kuaidi.refreshlist");
							sIntent.putExtra("list", "0");
							context.sendBroadcast(sIntent);
							break;
						case 3:
						case 4:
							//通知更新UI
							sIntent = new Intent("com.brivatia.fengxiang.kuaidi.refreshlist");
							sIntent.putExtra("list", "1");
							context.sendBroadcast(sIntent);
							//保存数据库
							Inbox data = new Inbox();
							data.content = msgInfo;
							data.sendtime = obj.getLong("senddate");
							// Here the title comes from the notification itself, not from the
							// extras.
							data.title = title;
							data.createtime = new Date().getTime();
							data.isread = false;
							data.mobile = obj.getString("mobile");
							inboxDao.create(data);
							break;
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
	        Intent i = new Intent(context, MainActivity_.class);
	        // A receiver's context is not an activity, so starting one from here needs a new task.
	        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        try {
	        	LogX.print("notification open=="+bundle.getString(JPushInterface.EXTRA_EXTRA));
				boolean isNewBill = false;
				// If the extras fail to parse, the catch leaves the intent without the isNewBill
				// and tab extras, and the activity still starts.
				JSONObject obj = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
				isNewBill = "pt11".equals(obj.getString("type"));
				i.putExtra("isNewBill", isNewBill);
				i.putExtra("tab", 1);//打开第二个Tab
			} catch (JSONException e) {
				e.printStackTrace();
			}
	        context.startActivity(i);
		} else {
			Log.d(TAG, "Unhandled intent - " + intent.getAction());
		}
	}

	/**
	 * Fetches the items of message batch qkid and stores each one as an unread MsgInformation
	 * stamped with the same local time. It then records the batch and broadcasts fxkk_msg_refresh.
	 * A JSON error part way through keeps the rows already created, but records no batch and sends
	 * no broadcast. An empty data array still records the batch.
	 */
	private void getMessageById(final int qkid) {
		RequestParams rParam = new RequestParams();
		rParam.put("id", qkid+"");
		
		RequestFactory.post(RequestFactory.Host_SERVER + "getMessageInfo.do", rParam, new JsonHttpResponseHandler(){
			
			@Override
			public void onSuccess(JSONObject resp) {
				JSONArray array;
				try {
					array = resp.getJSONArray("data");
					LogX.print(array.toString());
					Date now = new Date();
					for(int i = 0; i < array.length(); i ++){
						JSONObject json = array.getJSONObject(i);
						MsgInformation msg = new MsgInformation();
						msg.id= json.getInt("id");
						msg.cdate = json.getLong("cdate");
						msg.cname = json.getString("cname");
						msg.isread = false;
						msg.laiyuan = json.getString("laiyuan");
						msg.msgimg = json.getString("msgimg");
						msg.msgurl = json.getString("msgurl");
						msg.qkid = qkid;
						msg.sendtime = now.getTime();
						msg.shortmsg = json.getString("shormsg");
						msg.title = json.getString("title");
						msgDao.create(msg);
					}
					MsgBatch batch = new MsgBatch();
					batch.qkid = qkid;
					msgBatchDao.create(batch);
					mContext.sendBroadcast(new Intent("fxkk_msg_refresh"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
