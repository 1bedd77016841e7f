package com.brivatia.fengxiang.kuaidi.jpush;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brivatia.fengxiang.kuaidi.db.DataHelper;
import com.brivatia.fengxiang.kuaidi.db.Inbox;
import com.brivatia.fengxiang.kuaidi.db.MsgBatch;
import com.brivatia.fengxiang.kuaidi.db.MsgInformation;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;

public final class MyReceiver_
        extends MyReceiver
{

    private Context context_;

    private void init_() {
        dataHelper_ = OpenHelperManager.getHelper(context_, DataHelper.class);
        try {
            inboxDao = RuntimeExceptionDao.createDao(dataHelper_.getConnectionSource(), Inbox.class);
        } catch (SQLException e) {
            Log.e("MyReceiver_", "Could not create DAO inboxDao", e);
        }
        try {
            msgBatchDao = RuntimeExceptionDao.createDao(dataHelper_.getConnectionSource(), MsgBatch.class);
        } catch (SQLException e) {
            Log.e("MyReceiver_", "Could not create DAO msgBatchDao", e);
        }
        try {
            msgDao = RuntimeExceptionDao.createDao(dataHelper_.getConnectionSource(), MsgInformation.class);
        } catch (SQLException e) {
            Log.e("MyReceiver_", "Could not create DAO msgDao", e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        context_ = context;
        init_();
        super.onReceive(context, intent);
    }

    private DataHelper dataHelper_;

}
