/*
 * Shows the courier's profile from the cached login JSON and links to profile, QR code, sharing,
 * about, feedback, account and withdrawal screens. Each onResume logs in again with the saved
 * mobile and password; a successful reply rewrites the login preferences, and setData redraws the
 * header from them. Quitting reports the exit to the server, clears the login preferences except a
 * fresh isLogin flag, and opens the login screen.
 */
package com.brivatia.fengxiang.kuaidi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivatia.fengxiang.kuaidi.http.RequestFactory;
import com.brivatia.fengxiang.kuaidi.util.GlobalVar;
import com.brivatia.fengxiang.kuaidi.util.LogX;
import com.brivatia.fengxiang.kuaidi.util.ToastUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_more)
public class MoreActivity extends BaseActivity{

	@ViewById
	ImageView iconV;
	@ViewById
	TextView mobileV,nameV,money;
	
	@AfterViews
	public void init() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
		setTitle("更多");
		setData();
	}
	
	/**
	 * Fills the header from the data JSON saved at login; a missing required key stops filling at
	 * that point and is only logged.
	 */
	private void setData()
	{
		SharedPreferences sp = getSharedPreferences("login",
				Context.MODE_PRIVATE);
		try {
			JSONObject data = new JSONObject(sp.getString("data", null));
			LogX.print(data.toString());
			String mobile = data.getString("mobile");
			if(mobile!= null)
			{
				mobileV.setText(mobile);
			}
			money.setText("账户余额：¥"+data.getString("accounts"));
			// Example: name A with kdname B displays A(B); without kdname it displays just A.
			if(data.has("kdname"))
			{
				nameV.setText(data.getString("name")+"("+data.getString("kdname")+")");
			}
			else{
				nameV.setText(data.getString("name"));
			}
			if(data.has("image"))
			{
				AvatarManager.setHttpAvatar(iconV,data.getString("image"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Re-sends the saved credentials to refresh the cached profile. Only an OK reply changes
	 * stored data; any other code shows the server's msg.
	 */
	private void login() {
		RequestParams rParam = new RequestParams();
		final SharedPreferences sp = getSharedPreferences("login",
				Context.MODE_PRIVATE);
		final String mobile = sp.getString("mobile", null);
		final String pwd = sp.getString("pwd", null);
		rParam.put("mobile", mobile);
		rParam.put("kpassword", pwd);
		rParam.put("type", "Android");
		RequestFactory.post("http://203.0.113.10/WLGServerVer2/checkCourieLogin.do",rParam, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject resp) {
				try {
					// The loading indicator is hidden before the reply is inspected, so it goes
					// away on both OK and error codes.
					hideLoading();
					if(resp.getString("code").equals("OK"))
					{
						JSONObject data = resp.getJSONArray("data").getJSONObject(0);
						int id = data.getInt("id");
						// Stores the first data entry whole, plus stype and id, which the exit
						// request and account pages read back.
						getSharedPreferences("login",
								Context.MODE_PRIVATE)
								.edit()
								.putString("mobile", mobile)
								.putString("pwd", pwd)
								.putString("data",data.toString())
								.putInt("stype",data.getInt("stype"))
								.putInt("id",id)
								.commit();
						setData();
					}
					else{
						ToastUtil.toast(resp.getString("msg"));
					}
				}catch(JSONException e)
				{
					e.printStackTrace();
				}
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Running login here keeps balance and name current whenever the screen returns to the
		// foreground.
		login();
	}

	@OptionsItem
    public void homeSelected() {
        finish();
    }
	
	@Click
	public void person()
	{
		Intent intent = new Intent(this, PersonCenterActivity_.class);
		startActivity(intent);
	}
	
	@Click
	public void qrcode()
	{
		Intent intent = new Intent(this, QRCodeActivity_.class);
		startActivity(intent);
	}
	
	@Click
	public void share()
	{
		Intent intent=new Intent(Intent.ACTION_SEND);  
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, "蜂箱分享"); 
		intent.putExtra(Intent.EXTRA_TEXT, "这个app很不错，大家快来下载试用吧"); 
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
		// Shares plain text through the system chooser, titled with this activity's title.
		startActivity(Intent.createChooser(intent, getTitle()));
	}

	@Click
	public void aboutus()
	{
		Intent intent = new Intent(this, AboutUsActivity_.class);
		startActivity(intent);
	}
	
	@Click
	public void feedback()
	{
		Intent intent = new Intent(this, WebAppActivity_.class);
		// The feedback page identifies the user by mobile, while the account pages below use the
		// numeric id.
		intent.putExtra("url", "http://203.0.113.10/WLGServerVer2/page/OpList.do?userid=" + getSharedPreferences("login", Context.MODE_PRIVATE).getString("mobile", null));
		intent.putExtra("title", "意见反馈");
		startActivity(intent);
	}
	
	@Click
	public void quit()
	{
		sendExitReq();
	}
	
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
						// Clearing first removes every login key; isLogin is then written back as
						// 0, so it is the only key left.
						getSharedPreferences("login", MODE_PRIVATE).edit().clear().commit();
						getSharedPreferences("login", MODE_PRIVATE).edit().putString("isLogin", "0").commit();
						LoginActivity_.intent(MoreActivity.this).start();
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
					
			};
			
		});
	}
	
	@Click
	public void accountManage()
	{
		Intent intent = new Intent(this, WebAppActivity_.class);
		intent.putExtra("title", "账户管理");
		int userId = GlobalVar.appContext.getSharedPreferences("login", MODE_PRIVATE).getInt("id", 0);
		// The id defaults to 0 when none is saved.
		intent.putExtra("url", "http://203.0.113.10/WLGServerVer2/page/Money.do?userid="+userId+"&type=courier");
		startActivity(intent);
	}
	
	@Click
	public void checkOut()
	{
		Intent intent = new Intent(this, WebAppActivity_.class);
		intent.putExtra("title", "提现");
		int userId = GlobalVar.appContext.getSharedPreferences("login", MODE_PRIVATE).getInt("id", 0);
		intent.putExtra("url", "http://203.0.113.10/WLGServerVer2/page/Moneyout.do?userid="+userId+"&type=courier");
		startActivity(intent);
	}
	
}
