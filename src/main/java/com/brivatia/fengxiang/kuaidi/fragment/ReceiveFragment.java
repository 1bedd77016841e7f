/*
 * Shows a courier's orders in three tabs: waiting (0), in progress (1) and finished (2). The tabs
 * share one pull-to-refresh list, and its adapter is swapped when a tab is checked. init fetches
 * tabs 1 and 2 at once, but fetches the waiting tab only when the first location fix arrives,
 * because that request sends the GlobalVar coordinates. Pulling down reloads the current tab;
 * pulling up on tabs 1 and 2 pages from lastDealId or lastFinishId, which every load refreshes. A
 * broadcast listing tab numbers reloads those tabs and can switch the selected one.
 */
package com.brivatia.fengxiang.kuaidi.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.brivatia.fengxiang.kuaidi.MyApplication;
import com.brivatia.fengxiang.kuaidi.R;
import com.brivatia.fengxiang.kuaidi.ReceiveDetailsActivity_;
import com.brivatia.fengxiang.kuaidi.adapter.ReceiveListAdapter;
import com.brivatia.fengxiang.kuaidi.http.RequestFactory;
import com.brivatia.fengxiang.kuaidi.util.GlobalVar;
import com.brivatia.fengxiang.kuaidi.util.LogX;
import com.brivatia.fengxiang.kuaidi.util.PreferencesUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EFragment(R.layout.fragment_receive)
public class ReceiveFragment extends Fragment {
	private static final String url_init_deal_list = "http://203.0.113.10/WLGServerVer2/getCourierQDList.do";
	private static final String url_get_sum_info = "http://203.0.113.10/WLGServerVer2/CourieView.do";
	private static final String url_waiting_list = "http://203.0.113.10/WLGServerVer2/getNearExpress.do";
	/**
	 * Action handled by mReceiver; the sender puts the tab numbers, joined by '|', in the list
	 * extra.
	 */
	private static final String action_refresh_list = "com.brivatia.fengxiang.kuaidi.refreshlist";

	@ViewById
	RadioGroup tabIndicator;
	@ViewById
	RadioButton waitV, dealV, finishV;
	@ViewById
	LinearLayout line;
	@ViewById
	TextView danshu, averTime, totalMoney, totalTime;
	@ViewById
	PullToRefreshListView pullListV;

	/**
	 * Selected tab: 0 waiting, 1 in progress, 2 finished. Pull-down refresh uses it to choose what
	 * to reload, and item clicks pass it as the mode extra.
	 */
	int tab = 0;

	/**
	 * One adapter per tab, so switching tabs keeps each list's loaded data.
	 */
	ReceiveListAdapter dealAdapter;
	ReceiveListAdapter finishAdapter;
	ReceiveListAdapter waitingAdapter;
	
	

	/**
	 * Sent as the id paging parameter by loadMoreTabData: the id of the last order each list
	 * holds, set after every load; 0 while the list is empty.
	 */
	int lastDealId;
	int lastFinishId;

	/** Waits for the first location fix; taken off at the fix or when the fragment is destroyed. */
	BDLocationListener locationListener;

	BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String list = intent.getStringExtra("list");
			if (list == null) {
				return;
			}
			// Example: list "2|0" reloads tab 2 and then tab 0, and because 2 is the first entry
			// and differs from tab, the finished tab becomes checked. Only the first entry can
			// switch tabs, and if it is not a number, nothing switches. Numbers other than 0 to 2
			// reload nothing.
			String[] indArray = list.split("\\|");
			for (int i = 0; i < indArray.length; i++) {
				int tabType;
				try {
					tabType = Integer.valueOf(indArray[i]);
				} catch (NumberFormatException e) {
					continue;
				}
				if (tabType == 0) {
					loadWaitingData();
				} else if (tabType == 1) {
					loadDataByTab(1);
				} else if (tabType == 2) {
					loadDataByTab(2);
				}
				// setChecked fires checkedChangedOnSomeCheckBoxs when the button was not already
				// checked, and that handler swaps the adapter and refresh mode to match.
				if (i == 0 && tab != tabType) {
					tab = tabType;
					switch (tab) {
					case 0:
						waitV.setChecked(true);
						break;
					case 1:
						dealV.setChecked(true);
						line.setVisibility(View.VISIBLE);
						break;
					case 2:
						finishV.setChecked(true);
						break;
					}
				}
			}
		}
	};

	@AfterViews
	public void init() {
		waitingAdapter = new ReceiveListAdapter(getActivity(), ReceiveListAdapter.MODE_WAITING);
		pullListV.setAdapter(waitingAdapter);
		// The waiting tab shows first and allows only pull-down refresh, since it has no paging.
		pullListV.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

		pullListV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter's items are the order JSONObjects.
				JSONObject json = (JSONObject) parent.getAdapter().getItem(
						position);
				listVItemClicked(json);
			}
		});
		pullListV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down reloads from the start; pull-up happens only in BOTH mode, which is
				// set on tabs 1 and 2.
				if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
					// 加载新的数据
					if (tab == 0) {
						loadWaitingData();
					} else {
						loadDataByTab(tab);
					}
				} else {
					// 加载更多的数据
					loadMoreTabData(tab);
				}
			}
		});
		dealAdapter = new ReceiveListAdapter(getActivity(), ReceiveListAdapter.MODE_DEAL);
		finishAdapter = new ReceiveListAdapter(getActivity(), ReceiveListAdapter.MODE_FINISH);
		// Registered on the host activity; onDestroy unregisters it.
		IntentFilter filter = new IntentFilter(action_refresh_list);
		getActivity().registerReceiver(mReceiver, filter);

		final MyApplication mApp = (MyApplication) getActivity()
				.getApplication();
		// The listener removes itself on its first fix, so init leads to a single waiting-list
		// load; later reloads come from refresh or broadcasts.
		mApp.mLocationClient.registerLocationListener(locationListener = new BDLocationListener() {

			@Override
			public void onReceiveLocation(BDLocation location) {
				mApp.mLocationClient.unRegisterLocationListener(this);
				loadWaitingData();
			}
		});
		// Asks for a fix; the waiting list loads only when the fix arrives.
		mApp.mLocationClient.requestLocation();
		// Tabs 1 and 2 load right away, even while the waiting tab is showing.
		loadDataByTab(1);
		loadDataByTab(2);
	}

	/**
	 * Replaces the data of tab 1 or 2 with its first page. The parameter shadows the field tab, so
	 * the callback fills the list that was requested, not whichever tab is selected when the reply
	 * arrives.
	 */
	private void loadDataByTab(final int tab) {
		RequestParams rParam = new RequestParams();
		SharedPreferences sp = getActivity().getSharedPreferences("login",
				Context.MODE_PRIVATE);
		// cid is the id stored in the login preferences, or 0 if none is stored.
		rParam.put("cid", "" + sp.getInt("id", 0));
		rParam.put("stype", "" + tab);
		rParam.put("minDate", "");
		RequestFactory.post(url_init_deal_list, rParam,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject resp) {
						LogX.print(resp.toString());
						try {
							if (tab == 1) {
								dealAdapter.setData(resp.getJSONArray("data"));
							} else if (tab == 2) {
								// The summary figures reload with every finished-tab load.
								loadSumInfo();
								finishAdapter.setData(resp
										.getJSONArray("data"));
							}
							// Both last ids are recomputed, so paging for either tab continues
							// from the last item its list holds.
							updateLastIds();
							pullListV.onRefreshComplete();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	private void updateLastIds() {
		lastDealId = lastOrderId(dealAdapter);
		lastFinishId = lastOrderId(finishAdapter);
	}

	/**
	 * Returns the id of the adapter's last item, or 0 for an empty adapter; optInt also gives 0
	 * when that item has no id. Example: items with ids 31, 27 and 19 give 19.
	 */
	private static int lastOrderId(ReceiveListAdapter adapter) {
		int count = adapter.getCount();
		return count == 0 ? 0 : ((JSONObject) adapter.getItem(count - 1)).optInt("id");
	}

	/**
	 * 加载单数、总用时、平均用时、总金额
	 */
	public void loadSumInfo() {
		RequestParams rParam = new RequestParams();
		// The user id comes from PreferencesUtil here, while the list requests read it from the
		// login preferences.
		rParam.put("id", "" + PreferencesUtil.getUserId());
		LogX.print("load sum id==" + PreferencesUtil.getUserId());
		RequestFactory.post(url_get_sum_info, rParam,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject resp) {
						try {
							LogX.print("load sum id==" + resp.toString());
							// Expects num, pmoney, time and ztime to be numbers; a missing or
							// non-numeric value throws, and the labels after it stay unchanged.
							JSONObject data = resp.getJSONObject("data");
							danshu.setText("单数：" + data.getInt("num"));
							totalMoney
									.setText("总金额：" + data.getInt("pmoney") + "元");
							averTime
									.setText("平均用时：" + data.getInt("time") + "小时");
							totalTime
									.setText("总用时：" + data.getInt("ztime") + "分钟");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	private void loadWaitingData() {
		RequestParams rParam = new RequestParams();
		SharedPreferences sp = getActivity().getSharedPreferences("login",
				Context.MODE_PRIVATE);
		// The mobile parameter is filled with the login id.
		rParam.put("mobile", "" + sp.getInt("id", 0));

		// Coordinates come from GlobalVar; when called from init, this runs only after a location
		// fix.
		rParam.put("lat", "" + GlobalVar.lat);
		rParam.put("lon", "" + GlobalVar.lng);

		// usertype is 1 when the stored stype is 1, and 2 for any other value, including the
		// default 0.
		int stype = getActivity()
				.getSharedPreferences("login", Context.MODE_PRIVATE).getInt(
						"stype", 0);
		if (stype == 1) {
			stype = 1;
		} else {
			stype = 2;
		}
		rParam.put("usertype", "" + stype);
		RequestFactory.post(url_waiting_list, rParam,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject resp) {
						LogX.print(resp.toString());
						try {
							// Replaces the waiting list; no last id is kept because this tab has
							// no paging.
							waitingAdapter.setData(resp.getJSONArray("data"));
							pullListV.onRefreshComplete();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Opens ReceiveDetailsActivity_ with the order JSON and the current tab as mode. expresstype
	 * 1, 2 or 3 opens it, and any other value opens nothing. A missing expresstype, or a missing
	 * stype on tab 1 with type 2 or 3, throws JSONException, which is caught and only printed.
	 */
	public void listVItemClicked(JSONObject json) {
		try {
			if (json.getString("expresstype").equals("2") || json.getString("expresstype").equals("3")) {
				if (tab == 0) {
					Intent intent = new Intent(getActivity(),
							ReceiveDetailsActivity_.class);
					intent.putExtra("data", json.toString());
					intent.putExtra("mode", tab);
					startActivity(intent);
				} else if (tab == 1) {
					if (json.getString("stype").equals("3")
							|| json.getString("stype").equals("4")) {
						Intent intent = new Intent(getActivity(),
								ReceiveDetailsActivity_.class);
						intent.putExtra("data", json.toString());
						intent.putExtra("mode", tab);
						startActivity(intent);
					} else {
						Intent intent = new Intent(getActivity(),
								ReceiveDetailsActivity_.class);
						intent.putExtra("data", json.toString());
						intent.putExtra("mode", tab);
						startActivity(intent);
					}
				} else if (tab == 2) {
					Intent intent = new Intent(getActivity(),
							ReceiveDetailsActivity_.class);
					intent.putExtra("data", json.toString());
					intent.putExtra("mode", tab);
					startActivity(intent);
				}
			} else if (json.getString("expresstype").equals("1")) {
				Intent intent = new Intent(getActivity(),
						ReceiveDetailsActivity_.class);
				intent.putExtra("data", json.toString());
				intent.putExtra("mode", tab);
				startActivity(intent);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the newly checked button acts, since the button being unchecked arrives with isChecked
	 * false; line is shown only on the in-progress tab.
	 */
	@CheckedChange({ R.id.waitV, R.id.dealV, R.id.finishV })
	void checkedChangedOnSomeCheckBoxs(CompoundButton cb, boolean isChecked) {
		if (isChecked) {
			switch (cb.getId()) {
			case R.id.waitV:
				pullListV.setAdapter(waitingAdapter);
				pullListV.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				line.setVisibility(View.GONE);
				tab = 0;
				break;
			case R.id.dealV:
				pullListV.setAdapter(dealAdapter);
				// BOTH enables pull-up, which pages through loadMoreTabData.
				pullListV.setMode(PullToRefreshBase.Mode.BOTH);
				line.setVisibility(View.VISIBLE);
				tab = 1;
				break;
			case R.id.finishV:
				pullListV.setAdapter(finishAdapter);
				pullListV.setMode(PullToRefreshBase.Mode.BOTH);
				line.setVisibility(View.GONE);
				tab = 2;
				break;
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes both registrations made in init.
		getActivity().unregisterReceiver(mReceiver);
		((MyApplication) getActivity().getApplication()).mLocationClient.unRegisterLocationListener(locationListener);
	}

	/**
	 * Requests the page that follows the last id held for tab 1 or 2, and passes the reply to
	 * addData instead of setData. Example: with lastDealId 19, the request sends id=19.
	 */
	private void loadMoreTabData(final int tab) {
		RequestParams rParam = new RequestParams();
		SharedPreferences sp = getActivity().getSharedPreferences("login",
				Context.MODE_PRIVATE);
		rParam.put("cid", "" + sp.getInt("id", 0));
		rParam.put("stype", "" + tab);
		if (tab == 1) {
			rParam.put("id", "" + lastDealId);
		} else {
			// Any tab other than 1 sends lastFinishId.
			rParam.put("id", "" + lastFinishId);
		}
		RequestFactory.post(url_init_deal_list, rParam,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject resp) {
						LogX.print(resp.toString());
						try {
							if (tab == 1) {
								dealAdapter.addData(resp.getJSONArray("data"));
							} else if (tab == 2) {
								finishAdapter.addData(resp
										.getJSONArray("data"));
							}
							// Moves the paging point to the new last item, so the next pull-up
							// continues from there.
							updateLastIds();
							pullListV.onRefreshComplete();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

}
