/*
 * Shows the login QR code image whose server-relative path is the "qrImage" key of the profile
 * JSON cached under "data" in the "login" preferences, loaded from RequestFactory's image folder
 * into iconV.
 */
package com.brivatia.fengxiang.kuaidi;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ImageView;

import com.brivatia.fengxiang.kuaidi.http.RequestFactory;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_qrcode)
public class QRCodeActivity extends BaseActivity {
	@ViewById
	ImageView iconV;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		setTitle("二维码登陆");
	}

	@OptionsItem
	public void homeSelected() {
		finish();
	}
	
	@AfterViews
	public void init(){
		SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE); 
		try {
			// The "{}" default means no cached profile; getString then throws, the catch logs it,
			// and iconV stays empty.
			JSONObject json = new JSONObject(sp.getString("data", "{}"));
			ImageLoader.getInstance().displayImage(RequestFactory.SERVER_IMAGE_FOLDER + json.getString("qrImage"), iconV);			
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
}
