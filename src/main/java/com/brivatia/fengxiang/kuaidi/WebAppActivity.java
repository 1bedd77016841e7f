/*
 * Shows a web page. The url extra goes through RequestFactory.serverUrl into the WebView, the
 * title extra replaces the screen title only when given, and the up arrow finishes the screen.
 */
package com.brivatia.fengxiang.kuaidi;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivatia.fengxiang.kuaidi.http.RequestFactory;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_web_app)
public class WebAppActivity extends BaseActivity {
	@Extra
	String url;
	@Extra
	String title;
	@ViewById
	WebView webView;

	@AfterViews
	public void init() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		if (title != null) {
			setTitle(title);
		}
		// With a WebViewClient set, the WebView loads clicked links itself instead of handing them
		// to a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(RequestFactory.serverUrl(url));
	}

	@OptionsItem
	public void homeSelected() {
		finish();
	}
}
