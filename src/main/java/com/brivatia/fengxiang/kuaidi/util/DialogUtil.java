/*
 * Creates a progress dialog, shows it at once and returns it, so the caller owns the dialog and
 * must dismiss it.
 */
package com.brivatia.fengxiang.kuaidi.util;

import android.app.ProgressDialog;
import android.content.Context;

public class DialogUtil {

    public static ProgressDialog showLoading(Context context, String msg) {
        // A null message falls back to a default "submitting, please wait" text; an empty string
        // is passed through as is.
        if (msg == null) {
            msg = "正在提交，请稍后...";
        }
        ProgressDialog mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage(msg);
        mProgressDialog.show();

        return mProgressDialog;
    }
}
