/*
 * Shows one order passed in as JSON text and lets the user act on it. The layout depends on three
 * things: the `mode` extra, the order's "expresstype" and its "stype" status. init parses `data`
 * once into json, id and fajianrenMobile, then fills the views for the mode and type. The shared
 * stype field then decides whether submitV and cancelV are shown and what a tap on them does.
 * submitV and cancelV post RequestParams through RequestFactory, and on success they broadcast a
 * list refresh through notifyListRefresh and close the screen. The scan button starts
 * CaptureActivity, and onActivityResult copies its result into the number input.
 */
package com.brivatia.fengxiang.kuaidi;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivatia.fengxiang.kuaidi.http.RequestFactory;
import com.brivatia.fengxiang.kuaidi.util.DateUtil;
import com.brivatia.fengxiang.kuaidi.util.LogX;
import com.brivatia.fengxiang.kuaidi.util.PreferencesUtil;
import com.brivatia.fengxiang.kuaidi.util.ToastUtil;
import com.google.zxing22.android.CaptureActivity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_receive_details)
public class ReceiveDetailsActivity extends BaseActivity {

    /**
     * Raw JSON text of the order. init parses it, and objectL forwards it unchanged to the package
     * details screen.
     */
    @Extra
    public String data;
    /**
     * Chooses between the three layouts 0, 1 and 2 in init. Any other value skips those and gets
     * only the shared stype-based steps at the end of init.
     */
    @Extra
    int mode;
    @ViewById
    TextView submitV, timeV, sendTimeV, nameV, pmoney, weightV, sendMobileV, line0, line4, line5, numberV,
            sendPersonV, priceV, cancelV, TvSaddress;
    @ViewById
    TextView changeTime;
    @ViewById
    RelativeLayout objectL;
    @ViewById
    TextView sendTimekuaiDi, sendStatusV, sendStatusVpaoTui;
    @ViewById
    TextView leixin;
    @ViewById
    LinearLayout ShengYuTime, PaotuiLine, objectLPaoTui, finaishTime, sendTimeLine, sendMoney,
            sendMoneyPaotui, finaishTimePaoTui, probleArriveTime, logisticsV,numberLine,numberLinetwo;

    @ViewById
    TextView timePaoTui;

    /**
     * Copied from the order's "stype" in init. It is then changed in four places: forced to 4 for
     * expresstype "1" in mode 2, set to 2 after a successful grab, set to 1 after a successful
     * cancel. It selects the action taken by submitV and cancelV.
     */
    int stype;
    /**
     * Order id read from "id". It is sent as "eid" when grabbing or cancelling.
     */
    int id;
    /**
     * Parsed order, read again by the click handlers, so they depend on init having parsed `data`
     * successfully.
     */
    JSONObject json;
    /**
     * Sender mobile taken from "smobile". It is sent as "mobile" when cancelling.
     */
    String fajianrenMobile;
    @ViewById
    EditText numberInputV, priceInputV;

    @ViewById
    TextView scanV;

    @ViewById
    ImageView iconV;

    @ViewById
    LinearLayout orderOperL;

    /**
     * Runs once the views are bound. A missing key makes getString, getInt or getLong throw
     * JSONException, which is only printed. Views set before the missing key keep their new
     * values, and every later step, including the cancel and submit visibility rules, is skipped.
     */
    @AfterViews
    public void init() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        setTitle("收件");
        try {
            // "id", "smobile", "stype" and "expresstype" are read without has() checks, so each
            // one is required. "image", "number" and, in mode 1, "money" are checked first and are
            // optional.
            json = new JSONObject(data);
            id = json.getInt("id");
            fajianrenMobile = json.getString("smobile");

            System.out.println("r_e_c_e_i_v_e" + json);


            if (json.has("image")) {
                // The image URL is the server image folder prefix followed by the order's relative
                // "image" value.
                ImageLoader.getInstance().displayImage(RequestFactory.SERVER_IMAGE_FOLDER + json.getString("image"),
                        iconV);
            }

            stype = json.getInt("stype");
            LogX.print("mode==" + mode);
            // Mode 0 is an order still open for grabbing. Expresstype "2" and "3" share the
            // objectLPaoTui/PaotuiLine layout; "1" uses objectL and the number rows.
            if (mode == 0) {
                if (json.getString("expresstype").equals("2") || json.getString("expresstype").equals("3")) {
                    objectLPaoTui.setVisibility(View.VISIBLE);
                    objectL.setVisibility(View.GONE);
                    PaotuiLine.setVisibility(View.VISIBLE);
                    numberLine.setVisibility(View.GONE);
                    numberLinetwo.setVisibility(View.GONE);
                    logisticsV.setVisibility(View.GONE);
                    timeV.setText(json.getString("xtime"));
                    pmoney.setText(json.getString("pmoney"));
                    sendTimeV.setText(DateUtil.formatMinDate(json.getLong("senddate")));
                    leixin.setText(json.getString("pstype"));
                    sendPersonV.setText(json.getString("sname"));
                    sendMobileV.setText(json.getString("smobile"));
                    sendStatusV.setText("等待抢单");
                    TvSaddress.setText(json.getString("saddress"));
                    orderOperL.setVisibility(View.VISIBLE);
                    // Whole seconds from now until senddate: the millisecond difference divided by
                    // 1000 and truncated. A senddate 90,500 ms ahead gives 90. A date already past
                    // gives a negative value, which is clamped below.
                    int secondMinu = (int) ((json.getLong("senddate") - new Date().getTime()) / 1000);

                    // counts the remaining seconds down once per second
                    Handler handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {

                            timePaoTui.setText("" + msg.arg1 + "秒");
                            if (msg.arg1 <= 0) {
                                removeMessages(0);
                            } else if (!isFinishing()) {
                                Message m = obtainMessage(0);
                                m.arg1 = msg.arg1 - 1;
                                sendMessageDelayed(m, 1000);
                            }
                        }
                    };

                    // Clamping makes an overdue order show "0秒" once and stop, rather than showing
                    // a negative count.
                    if (secondMinu <= 0) {
                        secondMinu = 0;
                    }

                    // The first message is sent with no delay; every later tick is scheduled by
                    // handleMessage.
                    Message message = handler.obtainMessage(0);
                    message.arg1 = secondMinu;
                    handler.sendMessage(message);
                    setTitle("抢单");
                } else if (json.getString("expresstype").equals("1")) {
                    objectLPaoTui.setVisibility(View.GONE);
                    objectL.setVisibility(View.VISIBLE);
                    numberLine.setVisibility(View.VISIBLE);
                    PaotuiLine.setVisibility(View.GONE);
                    numberLinetwo.setVisibility(View.VISIBLE);
                    logisticsV.setVisibility(View.GONE);
                    nameV.setText(json.getString("wtype"));
                    weightV.setText(json.getString("weight"));
                    if (json.has("number")) {
                        numberV.setText(json.getString("number"));
                    }
                    sendTimekuaiDi.setText(DateUtil.formatMinDate(json.getLong("senddate")));
                    sendStatusVpaoTui.setText("等待抢单");
                    sendPersonV.setText(json.getString("sname"));
                    sendMobileV.setText(json.getString("smobile"));
                    priceV.setText(json.getString("money") + "元");
                }
                // Grabbing in mode 0 cannot be undone from here. The cancel button's visibility is
                // still decided by the stype rules further down.
                cancelV.setEnabled(false);
            } else if (mode == 1) {
                // Mode 1 shows an order in progress. For expresstype "1", stype 2 swaps the fixed
                // price and number texts for editable inputs and adds the scan button, which is
                // the form submitV reads when stype is 2.
                if (json.getString("expresstype").equals("1")) {


                    objectLPaoTui.setVisibility(View.GONE);
                    objectL.setVisibility(View.VISIBLE);
                    numberLine.setVisibility(View.VISIBLE);
                    PaotuiLine.setVisibility(View.GONE);
                    numberLinetwo.setVisibility(View.VISIBLE);
                    logisticsV.setVisibility(View.GONE);
                    objectL.setVisibility(View.VISIBLE);
                    objectLPaoTui.setVisibility(View.GONE);
                    nameV.setText(json.getString("wtype"));
                    weightV.setText(json.getString("weight"));
                    sendTimekuaiDi.setText(DateUtil.formatMinDate(json.getLong("senddate")));
                    sendPersonV.setText(json.getString("sname"));
                    sendMobileV.setText(json.getString("smobile"));

                    if (json.has("number")) {
                        numberV.setText(json.getString("number"));
                    }
                    if (json.has("money")) {
                        priceV.setText(json.getString("money") + "元");
                    }

                    if (stype == 1) {
                        submitV.setText("抢单");
                        submitV.setEnabled(false);
                    } else if (stype == 2) {
                        priceInputV.setVisibility(View.VISIBLE);
                        numberInputV.setVisibility(View.VISIBLE);
                        scanV.setVisibility(View.VISIBLE);
                        priceV.setVisibility(View.GONE);
                        numberV.setVisibility(View.GONE);
                        submitV.setText("完成");
                        submitV.setVisibility(View.VISIBLE);
                        probleArriveTime.setVisibility(View.VISIBLE);
                        line0.setVisibility(View.VISIBLE);
                    }
                    // For expresstype "1" in this mode, the time row shows "f2" instead of
                    // "xtime".
                    timeV.setText(json.getString("f2"));
                } else if (json.getString("expresstype").equals("2") || json.getString("expresstype").equals("3")) {
                    cancelV.setVisibility(View.GONE);
                    // For expresstype "2" and "3": stype 2 runs the same countdown as mode 0;
                    // stype 6 hides the remaining-time, arrival and money rows; stype 3 only
                    // changes the title. The shared fill after this block applies to every stype.
                    if (stype == 2) {
                        int secondMinu = (int) ((json.getLong("senddate") - new Date().getTime()) / 1000);

                        Handler handler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {

                                timePaoTui.setText("" + msg.arg1 + "秒");
                                if (msg.arg1 <= 0) {
                                    removeMessages(0);
                                } else if (!isFinishing()) {
                                    Message m = obtainMessage(0);
                                    m.arg1 = msg.arg1 - 1;
                                    sendMessageDelayed(m, 1000);
                                }
                            }
                        };

                        if (secondMinu <= 0) {
                            secondMinu = 0;
                        }

                        Message message = handler.obtainMessage(0);
                        message.arg1 = secondMinu;
                        handler.sendMessage(message);
                        setTitle("抢单");
                        sendStatusV.setText("已抢单");
                    } else if (stype == 6) {
                        sendStatusV.setText("已取消");
                        probleArriveTime.setVisibility(View.GONE);
                        sendMoneyPaotui.setVisibility(View.GONE);
                        ShengYuTime.setVisibility(View.GONE);
                    } else if (stype == 3) {
                        setTitle("已支付");
                    }
                    objectLPaoTui.setVisibility(View.VISIBLE);
                    objectL.setVisibility(View.GONE);
                    PaotuiLine.setVisibility(View.VISIBLE);
                    numberLine.setVisibility(View.GONE);
                    numberLinetwo.setVisibility(View.GONE);
                    logisticsV.setVisibility(View.GONE);
                    timeV.setText(json.getString("xtime"));
                    pmoney.setText(json.getString("pmoney"));
                    sendTimeV.setText(DateUtil.formatMinDate(json.getLong("senddate")));
                    leixin.setText(json.getString("pstype"));
                    sendPersonV.setText(json.getString("sname"));
                    sendMobileV.setText(json.getString("smobile"));

                    TvSaddress.setText(json.getString("saddress"));
                }
            } else if (mode == 2) {
                // Mode 2 shows a finished order. The finish time comes from "time2", and the
                // operation bar is hidden.
                if (json.getString("expresstype").equals("2") || json.getString("expresstype").equals("3")) {
                    PaotuiLine.setVisibility(View.VISIBLE);
                    numberLine.setVisibility(View.GONE);
                    ShengYuTime.setVisibility(View.GONE);
                    probleArriveTime.setVisibility(View.GONE);
                    sendStatusV.setText("已完成");
                    finaishTimePaoTui.setVisibility(View.VISIBLE);
                    logisticsV.setVisibility(View.GONE);
                    numberLinetwo.setVisibility(View.GONE);
                    changeTime.setText(DateUtil.formatMinDate(json.getLong("time2")));
                    pmoney.setText(json.getString("pmoney") + "元");
                    sendPersonV.setText(json.getString("sname"));
                    sendMobileV.setText(json.getString("smobile"));
                    leixin.setText(json.getString("pstype"));
                    TvSaddress.setText(json.getString("saddress"));
                    sendTimeV.setText(DateUtil.formatMinDate(json.getLong("senddate")));
                    orderOperL.setVisibility(View.GONE);
                } else if (json.getString("expresstype").equals("1")) {
                    objectLPaoTui.setVisibility(View.GONE);
                    objectL.setVisibility(View.VISIBLE);
                    numberLine.setVisibility(View.VISIBLE);
                    PaotuiLine.setVisibility(View.GONE);
                    numberLinetwo.setVisibility(View.VISIBLE);
                    logisticsV.setVisibility(View.GONE);
                    objectL.setVisibility(View.VISIBLE);
                    objectLPaoTui.setVisibility(View.GONE);
                    nameV.setText(json.getString("wtype"));
                    weightV.setText(json.getString("weight"));
                    sendTimekuaiDi.setText(DateUtil.formatMinDate(json.getLong("senddate")));
                    sendStatusVpaoTui.setText("已完成");
                    sendPersonV.setText(json.getString("sname"));
                    sendMobileV.setText(json.getString("smobile"));

                    if (json.has("number")) {
                        numberV.setText(json.getString("number"));
                    }
                    priceV.setText(json.getString("money") + "元");
                    // The logistics entry is made visible only here, for a finished expresstype
                    // "1" order. That overrides the GONE set a few lines earlier, so only this
                    // case can reach logisticsV().
                    logisticsV.setVisibility(View.VISIBLE);
                    // The time row uses "adate" in this mode.
                    timeV.setText(json.getString("adate"));
                    // Setting stype to 4 makes the shared rules below hide both cancelV and
                    // submitV, whatever status the server sent.
                    stype = 4;
                }
            }
            // Cancel shows only for stype 1 or 2, and only for expresstype other than "2" and "3".
            // Example: stype 2 with expresstype "3" is hidden; stype 2 with "1" is shown.
            if ((stype == 1 || stype == 2)) {
                if (json.getString("expresstype").equals("2") || json.getString("expresstype").equals("3")) {
                    cancelV.setVisibility(View.GONE);
                } else {
                    cancelV.setVisibility(View.VISIBLE);
                }
            } else {
                cancelV.setVisibility(View.GONE);
            }

            // The submit label and visibility follow stype. 1 shows it as set earlier; 2 shows
            // "完成" only for expresstype "1"; 3 shows "配送"; any other stype hides it.
            if (stype == 1) {
                submitV.setVisibility(View.VISIBLE);
            } else if (stype == 2) {
                if (json.getString("expresstype").equals("1")) {
                    submitV.setVisibility(View.VISIBLE);
                    submitV.setText("完成");
                    numberV.setVisibility(View.GONE);
                } else {
                    submitV.setVisibility(View.GONE);
                }
            } else if (stype == 3) {
                submitV.setVisibility(View.VISIBLE);
                submitV.setText("配送");
                numberV.setVisibility(View.GONE);
            } else {
                submitV.setVisibility(View.GONE);
            }

            // The status label is only set from stype in mode 1. Values outside 1–6 leave whatever
            // text earlier steps put there.
            if (mode == 1) {
                if (stype == 1) {
                    sendStatusVpaoTui.setText("等待抢单");
                } else if (stype == 2) {
                    sendStatusVpaoTui.setText("已抢单，待支付");
                } else if (stype == 3) {
                    sendStatusVpaoTui.setText("已支付，待配送");
                } else if (stype == 4) {
                    sendStatusVpaoTui.setText("配送中");
                } else if (stype == 5) {
                    sendStatusVpaoTui.setText("已完成");
                } else if (stype == 6) {
                    sendStatusVpaoTui.setText("已取消");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Closes the screen when the action-bar home item, enabled at the top of init, is chosen.
     */
    @OptionsItem
    public void homeSelected() {
        finish();
    }

    @Click
    public void logisticsV() {
        // The page URL carries "cmobile" as the mobile and the order "number" as query parameters.
        // If either key is missing, the exception is printed and no page opens.
        Intent intent = new Intent(this, WebAppActivity_.class);
        try {
            String url = "http://203.0.113.10/WLGServerVer2/page/Express.do" + "?mobile=" + json.getString("cmobile") + "&number=" + json.getString("number");
            intent.putExtra("url", url);
            LogX.print(url);
            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both order-item views open the package details screen with the same raw JSON this screen
     * received.
     */
    @Click({R.id.orderUseFirst, R.id.orderUseTwo})
    public void objectL() {
        Intent intent = new Intent(this, PackageDetailsActivity_.class);
        intent.putExtra("data", data);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            String scanResult = data.getExtras().getString("result");
            numberInputV.setText(scanResult);
        }
    }

    @Click({R.id.sendMobileV, R.id.sendMobileV2})
    public void call() {
        String tel = sendMobileV.getText().toString();
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + tel));
        startActivity(intent);
    }

    @Click
    public void submitV() {
        if (stype == 1) {
            // The button is disabled before the request so repeated taps cannot send duplicate
            // grabs. It is re-enabled on a server error or a network failure.
            submitV.setEnabled(false);
            showLoading("正在抢单...");
            RequestParams rParam = new RequestParams();
            try {
                // Expresstype "2" and "3" map to ordertype "2", and "1" maps to "1". Any other
                // expresstype sends no ordertype at all.
                if (json.getString("expresstype").equals("2") || json.getString("expresstype").equals("3")) {
                    rParam.put("ordertype", "2");
                } else if (json.getString("expresstype").equals("1")) {
                    rParam.put("ordertype", "1");
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            rParam.put("eid", "" + id);
            // The courier id and mobile come from the "login" preferences. When they are absent,
            // the id falls back to 0 and the mobile to null.
            rParam.put("cid", "" + getSharedPreferences("login", MODE_PRIVATE).getInt("id", 0));
            // kdate is whatever init placed in timeV: "xtime", "f2" or "adate", depending on the
            // branch taken.
            rParam.put("kdate", timeV.getText().toString());
            rParam.put("mobile", getSharedPreferences("login", MODE_PRIVATE).getString("mobile", null));
            RequestFactory.post("http://203.0.113.10/WLGServerVer2/insertOrderList.do", rParam, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject resp) {
                    try {
                        hideLoading();
                        // The server signals rejection with code "error" and a "msg" to show. Any
                        // other code counts as success.
                        if (resp.getString("code").equals("error")) {
                            ToastUtil.toast(resp.getString("msg"));
                            submitV.setEnabled(true);
                        } else {
                            ToastUtil.toast("你已抢到此单");
                            submitV.setText("已抢单");
                            submitV.setEnabled(false);
                            cancelV.setVisibility(View.VISIBLE);
                            cancelV.setEnabled(true);
                            // The local state is updated to "grabbed", the list refresh "1|0" is
                            // broadcast, and the screen closes.
                            stype = 2;
                            notifyListRefresh("1|0");
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable e, String content) {
                    hideLoading();
                    ToastUtil.toast("网络异常，请稍后重试");
                    submitV.setEnabled(true);
                }
            });
        } else if (stype == 2) {
            // Checked in order: number first, then price. Only the first empty field gets an
            // error, and nothing is sent until both are filled.
            if (TextUtils.isEmpty(numberInputV.getText())) {
                numberInputV.setError("请填写快递单号");
            } else if (TextUtils.isEmpty(priceInputV.getText())) {
                priceInputV.setError("请填写价格");
            } else {
                RequestParams rParam = new RequestParams();
                try {
                    // The sender mobile for this request comes from "f1", not "smobile".
                    rParam.put("smobile", json.getString("f1"));
                    rParam.put("senddate", "" + json.getLong("senddate"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                rParam.put("number", numberInputV.getText().toString());
                String price = priceInputV.getText().toString();
                // Any "元" is removed from the price, so "12元" is sent as "12".
                if (price.contains("元")) price = price.replaceAll("元", "");
                rParam.put("money", price);
                showLoading("正在操作...");
                RequestFactory.post("http://203.0.113.10/WLGServerVer2/addExpress.do", rParam, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject resp) {
                        try {
                            hideLoading();
                            if (resp.getString("code").equals("error")) {
                                ToastUtil.toast(resp.getString("msg"));
                            } else {
                                notifyListRefresh("2|1");  ///业务主完成订单
                                ToastUtil.toast("操作成功");
                                finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String content) {
                        hideLoading();
                        ToastUtil.toast("网络异常，请稍后重试");
                    }
                });
            }
        } else if (stype == 3) {
            // Moves the order to stype "4" on behalf of the stored user id. Unlike the other
            // handlers, success here requires code "OK".
            RequestParams rParam = new RequestParams();
            try {
                rParam.put("id", "" + json.getInt("id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            rParam.put("stype", "4");
            rParam.put("userid", "" + PreferencesUtil.getUserId());
            RequestFactory.post("http://203.0.113.10/WLGServerVer2/updateExpressPt.do", rParam, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject resp) {
                    try {
                        if (resp.getString("code").equals("OK")) {
                            ToastUtil.toast("请开始配送");
                            finish();
                            // The broadcast is still sent after finish(), because finish() does
                            // not end this callback.
                            notifyListRefresh("1");
                        } else {
                            ToastUtil.toast(resp.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Click
    public void cancelV() {
        // Only stype 1 or 2 can cancel, and the current stype is sent with the request. Other
        // values ignore the tap.
        if (stype == 1 || stype == 2) {
            RequestParams rParam = new RequestParams();
            rParam.put("eid", "" + id);
            rParam.put("stype", "" + stype);
            rParam.put("mobile", fajianrenMobile);
            rParam.put("cid", "" + getSharedPreferences("login", MODE_PRIVATE).getInt("id", 0));

            RequestFactory.post("http://203.0.113.10/WLGServerVer2/setOrderCancle.do", rParam, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject resp) {
                    try {
                        if (resp.getString("code").equals("error")) {
                            ToastUtil.toast(resp.getString("msg"));
                        } else {
                            ToastUtil.toast("取消成功");
                            submitV.setText("抢单");
                            submitV.setEnabled(true);
                            cancelV.setEnabled(false);
                            // After a successful cancel the order goes back to grabbable: the
                            // local status becomes 1, the submit button reads "抢单" again, and the
                            // list refresh "1|0" is broadcast.
                            stype = 1;
                            notifyListRefresh("1|0");
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }

    @Click
    public void timeV() {

    }

    /**
     * Sends an app-defined broadcast with the tab string in the "list" extra. The callers here
     * pass "1|0", "2|1" or "1".
     */
    private void notifyListRefresh(String tab) {
        Intent intent = new Intent("com.brivatia.fengxiang.kuaidi.refreshlist");
        intent.putExtra("list", tab);
        sendBroadcast(intent);
    }

    @Click
    public void scanV() {
        // Starts the scanner with request code 0. The scanned text comes back through
        // onActivityResult.
        Intent openCameraIntent = new Intent(this, CaptureActivity.class);
        startActivityForResult(openCameraIntent, 0);
    }
}
