/*
 * Shows one order's details from a JSON string handed in as an Intent extra and lets a voice note
 * attached to it be downloaded and played. init parses the extra once into json and picks one of
 * two layouts from the "expresstype" value, 2 or 3 for one panel and 1 for the other, then fills
 * fields that every type shares: image, number and product list. playListener reads a
 * server-relative path from the clicked view's tag, which init sets, so it only works after init
 * has tagged playV. setPullLvHeight runs after the product adapter is attached and sizes the list
 * to the sum of its rows.
 */
package com.brivatia.fengxiang.kuaidi;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivatia.fengxiang.kuaidi.adapter.CommodityListAdpter;
import com.brivatia.fengxiang.kuaidi.http.RequestFactory;
import com.brivatia.fengxiang.kuaidi.util.DateUtil;
import com.brivatia.fengxiang.kuaidi.util.FileCacheUtil;
import com.brivatia.fengxiang.kuaidi.util.LogX;
import com.brivatia.fengxiang.kuaidi.util.ToastUtil;
import com.gauss.recorder.SpeexPlayer;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

@EActivity(R.layout.activty_package_details)
public class PackageDetailsActivity extends BaseActivity {

	/**
	 * Raw JSON text from the launching Intent; init parses it into json, and a malformed value
	 * leaves every field unfilled.
	 */
	@Extra
	public String data;
	JSONObject json;
	private CommodityListAdpter Adapter;
	private ListView lvShangPingQinDan;
	
	@ViewById
	TextView postcodeV,recepientNameV,sendPersonV,sendPersonMobileV,sendPositionV,
			nameV,sendTimeV,weightV, arriveTime,nameVPaotui,Style,TvSaddress,peiSongFei,TimeV,payFangShi,dinDanFeiYong;  
	@ViewById   
	RelativeLayout objectL;
	@ViewById
	LinearLayout LpostCode,objectLPaoTui,informationKuaiDi,informationPaoTui,Couriernumber;
	@ViewById
	ImageView iconV;
	@ViewById
	TextView Line3,information,tel,nextVPaotui,msgV,playV,packageNumV,numberV,recepientAddressV,orderId,cancelV,submitV;

	/**
	 * Expects the clicked view's tag to hold a server-relative ".spx" path; init sets this tag on
	 * playV before attaching the listener.
	 */
	View.OnClickListener playListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			showLoading("正在下载语音...");
			String fileName = (String) v.getTag();
			// Only the last path segment is kept as the cache file name, e.g. "voice/a/123.spx"
			// becomes "123.spx".
			final String localName = new File(fileName).getName();
			String url = RequestFactory.SERVER_IMAGE_FOLDER + fileName;
			// The handler accepts only responses whose content type matches this list; any other
			// type goes to the failure path below.
			String[] allowedContentTypes = new String[] { "audio/ogg" };
			RequestFactory.getBinary(url,new BinaryHttpResponseHandler(allowedContentTypes)
			{
				@Override
				public void onSuccess(byte[] binaryData)
				{
					hideLoading();
					super.onSuccess(binaryData);
					// The saved file's local path returned by FileCacheUtil is what SpeexPlayer
					// plays; the loading dialog is already hidden by then.
					String localPath = FileCacheUtil.saveFile(localName, binaryData);
					SpeexPlayer player = new SpeexPlayer(localPath);
					player.startPlay();
				}
				@Override
				protected void handleFailureMessage(Throwable e, byte[] responseBody)
				{
					super.handleFailureMessage(e, responseBody);
					hideLoading();
					ToastUtil.toast("下载失败:" + e.getMessage());
				}
			});
		}
	};
	@AfterViews
	public void init(){

		
		lvShangPingQinDan = (ListView)findViewById(R.id.ShangPingQinDan);
		Adapter= new CommodityListAdpter(this);
		
		// Defaults applied before parsing; the expresstype 1 branch hides Couriernumber again.
		nextVPaotui.setVisibility(View.GONE);tel.setVisibility(View.GONE);
		Couriernumber.setVisibility(View.VISIBLE);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		setTitle("收件");
		
		try {
			LogX.print(data);
			json = new JSONObject(data);
			System.out.println("1111111"+json);
			 // getString throws JSONException on a missing key, which skips straight to the catch,
			 // so a missing "expresstype" leaves the title at its default and fills nothing, not
			 // even the image.
			 if(json.getString("expresstype").equals("2")||json.getString("expresstype").equals("3")){
				    setTitle("抢单");
				 // stype 2, 4, 5 or 6 reapplies the defaults from above, 3 changes the title, and
				 // any other value keeps the title set just before.
				 if(json.getString("stype").equals("2")||json.getString("stype").equals("6")||json.getString("stype").equals("5")||json.getString("stype").equals("4")){
					nextVPaotui.setVisibility(View.GONE);tel.setVisibility(View.GONE);
					Couriernumber.setVisibility(View.VISIBLE);
				 }else if(json.getString("stype").equals("3")){
					 setTitle("已支付");
				 }
					objectLPaoTui.setVisibility(View.VISIBLE);
					objectL.setVisibility(View.GONE);
					LpostCode.setVisibility(View.GONE);
					Line3.setVisibility(View.GONE);
					informationKuaiDi.setVisibility(View.GONE);
					informationPaoTui.setVisibility(View.VISIBLE);
					information.setText("跑腿信息");
					TvSaddress.setText(json.getString("saddress"));
					Style.setText(json.getString("pstype"));
					sendPersonV.setText(json.getString("sname"));
					peiSongFei.setText(json.getString("pmoney"));
					TimeV.setText(json.getString("xtime"));
					// "pay" is optional; without it the fee text is cleared rather than left at
					// its layout value.
					if(json.has("pay")){
						dinDanFeiYong.setText(json.getString("pay"));
					}else{
						dinDanFeiYong.setText("");
					}
					recepientNameV.setText(json.getString("gname"));
					numberV.setText(json.getString("gmobile"));
					recepientAddressV.setText(json.getString("gaddress"));
					sendPositionV.setText(json.getString("saddress"));
					sendPersonMobileV.setText(json.getString("smobile"));
		
					// The payment method label is fixed text and is not read from json.
					payFangShi.setText("在线支付");
					
			 }else if(json.getString("expresstype").equals("1")){
					objectLPaoTui.setVisibility(View.GONE);
					objectL.setVisibility(View.VISIBLE);
					LpostCode.setVisibility(View.VISIBLE);
					Line3.setVisibility(View.VISIBLE);
					informationKuaiDi.setVisibility(View.VISIBLE);
					informationPaoTui.setVisibility(View.GONE);
					information.setText("包裹信息");
					Couriernumber.setVisibility(View.GONE);
		
					sendPersonV.setText(json.getString("sname"));
					sendPersonMobileV.setText(json.getString("smobile"));
					sendPositionV.setText(json.getString("saddress"));
					recepientNameV.setText(json.getString("gname"));
					arriveTime.setText(json.getString("adate"));
					numberV.setText(json.getString("gmobile"));
					recepientAddressV.setText(json.getString("gaddress"));
					nameV.setText(json.getString("wtype"));
					// createdate is read as a number and formatted by DateUtil.formatMinDate.
					sendTimeV.setText(DateUtil.formatMinDate(json.getLong("createdate")));
					postcodeV.setText(json.getString("code"));
					weightV.setText(json.getString("weight"));
					String sounds = json.getString("sounds");
					// A value ending in ".spx" is treated as a voice file path and shown as a play
					// button; anything else is shown as plain message text.
					if(sounds.endsWith(".spx"))
					{
						playV.setVisibility(View.VISIBLE);
						msgV.setVisibility(View.GONE);
						playV.setTag(sounds);
						playV.setOnClickListener(playListener);
					}
					else
					{
						msgV.setText(sounds);
						playV.setVisibility(View.GONE);
						msgV.setVisibility(View.VISIBLE);
					}
				 }
			 
			// Fields shared by all types, each filled only if its key is present.
			if(json.has("image")){
				ImageLoader.getInstance().displayImage(RequestFactory.SERVER_IMAGE_FOLDER + json.getString("image"), iconV);		
			}
			if(json.has("number")){
				packageNumV.setText(json.getString("number"));
			}
			if(json.has("product")){
				lvShangPingQinDan.setVisibility(View.VISIBLE);
				Adapter.setData(json.getJSONArray("product"));
				lvShangPingQinDan.setAdapter(Adapter);
				// Must run after setAdapter, because setPullLvHeight reads the adapter back from
				// the list.
				setPullLvHeight(lvShangPingQinDan);
			}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}

	  @OptionsItem
	  public void homeSelected() {
	    finish();
	  }
	  @Click
	  public void tel(){
		  // Uses whatever number is currently shown for the sender; ACTION_DIAL opens the dialer
		  // with it filled in and does not place the call.
		  String tel = sendPersonMobileV.getText().toString();
		  Intent it = new Intent(Intent.ACTION_DIAL);
		  it.setData(Uri.parse("tel:" + tel));
		  startActivity(it);
	  }
	  /**
	   * Measures each row with measure(0, 0), an unspecified spec, sums the heights and adds one
	   * divider between each pair, e.g. 3 rows of 60 px with 2 px dividers give 180 + 2 × 2 = 184
	   * px. It also replaces the Adapter field with the list's adapter.
	   */
	  private void setPullLvHeight(ListView pull) {
			int totalHeight = 0;
			Adapter = (CommodityListAdpter) pull.getAdapter();

			final int len = Adapter.getCount();
			for (int i = 0; i < len; i++) {
				View listItem = Adapter.getView(i, null, pull);
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
			}

			ViewGroup.LayoutParams params = pull.getLayoutParams();
			params.height = totalHeight
					+ (pull.getDividerHeight() * (pull.getCount() - 1));
			pull.setLayoutParams(params);
		}


	 
}
