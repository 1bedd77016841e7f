/*
 * Backs a ListView of order rows held as JSON objects, in one of three list modes fixed at
 * construction. setData replaces the rows and addData appends to them, and each then asks the list
 * to redraw. For each row, getView reads expresstype ("1", "2" or "3") to pick the title suffix
 * and a per-status badge, then lets the mode override the badge and the time line. In waiting
 * mode, errand rows of type 2 and 3 start a per-row Handler countdown to the row's senddate. That
 * Handler is bound to the looper of the thread calling getView.
 */
package com.brivatia.fengxiang.kuaidi.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivatia.fengxiang.kuaidi.MyApplication;
import com.brivatia.fengxiang.kuaidi.R;
import com.brivatia.fengxiang.kuaidi.util.DateUtil;
import com.brivatia.fengxiang.kuaidi.util.ViewUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceiveListAdapter extends BaseAdapter {
    /**
     * 抢单的列表
     */
    public static final int MODE_DEAL = 1;
    /**
     * 待接单的列表
     */
    public static final int MODE_WAITING = 0;
    /**
     * 完成的列表
     */
    public static final int MODE_FINISH = 2;
    /**
     * One of MODE_WAITING, MODE_DEAL or MODE_FINISH. It is read on every getView call, so changing
     * it takes effect on the next redraw.
     */
    public int mode;
    /**
     * Rows as JSON objects, where a list position maps directly to an index. setData replaces this
     * array and addData appends to it.
     */
    JSONArray array = new JSONArray();
    Context context;
    int jishi = 60;
    private Timer timer;

    public ReceiveListAdapter(Context context, int mode) {
        this.context = context;
        this.mode = mode;
    }

    @Override
    public int getCount() {
        return array.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns null when the position is out of range or the element is not a JSON object,
        // because the JSONException is only printed.
        JSONObject jsonObject = null;
        try {
            jsonObject = array.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public long getItemId(int position) {

        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row view is inflated on every call and convertView is never reused. Each row
        // therefore owns its views and, in waiting mode, its own countdown Handler.
        final View v = LayoutInflater.from(context).inflate(R.layout.receive_item, null);
        final TextView statusV = (TextView) v.findViewById(R.id.statusV);
        final TextView timeV = (TextView) v.findViewById(R.id.timeV);
        TextView nameV = (TextView) v.findViewById(R.id.nameV);
        TextView numV = (TextView) v.findViewById(R.id.numV);
        ImageView iconV = (ImageView) v.findViewById(R.id.iconV);
        // Any missing or mistyped field throws JSONException, which skips the rest of the setup,
        // including the image. The partly filled view is still returned.
        try {
            JSONObject json = array.getJSONObject(position);
            final int stype = json.getInt("stype");
            String date = DateUtil.formatMinDate(json.getLong("createdate"));
            // expresstype is compared as a string. A value other than "1", "2" or "3" leaves the
            // labels as inflated, and only the image step runs.
            if (json.getString("expresstype").equals("1")) {
                nameV.setText(json.getString("wtype") + "(快递)");
                statusV.setText(ViewUtils.getStatusTxt(json.getInt("stype")));
                // Badge background by status. For courier rows, stypes 1 and 2 share bmi_1, and an
                // stype outside 1 to 5 keeps the layout's background.
                if (stype == 1)
                    statusV.setBackgroundResource(R.drawable.bmi_1);
                else if (stype == 2)
                    statusV.setBackgroundResource(R.drawable.bmi_1);
                else if (stype == 3)
                    statusV.setBackgroundResource(R.drawable.bmi_6);
                else if (stype == 4)
                    statusV.setBackgroundResource(R.drawable.bmi_5);
                else if (stype == 5)
                    statusV.setBackgroundResource(R.drawable.bmi_6);
                numV.setText("抢单数:" + json.getInt("f5"));
                // The mode switch runs after the status badge is set, so any text and background
                // it sets replace those chosen above.
                switch (mode) {
                    case MODE_WAITING:
                        timeV.setText("发件时间：" + date);
                        break;
                    case MODE_DEAL:
                        timeV.setText("发件时间：" + date);
                        // In the deal list only stype 1 is relabelled. Other statuses keep
                        // getStatusTxt's text and the badge chosen above.
                        if (stype == 1) {
                            statusV.setText("已抢单");
                            statusV.setBackgroundResource(R.drawable.bmi_2);
                        }
                        break;
                    // Finished courier rows show the mailed badge and hide the grab count whatever
                    // their stype.
                    case MODE_FINISH:
                        statusV.setText("已邮寄");
                        statusV.setBackgroundResource(R.drawable.bmi_5);
                        numV.setVisibility(View.GONE);
                        timeV
                                .setText("发件时间：" + date);
                        break;
                }
            } else if (json.getString("expresstype").equals("2")) {
                nameV.setText(json.getString("pstype") + "(跑腿)");
                statusV.setText(ViewUtils.getStatusTxt(json.getInt("stype")));
                if (stype == 1)
                    statusV.setBackgroundResource(R.drawable.bmi_1);
                else if (stype == 2)
                    statusV.setBackgroundResource(R.drawable.bmi_2);
                else if (stype == 3)
                    statusV.setBackgroundResource(R.drawable.bmi_4);
                else if (stype == 4)
                    statusV.setBackgroundResource(R.drawable.bmi_1);
                else if (stype == 6)
                    statusV.setBackgroundResource(R.drawable.bmi_6);
                switch (mode) {
                    case MODE_WAITING:
                        // Seconds left until senddate, truncated toward zero: a senddate 90,500 ms
                        // ahead gives 90.
                        int diff = (int) ((json.getLong("senddate") - new Date().getTime()) / 1000);
                        // counts down once per second until the order expires
                        Handler handler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                // arg1 carries the remaining seconds. The label is updated before
                                // the stop test, so 0 is shown once before the row is marked
                                // expired.
                                timeV.setText("剩余时间:" + msg.arg1 + "秒");
                                // The chain of delayed messages stops here, once the count reaches
                                // zero, or once the row has left the list. Until then each tick
                                // schedules the next one 1000
                                // ms later with the count lowered by one. A start of 3 shows 3, 2,
                                // 1, 0 and then "已过期", about 3 seconds later.
                                if (msg.arg1 <= 0) {
                                    statusV.setText("已过期");
                                    statusV.setBackgroundResource(R.drawable.bmi_6);
                                    // Drops any tick with what 0 still queued on this Handler, so
                                    // nothing updates the row after expiry.
                                    removeMessages(0);
                                } else if (v.getParent() != null) {
                                    // Takes a pooled Message for the next tick. The parent check
                                    // above runs each time a message is handled, after getView has
                                    // returned.
                                    Message m = this.obtainMessage(0);
                                    m.arg1 = msg.arg1 - 1;
                                    this.sendMessageDelayed(m, 1000);
                                }

                            }
                        };
                        Message message = handler.obtainMessage(0);
                        // A senddate already in the past gives a negative diff. Clamping it to 0
                        // makes the first tick show 0 seconds and mark the row expired at once.
                        if (diff <= 0)
                            diff = 0;
                        message.arg1 = diff;
                        // The first tick is queued rather than run inline, so it is handled after
                        // getView returns.
                        handler.sendMessage(message);
                        break;
                    case MODE_DEAL:
                        // Errand rows of type 2 set the grab count only in deal mode. In the other
                        // modes numV keeps the layout's text.
                        numV.setText("抢单数:" + json.getInt("f5"));
                        // xtime is shown only for stype 2 and 3. Stypes 4 and 6, and any other
                        // status, fall back to the creation date.
                        if (stype == 2) {
                            statusV.setText("已抢单");
                            timeV.setText("预计到达时间:" + json.getString("xtime"));
                            statusV.setBackgroundResource(R.drawable.bmi_2);
                        } else if (stype == 3) {
                            statusV.setText("已支付");
                            timeV.setText("预计到达时间:" + json.getString("xtime"));
                            statusV.setBackgroundResource(R.drawable.bmi_4);
                        } else if (stype == 4) {
                            statusV.setText("配送中");
                            statusV.setBackgroundResource(R.drawable.bmi_1);
                            timeV.setText("发件时间:" + date);
                        } else if (stype == 6) {
                            statusV.setText("已取消");
                            statusV.setBackgroundResource(R.drawable.bmi_6);
                            timeV.setText("发件时间:" + date);
                        } else {
                            timeV.setText("发件时间:" + date);
                        }
                        break;
                    case MODE_FINISH:
                        // Finished errand rows get bmi_3 whatever their stype, while finished
                        // courier rows use bmi_5.
                        statusV.setText("已完成");
                        statusV.setBackgroundResource(R.drawable.bmi_3);
                        timeV
                                .setText("发件时间：" + date);
                        break;

                }
            } else if (json.getString("expresstype").equals("3")) {
                // Convenience-store errand rows follow the type 2 branch, except that the grab
                // count is set here, read as a string, so it shows in every mode.
                nameV.setText(json.getString("pstype") + "(便利店跑腿)");
                numV.setText("抢单数:" + json.getString("f5"));
                statusV.setText(ViewUtils.getStatusTxt(json.getInt("stype")));
                if (stype == 1)
                    statusV.setBackgroundResource(R.drawable.bmi_1);
                else if (stype == 2)
                    statusV.setBackgroundResource(R.drawable.bmi_2);
                else if (stype == 3)
                    statusV.setBackgroundResource(R.drawable.bmi_4);
                else if (stype == 4)
                    statusV.setBackgroundResource(R.drawable.bmi_1);
                else if (stype == 6)
                    statusV.setBackgroundResource(R.drawable.bmi_6);
                switch (mode) {
                    case MODE_WAITING:
                        // The same countdown as the type 2 branch, with its own Handler per row.
                        int diff = (int) ((json.getLong("senddate") - new Date().getTime()) / 1000);
                        // counts down once per second until the order expires
                        Handler handler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                timeV.setText("剩余时间:" + msg.arg1 + "秒");
                                // Stops at zero with the expired badge, or once the row has no
                                // parent. Otherwise it queues the next second.
                                if (msg.arg1 <= 0) {
                                    statusV.setText("已过期");
                                    statusV.setBackgroundResource(R.drawable.bmi_6);
                                    removeMessages(0);
                                } else if (v.getParent() != null) {
                                    Message m = this.obtainMessage(0);
                                    m.arg1 = msg.arg1 - 1;
                                    this.sendMessageDelayed(m, 1000);
                                }

                            }
                        };
                        Message message = handler.obtainMessage(0);
                        if (diff <= 0)
                            diff = 0;
                        message.arg1 = diff;
                        handler.sendMessage(message);
                        break;
                    case MODE_DEAL:
                        // Overwrites the count set above with the integer read of f5.
                        numV.setText("抢单数:" + json.getInt("f5"));
                        if (stype == 2) {
                            statusV.setText("已抢单");
                            statusV.setBackgroundResource(R.drawable.bmi_2);
                            timeV.setText("预计到达时间:" + json.getString("xtime"));
                        } else if (stype == 3) {
                            statusV.setText("已支付");
                            statusV.setBackgroundResource(R.drawable.bmi_4);
                            timeV.setText("预计到达时间:" + json.getString("xtime"));
                        } else if (stype == 4) {
                            statusV.setText("配送中");
                            statusV.setBackgroundResource(R.drawable.bmi_1);
                            timeV.setText("发件时间:" + date);
                        } else if (stype == 6) {
                            statusV.setText("已取消");
                            statusV.setBackgroundResource(R.drawable.bmi_6);
                            timeV.setText("发件时间:" + date);
                        } else {
                            timeV.setText("发件时间:" + date);
                        }
                        break;
                    case MODE_FINISH:
                        statusV.setText("已完成");
                        statusV.setBackgroundResource(R.drawable.bmi_3);
                        timeV
                                .setText("发件时间：" + date);
                        break;
                }
            }
            // The image name is appended to a fixed upload URL. ImageLoader loads it
            // asynchronously into iconV using the app's rounded display options.
            if (json.has("image"))
                ImageLoader.getInstance().displayImage("http://203.0.113.51/WLGServerVer2/upload/" + json.getString("image"), iconV, MyApplication.roundDispOption);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return v;
    }

    /**
     * Keeps the given array itself, not a copy, so later addData calls also append to the caller's
     * array.
     */
    public void setData(JSONArray array) {
        this.array = array;
        notifyDataSetChanged();
    }

    /**
     * Appends each element that is a JSON object. Any other element is skipped with a printed
     * stack trace. The list redraws once, after the loop.
     */
    public void addData(JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                this.array.put(jsonArray.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        notifyDataSetChanged();
    }
}
