/*
 * Shows a paged list of receipts fetched from the server for the mobile number saved at login,
 * optionally filtered by an order number typed into a search box. Each page request sends the id
 * of the last row already shown, so pulling up from the bottom appends the next page. A search, or
 * clearing the box after a search, resets that cursor, empties the adapter and loads again from
 * the start. Tapping a row opens a details screen with that row's JSON. getData reads the shared
 * fields lastId, isInSearch and requestNo, and its response handler updates them.
 */
package com.brivatia.fengxiang.kuaidi.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.brivatia.fengxiang.kuaidi.R;
import com.brivatia.fengxiang.kuaidi.StoreDetailsActivity_;
import com.brivatia.fengxiang.kuaidi.adapter.StoreListAdapter;
import com.brivatia.fengxiang.kuaidi.http.RequestFactory;
import com.brivatia.fengxiang.kuaidi.util.ToastUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EFragment(R.layout.fragment_store)
public class StoreFragment extends Fragment{

	@ViewById
	PullToRefreshListView pullListV;
	@ViewById
	EditText inputV;
	
	StoreListAdapter mAdapter;
	
	/**
	 * Paging cursor. While it is 0, no id parameter is sent, so the first page is asked for;
	 * otherwise it holds the id of the last row of the latest page.
	 */
	int lastId = 0;
	
	/**
	 * True while the list shows results filtered by the box text; getData then sends that text as
	 * the orderno parameter.
	 */
	boolean isInSearch = false;
	/** Counts the page requests; only the latest one's answer is shown. */
	int requestNo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	

	/**
	 * Runs once the views are bound: it resets paging state, attaches the adapter and loads the
	 * first page. The pull mode is from the end only, so a pull always means load more rather than
	 * reload.
	 */
	@AfterViews
	public void init(){
		lastId = 0;
		isInSearch = false;
		
		mAdapter = new StoreListAdapter(getActivity());
		pullListV.setAdapter(mAdapter);
		pullListV.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		pullListV.setOnItemClickListener(mListener);
		pullListV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				getData();
			}
		});
		
		getData();
		
		inputV.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Only emptying a box that was showing search results reloads the unfiltered list;
				// typing by itself never starts a search.
				if(s.length() == 0 && isInSearch){
					isInSearch = false;
					mAdapter.clear();
					lastId = 0;
					getData();
				}
			}
		});
	}

	AdapterView.OnItemClickListener mListener =  new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Rows are taken to be JSONObjects; the whole object travels to the details screen as
			// a string extra named data.
			JSONObject json = (JSONObject) parent.getItemAtPosition(position);
			Intent intent = new Intent(getActivity(),StoreDetailsActivity_.class);
			intent.putExtra("data", json.toString());
			startActivity(intent);
		}
	};
	
	
	private void getData(){
		RequestParams rParam = new RequestParams();
		// Null if no mobile number was stored under the login preferences.
		String mobile = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE).getString("mobile", null);
		rParam.put("mobile", mobile);
		if(0 != lastId){
			rParam.put("id", lastId+"");
		}
		if(isInSearch){
			rParam.put("orderno", inputV.getText().toString());
		}
			
		// Each call takes a new number, and a success whose number is no longer current is
		// dropped. This keeps a page asked for before a search or reset out of the new list: with
		// calls 3 then 4, a late answer to 3 is ignored.
		final int no = ++requestNo;
		RequestFactory.post(RequestFactory.Host_SERVER + "selectKDRreceipt.do", rParam, new JsonHttpResponseHandler(){

			@Override
			public void onSuccess(JSONObject resp) {
				if (no != requestNo) {
					return;
				}
				pullListV.onRefreshComplete();
				try {
					JSONArray array = resp.getJSONArray("data");
					if(array.length() > 0){
						// The last row's id becomes the cursor for the next page; an empty page
						// leaves both the cursor and the list unchanged.
						lastId = array.getJSONObject(array.length()-1).getInt("id");
						mAdapter.addData(array);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable e, String content) {
				pullListV.onRefreshComplete();
				ToastUtil.toast("网络异常，请稍后重试");
			}
			
		});
	}
	
	@Click
	public void search(){
		// An empty box does nothing; otherwise the search restarts paging from the first page.
		if(!TextUtils.isEmpty(inputV.getText())){
			isInSearch = true;
			lastId = 0;
			mAdapter.clear();
			getData();
		}
	} 
	
}
