/*
 * Resets a password by SMS code: the user requests a code for a mobile number, then sends it with
 * a new password. A successful code request disables the send button and starts a timer that posts
 * one countdown message per second to the handler. The handler shows the seconds left and, at 0,
 * re-enables the button. The code returned in the reply is kept in Code, and the reset request is
 * sent only when the typed code matches it. The timer is cancelled when a new countdown starts,
 * when the count reaches zero, and in onDestroy.
 */
package com.brivatia.fengxiang.kuaidi;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brivatia.fengxiang.kuaidi.http.RequestFactory;
import com.brivatia.fengxiang.kuaidi.util.PatternUtil;
import com.brivatia.fengxiang.kuaidi.util.ToastUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 忘记密码
 */
public class ForgotpasswordActivity extends BaseActivity  {
	
	private TextView Login;
	private EditText newPassWord;
	private EditText newPassWordtwo;
	private EditText ETverificationCode;
	EditText PhoneNumber;
	Button BtnVerificationCode;
	Timer timer;
	String Code;
	/**
	 * Seconds left in the countdown; it is reset to 60 on each successful code request.
	 */
	int jishi = 60;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("忘记密码");
		setContentView(R.layout.activity_forgotpassword);
		Login = (TextView)findViewById(R.id.login);//修改密码
		newPassWord = (EditText)findViewById(R.id.newPassWord);//新密码
		newPassWordtwo = (EditText)findViewById(R.id.newPassWordtwo);//重复密码
		PhoneNumber = (EditText)findViewById(R.id.PhoneNumber);//手机号码
		ETverificationCode = (EditText)findViewById(R.id.ETverificationCode);//验证码
		BtnVerificationCode = (Button)findViewById(R.id.BtnVerificationCode);
		
		
			//验证码
		BtnVerificationCode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (PhoneNumber.getText().toString().equals("")) {
						ToastUtil.toast("请输入手机号");
					
				}else if (!PatternUtil.isMobile(PhoneNumber.getText().toString())) {
					ToastUtil.toast("手机号码格式不正确");
				}else {
					
					RequestParams rParam = new RequestParams();
					rParam.put("mobile", PhoneNumber.getText().toString());
					RequestFactory.post("http://203.0.113.10/WLGServerVer2/getVcode.do", rParam,new JsonHttpResponseHandler(){
						public void onSuccess(JSONObject resp) {
							ToastUtil.toast("验证码下发成功");
							jishi = 60;
							BtnVerificationCode.setEnabled(false);
							// Any earlier timer is cancelled so that only one task decrements
							// jishi.
							if (timer != null) {
								timer.cancel();
							}
							timer = new Timer();
							timer.schedule(new TimerTask() {
								
								@Override
								public void run() {
									// The timer thread cannot touch views, so each value goes to
									// the handler, which is created with the activity on the main
									// thread. The first run, at delay 0, sends 60, then 59, and so
									// on down to 0.
									handler.sendEmptyMessage(jishi--);
								}
							}, 0, 1000);
							 JSONObject data;
							try {
								// If data or code is missing, Code keeps its previous value, null
								// at first, and a non-empty typed code never matches null.
								data = resp.getJSONObject("data");
								Code = data.getString("code");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						};
					});
				}
			}
		});
		
		
		//修改密码登录
		Login.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				String newPwd = newPassWord.getText().toString();//新密码  
				String repeatPwd = newPassWordtwo.getText().toString();//重复密码
				String mobile = PhoneNumber.getText().toString();//手机号码
				String vcode = ETverificationCode.getText().toString();//验证码
				//验证两次输入 密码是否一致
				if (!newPwd.equals(repeatPwd)) {
					ToastUtil.toast("两次输入密码不一致");
				}else if (mobile.equals("")) {
					ToastUtil.toast("手机号不能为空");
				}else if (vcode.equals("")) {
					ToastUtil.toast("验证码不能为空");
				}else if (!vcode.equals(Code)) {
					ToastUtil.toast("验证码错误");
				}else {
					showLoading();
					RequestParams rParam = new RequestParams();
					rParam.put("mobile",mobile);
					rParam.put("password",newPwd);
					rParam.put("vcode",vcode);
					RequestFactory.post("http://203.0.113.10/WLGServerVer2/addCourieOrder.do", rParam,
							new JsonHttpResponseHandler() {
								public void onSuccess(JSONObject resp) {
									hideLoading();
									// A reply whose code is "error" shows the server's msg and
									// keeps the screen open; any other reply counts as success and
									// closes it.
									if ("error".equals(resp.optString("code"))) {
										ToastUtil.toast(resp.optString("msg"));
									}else {
										ToastUtil.toast("修改成功");
										finish();
									}
								}
								public void onFailure(Throwable e, String content) {
									hideLoading();
									ToastUtil.toast("网络异常，请稍后重试");
								}
							});
				}
			}
		});
	}
	@Override
	public void onDestroy() {
	if(null != timer){
		timer.cancel();
	}
		super.onDestroy();
	}
	//计时
    Handler handler = new Handler(){  
        @Override
        public void handleMessage(Message msg) {  
            // msg.what carries the seconds left; 0 ends the countdown by restoring the button and
            // stopping the timer.
            if(msg.what == 0){  
                BtnVerificationCode.setEnabled(true);  
                BtnVerificationCode.setText("发送验证码");  
                timer.cancel();  
            }else{  
                BtnVerificationCode.setText(msg.what+"秒");  
            }  
        };  
    };  
}
