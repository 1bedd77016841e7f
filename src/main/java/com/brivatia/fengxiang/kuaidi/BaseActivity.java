/*
 * Base screen that gives subclasses one loading dialog reference: showLoading creates and shows a
 * new dialog, replacing the field, and hideLoading dismisses the one created last.
 */
package com.brivatia.fengxiang.kuaidi;

import android.app.ProgressDialog;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

public class BaseActivity extends SherlockActivity {
	protected ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void showLoading(String msg) {
		// A null message also falls through to the default, because equals is called on the
		// literal and does not throw.
		if ("".equals(msg) || msg == null) {
			msg = "正在加载...";
		}
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(msg);
		mProgressDialog.show();
	}
	
	public void showLoading() {
		showLoading(null);
	}

	public void hideLoading() {
		// Returns quietly when no dialog was ever shown or the dialog has no window.
		if (null == mProgressDialog || null == mProgressDialog.getWindow()) {
			return;
		}
		mProgressDialog.dismiss();
	}

}
