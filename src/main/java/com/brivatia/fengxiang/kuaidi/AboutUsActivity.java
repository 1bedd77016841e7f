/*
 * Shows the about screen with an up arrow that closes it; when the shared update flag is set, the
 * version label reads "更新版本" and tapping it opens the stored version URL through a view intent.
 */
package com.brivatia.fengxiang.kuaidi;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.brivatia.fengxiang.kuaidi.util.GlobalVar;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.about_us)
public class AboutUsActivity extends BaseActivity {

	@ViewById
	TextView checkVersion;
	@AfterViews
	public void init() {
		setTitle("关于我们");

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		// The label keeps its layout text and gets no click handler unless the flag was already
		// set when this screen built its views.
		if (GlobalVar.hasNewVersion) {
			checkVersion.setText("更新版本");
			checkVersion.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(GlobalVar.versionUrl)));
				}
			});
		}
	}

	@OptionsItem
	public void homeSelected() {
		finish();
	}
}
