/*
 * Logs a courier in with a mobile number and password and routes them to the next screen. login
 * checks that both fields are filled, then posts them with the client type and the stored
 * "isLogin" marker. When the reply code is "OK", the first record of its data array is saved both
 * through PreferencesUtil and into the "login" preferences, and the device is registered for push
 * with the mobile as alias. Users whose record has a "bank" key go to the main screen, and others
 * are sent to the information form with their name, mobile and image. Two other clicks open the
 * registration and password-reset screens.
 */
package com.brivatia.fengxiang.kuaidi;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.brivatia.fengxiang.kuaidi.http.RequestFactory;
import com.brivatia.fengxiang.kuaidi.util.LogX;
import com.brivatia.fengxiang.kuaidi.util.PreferencesUtil;
import com.brivatia.fengxiang.kuaidi.util.ToastUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashSet;
import java.util.Set;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Fullscreen;
import org.androidannotations.annotations.NoTitle;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@NoTitle
@Fullscreen
@EActivity(R.layout.activity_login)
public class LoginActivity extends BaseActivity {
	@ViewById
	TextView Registered;
	@ViewById
	TextView ForgotPassword;
	@ViewById
	EditText mobileV;
	@ViewById
	EditText pwdV;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle("蜂箱登陆");		
	}

	@Click
	public void Registered() {
		Intent intent = new Intent();
		intent.setClass(this, RegisteredActivity.class);
		startActivity(intent);
	}

	@Click
	public void ForgotPassword() {
		Intent intent = new Intent();
		intent.setClass(this, ForgotpasswordActivity.class);
		startActivity(intent);
	}

	/**
	 * Blank fields are reported on the field itself, and the mobile is checked first.
	 */
	@Click
	public void login() {
		final String mobile = mobileV.getText().toString();
		final String pwd = pwdV.getText().toString();
		if (mobile.length() == 0) {
			mobileV.setError("手机号码不能为空");
		} else if (pwd.length() == 0) {
			pwdV.setError("密码不能为空");
		} else {
			showLoading("正在登陆");
			RequestParams rParam = new RequestParams();
			rParam.put("mobile", mobile);
			rParam.put("kpassword", pwd);
			rParam.put("type", "Android");
			// Defaults to "0" when nothing has been stored yet. After a successful login "1" is
			// written, so later attempts send "1".
			String isLogin = this
					.getSharedPreferences("login", MODE_PRIVATE)
					.getString("isLogin", "0");
			if (isLogin != null) {
				rParam.put("isLogin", isLogin);
			}
			RequestFactory.post("http://203.0.113.10/WLGServerVer2/checkCourieLogin.do", rParam,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(JSONObject response) {
							try {
								hideLoading();
								// Any code other than "OK" is treated as failure and shown through
								// the server's "msg".
								if (response.getString("code").equals("OK")) {
									LogX.print(response.toString());
									JSONArray data = response
											.getJSONArray("data");
									JSONObject JSONData = data.getJSONObject(0);
									int id = JSONData
											.getInt("id");
									PreferencesUtil.saveLoginInfo(mobile, id);
									// Stores the login record under the keys read elsewhere: "id"
									// for form submits and "isAuto", taken from f5 with any
									// non-zero value meaning true, for the auto toggle.
									LoginActivity.this
											.getSharedPreferences(
													"login",
													MODE_PRIVATE)
											.edit()
											.putString(
													"mobile",
													mobile)
											.putString(
													"pwd",
													pwd)
											.putString(
													"data",
													JSONData.toString())
											.putInt("stype",
													JSONData.getInt("stype"))
											.putInt("id",
													id)
											.putBoolean("isAuto",
													JSONData.getInt("f5")!=0)
											.putString("isLogin",
													"1").commit();
									// Registers a fixed push tag together with the mobile as
									// alias.
									Set<String> set=new HashSet<String>();
									set.add("fxxt");
									JPushInterface.setAliasAndTags(LoginActivity.this, mobile, set);
									LoginActivity.this.finish();
									// A record without a "bank" key counts as not yet completed,
									// so the user is sent to fill in their personal details
									// instead of the main screen.
									if (JSONData.has("bank")) {
										startActivity(new Intent(LoginActivity.this, MainActivity_.class));
									} else {
										Intent intent = new Intent(LoginActivity.this,
												InformationActivity_.class);
										intent.putExtra("name",
												JSONData.getString("name"));
										intent.putExtra("mobile", mobile);
										intent.putExtra("image",JSONData.getString("image"));
										intent.putExtra(
												"isAuto",
												JSONData.getInt("f5")==0?false:true);
										LoginActivity.this.startActivity(intent);
										ToastUtil.toast("请完善个人信息");
									}
								} else {
									ToastUtil.toast(response.getString("msg"));
								}
							} catch (JSONException e) {
								
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(Throwable e, String content) {
							hideLoading();
							ToastUtil.toast("网络异常，请稍后重试");
						}
					});
		}

	}
}
