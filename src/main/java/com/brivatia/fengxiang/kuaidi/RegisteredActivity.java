/*
 * Runs a sign-up screen where the user enters a mobile number, requests an SMS code, picks an
 * avatar, fills in name and password, and submits a multipart registration request. The avatar
 * passes through ImageCapturer, whose callback opens CropImageActivity_ under REQ_CROP;
 * onActivityResult writes the returned bytes to a PNG on external storage and keeps it in imgFile.
 * A successful code request stores the server's code in Code and starts a Timer that counts jishi
 * down through a Handler. The login button posts only when every field passes and the typed code
 * equals Code, then saves the returned id and opens InformationActivity_.
 */
package com.brivatia.fengxiang.kuaidi;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivatia.fengxiang.kuaidi.http.RequestFactory;
import com.brivatia.fengxiang.kuaidi.util.GlobalVar;
import com.brivatia.fengxiang.kuaidi.util.ImageCapturer;
import com.brivatia.fengxiang.kuaidi.util.LogX;
import com.brivatia.fengxiang.kuaidi.util.PatternUtil;
import com.brivatia.fengxiang.kuaidi.util.ToastUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisteredActivity extends BaseActivity {
	private EditText ETpassWord;
	private EditText ETpassWordtoo;
	EditText ETphoneNumber;
	private EditText ETName;
	private EditText ETVerificationcode;
	private Spinner spinner;
	private ArrayAdapter<String> adapter;
	private ImageView ImgLogo;
	private CheckBox licenseCheckBox;
	private TextView license;
	private TextView login;
	Button BtnVerificationcode;
	ImageCapturer mCapture;
	/**
	 * Null until a cropped avatar has been written in onActivityResult; the submit handler refuses
	 * to post while it is null.
	 */
	File imgFile;
	/**
	 * Filled from data.code of the code response; while it is still null, equals(Code) on the
	 * typed text is false, so submitting shows the code-error toast.
	 */
	String Code;
	Timer timer;
	/**
	 * Seconds left on the code button, reset to 60 on each successful code request; the TimerTask
	 * posts the current value before decrementing, so the button shows 60, 59, … and 0 re-enables
	 * it.
	 */
	int jishi = 60;
	/**
	 * Starts true and changes only through the checkbox listener, so the agreement counts as
	 * accepted until the box is unchecked.
	 */
	boolean isLicenseCheckBoxChecked = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registered);
		ImgLogo = (ImageView) findViewById(R.id.ImgLogo);
		ETpassWord = (EditText) findViewById(R.id.ETpassWord);
		ETpassWordtoo = (EditText) findViewById(R.id.ETpassWordtoo);
		ETphoneNumber = (EditText) findViewById(R.id.ETphoneNumber);
		ETName = (EditText) findViewById(R.id.ETName);
		ETVerificationcode = (EditText) findViewById(R.id.ETVerificationcode);
		BtnVerificationcode = (Button) findViewById(R.id.BtnVerificationcode);
		licenseCheckBox = (CheckBox) findViewById(R.id.licenseCheckBox);
		license = (TextView) findViewById(R.id.license);
		license.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 设置下划线
		license.getPaint().setAntiAlias(true); // 设置抗锯齿
		license.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the license page bundled in the app's assets in the in-app web view.
				WebAppActivity_.intent(RegisteredActivity.this).url("file:///android_asset/license.htm").start();
			}
		});
		licenseCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				isLicenseCheckBoxChecked = isChecked;
			}
		});

		login = (TextView) findViewById(R.id.login);
		mCapture = new ImageCapturer(this);
		// The same callback is passed again on each startCapture call from the avatar click.
		mCapture.setCaptureCallback(callback);
		// 下拉框
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		adapter.add("跑腿");
		spinner = (Spinner) findViewById(R.id.spinner);
		spinner.setAdapter(adapter);

		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Checks run in order and stop at the first failure, so only one toast is shown
				// per tap.
				if (ETpassWord.getText().toString().equals("")) {
					ToastUtil.toast("请输入密码");
				} else if (!ETpassWord.getText().toString().equals(ETpassWordtoo.getText().toString())) {
					ToastUtil.toast("两次输入密码不一致");
				} else if (ETName.getText().toString().equals("")) {
					ToastUtil.toast("请输入姓名");
				} else if (imgFile == null) {
					ToastUtil.toast("请上传头像");
				} else if (!isLicenseCheckBoxChecked) {
					ToastUtil.toast("请阅读并同意蜂箱用户协议");
				} else if (ETVerificationcode.getText().toString().equals(Code)) {

					// Reached only when the typed code matches the last code the server returned.
					showLoading("注册中");

					RequestParams rParam = new RequestParams();
					rParam.put("mobile", ETphoneNumber.getText().toString());
					rParam.put("kpassword", ETpassWord.getText().toString());
					rParam.put("vcode", ETVerificationcode.getText().toString());

					try {
						// Attaching a File throws FileNotFoundException if it no longer exists;
						// the dialog is then hidden and the request is not sent.
						rParam.put("avatorfile", imgFile);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						hideLoading();
						ToastUtil.toast("请上传头像");
						return;
					}

					rParam.put("name", ETName.getText().toString());

					RequestFactory.post("http://203.0.113.10/WLGServerVer2/addCourieOrder.do", rParam,
							new JsonHttpResponseHandler() {

						public void onSuccess(JSONObject responseData) {

							hideLoading();

							try {
								// A "code" of "error" shows the server's msg; a missing key throws
								// JSONException, which is only logged, and the loading dialog is
								// already hidden.
								if (responseData.getString("code").equals("error")) {
									ToastUtil.toast(responseData.getString("msg"));
								} else {
									ToastUtil.toast("注册成功");
									LogX.print(responseData.toString());

									// The server's data.id is kept in the "login" preferences;
									// commit writes synchronously before the next screen starts.
									GlobalVar.appContext.getSharedPreferences("login", MODE_PRIVATE).edit()
											.putInt("id", responseData.getJSONObject("data").getInt("id")).commit();
									Intent intent = new Intent();
									intent.putExtra("name", ETName.getText().toString());
									intent.putExtra("mobile", ETphoneNumber.getText().toString());
									intent.putExtra("avatarFile", imgFile.getAbsolutePath());

									intent.setClass(RegisteredActivity.this, InformationActivity_.class);
									startActivity(intent);
									// Finishing means Back from the information screen does not
									// return to registration.
									RegisteredActivity.this.finish();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						public void onFailure(Throwable e, String content) {
							hideLoading();
							ToastUtil.toast("网络异常，请稍后重试");
						}
					});

				} else {
					ToastUtil.toast("验证码错误");
				}
			}
		});

		// 验证码
		BtnVerificationcode.setOnClickListener(new View.OnClickListener() {

			// Created on the UI thread during onCreate, so the Timer thread's messages are handled
			// there; msg.what carries the seconds left, and 0 restores the button and cancels the
			// timer.
			Handler handler = new Handler() {
				public void handleMessage(final android.os.Message msg) {
					if (msg.what == 0) {
						BtnVerificationcode.setEnabled(true);
						BtnVerificationcode.setText("发送验证码");
						timer.cancel();
					} else {
						BtnVerificationcode.setText(msg.what + "秒");
					}
				}
			};

			@Override
			public void onClick(View arg0) {
				if (ETphoneNumber.getText().toString().equals("")) {
					ToastUtil.toast("请输入手机号");
				} else if (!PatternUtil.isMobile(ETphoneNumber.getText().toString())) {
					ToastUtil.toast("手机号码格式不正确");
				} else {
					RequestParams rParam = new RequestParams();
					rParam.put("mobile", ETphoneNumber.getText().toString());
					RequestFactory.post("http://203.0.113.10/WLGServerVer2/getVcode.do", rParam,
							new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(JSONObject responseData) {
							ToastUtil.toast("验证码下发成功");
							jishi = 60;
							BtnVerificationcode.setEnabled(false);
							// Cancelling the earlier timer keeps repeated successful requests from
							// running two countdowns that both decrement jishi.
							if (timer != null) {
								timer.cancel();
							}
							timer = new Timer();
							// Zero delay and 1000 ms period: 60 is posted at once and 0 about 60
							// seconds later, for 61 messages in all.
							timer.schedule(new TimerTask() {
								@Override
								public void run() {
									handler.sendEmptyMessage(jishi--);
								}
							}, 0, 1000);

							try {
								// If data or code is missing, the exception is logged and Code
								// keeps its previous value.
								JSONObject dataObj = responseData.getJSONObject("data");
								Code = dataObj.getString("code");
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}

					});
				}
			}
		});

		// 选择职业
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			// 覆写onItemSelected()与onNothingSelected()
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				parent.getItemAtPosition(position).toString();
			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		ImgLogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mCapture.startCapture(callback);
			}
		});

	}

	/**
	 * A captured file is sent to the crop screen by absolute path; its result returns under
	 * REQ_CROP.
	 */
	ImageCapturer.CaptureResultCallback callback = new ImageCapturer.CaptureResultCallback() {
		@Override
		public void onResult(File file) {
			Intent intent = new Intent(RegisteredActivity.this, CropImageActivity_.class);
			intent.putExtra("file", file.getAbsolutePath());
			startActivityForResult(intent, REQ_CROP);
		}

		@Override
		public void onResult(Bitmap bmp) {

		}
	};

	/**
	 * Request code that onActivityResult uses to tell a crop result from other results.
	 */
	public static final int REQ_CROP = 400;

	@Override
	public void onDestroy() {
		// Cancelling here stops the TimerTask from posting to the handler after the screen is
		// gone.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to ImageCapturer first so it can finish its own capture request, which
		// then fires the callback and starts the crop.
		mCapture.onCaptureResult(requestCode, resultCode, data);

		if (requestCode == REQ_CROP && resultCode == RESULT_OK) {
			byte[] bmpData = data.getByteArrayExtra("data");

			// A random UUID in the name gives each crop its own file in the external storage root.
			File file = new File(Environment.getExternalStorageDirectory(),
					"tempFile" + UUID.randomUUID().toString() + ".png");
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file);
				fos.write(bmpData);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// Returning before the assignment keeps the previous avatar file and image when
				// the write fails.
				return;
			} catch (IOException e) {
				e.printStackTrace();
				return;
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// Set only after the bytes were written, so a successful write always backs the path
			// shown in ImgLogo.
			this.imgFile = file;
			AvatarManager.setAvatar(ImgLogo, imgFile.getAbsolutePath());
		}
	}
}
