/*
 * Shows one stored parcel's details from a JSON string passed in the data extra.
 * AndroidAnnotations injects the extra and views, then calls init once the views are bound; the up
 * button and both call buttons are wired through its annotations.
 */
package com.brivatia.fengxiang.kuaidi;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brivatia.fengxiang.kuaidi.util.DateUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_store_details)
public class StoreDetailsActivity extends BaseActivity {

	/**
	 * JSON text with keys mobile, company, orderno, type, cdate and address, plus optional cdate2
	 * and gqdate.
	 */
	@Extra
	public String data;

	@ViewById
	TextView orderNoV;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		setTitle("存件详情");
	}

	@ViewById
	TextView mobileV;

	@ViewById
	TextView deliverCompV;

	@ViewById
	TextView statusV;

	@ViewById
	TextView storePositionV;

	@ViewById
	TextView storeTimeV;

	@ViewById
	TextView getTimeV;

	@ViewById
	TextView deadLineTimeV;

	@AfterViews
	public void init() {
		try {
			JSONObject dataObj = new JSONObject(data);

			mobileV.setText(dataObj.getString("mobile"));
			deliverCompV.setText(dataObj.getString("company"));
			orderNoV.setText(dataObj.getString("orderno"));

			int type = dataObj.getInt("type");
			// Types 1 to 3 set status text and color; any other type leaves the text unchanged and
			// the color at 0, which is fully transparent.
			int typeTextColor = 0;
			switch (type) {
			case 1:
				statusV.setText("待取件");
				typeTextColor = Color.parseColor("#ffcc01");
				break;
			case 2:
				statusV.setText("已取件");
				typeTextColor = Color.parseColor("#019485");
				break;
			case 3:
				statusV.setText("已过期");
				typeTextColor = Color.parseColor("#818180");
				break;
			default:
				break;
			}
			statusV.setTextColor(typeTextColor);

			storeTimeV.setText(DateUtil.formatMinDate(dataObj.getLong("cdate")));
			storePositionV.setText(dataObj.getString("address"));

			// A missing cdate2 hides the pickup time, and a missing gqdate hides the deadline.
			if (dataObj.has("cdate2")) {
				getTimeV.setText(DateUtil.formatMinDate(dataObj.getLong("cdate2")));
			} else {
				getTimeV.setVisibility(View.GONE);
			}

			if (dataObj.has("gqdate")) {
				deadLineTimeV.setText(DateUtil.formatMinDate(dataObj.getLong("gqdate")));
				deadLineTimeV.setVisibility(View.VISIBLE);
			} else {
				deadLineTimeV.setVisibility(View.GONE);
			}

		} catch (JSONException e) {
			// Any missing required key stops filling at that point, leaving fields set earlier in
			// place.
			e.printStackTrace();
		}
	}

	/**
	 * AndroidAnnotations binds a method named homeSelected to the action bar up item.
	 */
	@OptionsItem
	public void homeSelected() {
		this.finish();
	}

	@Click({ R.id.callBtn, R.id.callBtnBottom })
	public void call() {
		String number = mobileV.getText().toString();

		// ACTION_DIAL only opens the dialer with the number filled in; the user must still place
		// the call.
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel://" + number));
		startActivity(intent);

	}

}
