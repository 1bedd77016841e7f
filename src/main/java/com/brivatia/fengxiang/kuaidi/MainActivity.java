/*
 * Hosts the main screen: a ViewPager with store, receive and message fragments, driven by a custom
 * bar of three icon TextViews. onCreate checks connectivity and sends users with no cached mobile
 * to the login screen. init then builds the pages, asks the server for a newer version and jumps
 * to the page given by the tab extra. Tab clicks and page swipes both repaint the icons so the
 * current page is highlighted. Back must be pressed twice within two seconds; the second press
 * reports the exit to the server and closes the activity.
 */
package com.brivatia.fengxiang.kuaidi;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.brivatia.fengxiang.kuaidi.adapter.TabPagerAdapter;
import com.brivatia.fengxiang.kuaidi.fragment.MsgFragment_;
import com.brivatia.fengxiang.kuaidi.fragment.ReceiveFragment_;
import com.brivatia.fengxiang.kuaidi.fragment.StoreFragment;
import com.brivatia.fengxiang.kuaidi.fragment.StoreFragment_;
import com.brivatia.fengxiang.kuaidi.http.RequestFactory;
import com.brivatia.fengxiang.kuaidi.util.GlobalVar;
import com.brivatia.fengxiang.kuaidi.util.ToastUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_main)
public class MainActivity extends SherlockFragmentActivity implements
		ActionBar.TabListener,ViewPager.OnPageChangeListener {
	/**
	 * Because it is static, every instance shares it; onTabSelected compares against it to skip
	 * moving the pager to the page already recorded.
	 */
	static int tabIndex;
	ActionBar mActionBar;
	/**
	 * Each fragment receives one of these labels as its arg, and the index order matches the pager
	 * positions 0 to 2 used by onPageSelected and tabClick.
	 */
	public static final String[] TABS = { "存件", "收件", "消息" };
	List<Fragment> mFragmentList = new ArrayList<Fragment>();

	@ViewById(R.id.viewPager)
	ViewPager mViewPager;
	@ViewById
	TextView storeIcon,receiveIcon,msgIcon;

	/**
	 * The launching intent supplies this value; 0 leaves the pager on its default first page, so
	 * only nonzero values are applied.
	 */
	@Extra
	int tab = 1; // 初始显示为收件

	StoreFragment hFragment;
	
	// Clears the "press back again" state after the delay
	Handler backHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			isBackReady = false;
		};
	};
	
	/**
	 * The first back press sets this and backHandler clears it two seconds later; a second press
	 * while it is true exits.
	 */
	boolean isBackReady = false;
	@Override
	public void onBackPressed() {
		if(isBackReady)
		{
			sendExitReq();
		}
		else{
			isBackReady = true;
			ToastUtil.toast("再按一次退出程序");
			// Example: back at t=0 shows the toast and arms exit; back again at t=1.5s calls
			// sendExitReq, while at t=2.5s the flag is already false and the toast shows again.
			backHandler.sendEmptyMessageDelayed(0, 2000);
		}
		
	}
	
	/**
	 * Sends the stored user id to the exit endpoint, or "0" when none is saved. Unless the server
	 * answers code error, the session is marked logged out. The activity finishes on success, on
	 * failure and after a JSON parse error alike.
	 */
	private void sendExitReq()
	{
		RequestParams rParam = new RequestParams();
		rParam.put("userid",""+GlobalVar.appContext.getSharedPreferences("login", MODE_PRIVATE).getInt("id", 0));
		RequestFactory.post(RequestFactory.EXIT_APP,rParam, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode,JSONObject response) {
				try {
					if(!response.getString("code").equals("error"))
					{
						getSharedPreferences("login", MODE_PRIVATE).edit().putString("isLogin", "0").commit();
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				finish();
			};

			@Override
			public void onFailure(Throwable e, String content) {
				finish();
			}
			
		});
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActionBar = getSupportActionBar();
		mActionBar.hide();
		
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network this yields false instead of calling isConnected on null.
        GlobalVar.isNetworkConnected = activeNetInfo == null ? false : activeNetInfo.isConnected();
        String cacheMobile = getSharedPreferences("login",
					Context.MODE_PRIVATE).getString("mobile", null);
		// No cached mobile means no saved login, so the login screen is started and this activity
		// closed.
		if (cacheMobile == null) {
			Intent i = new Intent(this, LoginActivity_.class);
			startActivity(i);
			finish();
		}
	}

	@Click
	public void settings() {
		Intent i = new Intent(this,MoreActivity_.class);
		startActivity(i);
	}
	
	@AfterViews
	public void init() {
		// Fragments are added in TABS order, so list index equals both the pager position and the
		// tab value used by switchTab.
		Fragment fragment = new StoreFragment_();
		Bundle data = new Bundle();
		data.putString("arg", TABS[0]);
		fragment.setArguments(data);
		mFragmentList.add(fragment);
		
		fragment = new ReceiveFragment_();
		data = new Bundle();
		data.putString("arg", TABS[1]);
		fragment.setArguments(data);
		mFragmentList.add(fragment);
		fragment = new MsgFragment_();
		data = new Bundle();
		data.putString("arg", TABS[2]);
		fragment.setArguments(data);
		mFragmentList.add(fragment);
		
		mViewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(),
				mFragmentList));
		mViewPager.setOnPageChangeListener(this);
		this.checkUpdate();
		if( tab != 0){
			switchTab(tab);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The stored intent is replaced before tab is read, so later getIntent calls see the new
		// one.
		setIntent(intent);
		if (tab != 0) {
			switchTab(tab);
		}
	}

	private void switchTab(int tab) {
		mViewPager.setCurrentItem(tab);
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction arg1) {

	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction arg1) {
		// The pager moves only when the selected tab differs from the last recorded index, and
		// then the index is updated.
		if(tabIndex != tab.getPosition())
		{
			mViewPager.setCurrentItem(tab.getPosition());
			tabIndex = tab.getPosition();
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction arg1) {

	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int tab) {
		// All three icons are reset to their plain drawables first, so only the selected position
		// ends up highlighted; a position outside 0 to 2 leaves all of them plain.
		storeIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.menu_guizi, 0, 0);
		receiveIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.cunjian, 0, 0);
		msgIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.menu_xiaox, 0, 0);
		switch(tab) {
		case 0:
			storeIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.menu_guizi_o, 0, 0);
			break;
		case 1:
			receiveIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.cunjian_on, 0, 0);
			break;
		case 2:
			msgIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.menu_xiaox_o, 0, 0);
			break;
		}
	}
	
	@Click({R.id.storeTab,R.id.receiveTab,R.id.msgTab})
	public void tabClick(View view) {
		storeIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.menu_guizi, 0, 0);
		receiveIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.cunjian, 0, 0);
		msgIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.menu_xiaox, 0, 0);

		// The clicked view's id picks both the page index and its highlighted icon. setCurrentItem
		// then moves the pager, and if the page changes, onPageSelected repaints the same icons.
		switch (view.getId()) {
		case R.id.storeTab:
			tab = 0;
			storeIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.menu_guizi_o, 0, 0);
			break;
		case R.id.receiveTab:
			tab = 1;
			receiveIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.cunjian_on, 0, 0);
			break;
		case R.id.msgTab:
			tab = 2;
			msgIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.menu_xiaox_o, 0, 0);
			break;
		}
		
		mViewPager.setCurrentItem(tab);
	}

	/**
	 * Posts the installed versionCode with a fixed client tag to the version service. When the
	 * reply's first data entry carries a higher version, it records the update URL in GlobalVar
	 * and offers a dialog to open it.
	 */
	private void checkUpdate() {
		RequestParams rParam = new RequestParams();
		PackageManager pm = MainActivity.this.getPackageManager(); 
		PackageInfo info = null;  
		try {  
		    info = pm.getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);  
		} catch (PackageManager.NameNotFoundException e) {  
		    e.printStackTrace();  
		}  
		
		rParam.put("version", info.versionCode+"");
		rParam.put("client", "Android2");
		RequestFactory.post("http://203.0.113.10/WLGServerVer2/checkversion.do", rParam, new JsonHttpResponseHandler(){

			@Override
			public void onSuccess(JSONObject resp) {
				try {
					if(resp.getString("code").equals("OK"))
					{
						JSONObject json = resp.getJSONArray("data").getJSONObject(0);
						int version = json.getInt("version");
						PackageManager pm = MainActivity.this.getPackageManager(); 
						PackageInfo info = null;  
						try {  
						    info = pm.getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);  
						} catch (PackageManager.NameNotFoundException e) {  
						    e.printStackTrace();  
						}  
						// Example: with installed 5 and server 7 the dialog shows; with server 5
						// or 4 nothing happens.
						if(info.versionCode < version)
						{
							GlobalVar.hasNewVersion = true;
							String url = json.getString("url");
							GlobalVar.versionUrl = url;
							String content = json.getString("conten");
							AlertDialog dialog = new  AlertDialog.Builder(MainActivity.this)
								.setTitle("发现新版本")
								.setMessage(content)
								.setPositiveButton("升级",new DialogInterface.OnClickListener()  
						        {  
						            @Override  
						            public void onClick(DialogInterface dialog,  
						                    int which)  
						            {  
						            	// The URL is read from GlobalVar at click time, which
						            	// holds the value stored above.
						            	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(GlobalVar.versionUrl));
						            	startActivity(intent);
						            }  
						        })  
						        .setNegativeButton("忽略", null)
						        .create();
							dialog.show();
							
						}
						
					}
				}catch(JSONException e)
				{
					// A missing key or malformed reply ends here, and no dialog is shown.
					e.printStackTrace();
				}
			}
			
		});
	}
	
}
