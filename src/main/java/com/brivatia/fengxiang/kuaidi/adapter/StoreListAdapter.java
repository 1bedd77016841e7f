/*
 * Backs a ListView of stored parcel records held as JSON objects. clear and addData manage the
 * rows, and getView turns each record into a status label, an order number and dates. The record's
 * type picks the label text and colour, and dates are epoch milliseconds formatted with one shared
 * pattern.
 */
package com.brivatia.fengxiang.kuaidi.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivatia.fengxiang.kuaidi.R;
import com.brivatia.fengxiang.kuaidi.util.LogX;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreListAdapter extends BaseAdapter {
	/**
	 * Formats epoch-millisecond fields to minute precision in the device's default time zone, and
	 * is shared by every row.
	 */
	SimpleDateFormat sdf=new SimpleDateFormat("yyyy/MM/dd HH:mm");
	JSONArray array=new JSONArray();
	Context context;
	public StoreListAdapter(Context context){
		this.context=context;
	}
	public void clear(){
		// Swaps in a new empty array rather than emptying the old one.
		array=new JSONArray();
		notifyDataSetChanged();
	}
	public void addData(JSONArray newData){
		for (int i = 0; i < newData.length(); i++) {
			try {
				array.put(newData.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		
		return array.length();
	}

	@Override
	public Object getItem(int position) {
		JSONObject jsonObject = null;
		try {
			jsonObject = array.getJSONObject(position);
			// Logs the row JSON each time an item is fetched, and returns null if the position is
			// not a JSON object.
			LogX.print(jsonObject.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	@Override
	public long getItemId(int position) {
		
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row view is inflated per call, and convertView is ignored.
		View v=LayoutInflater.from(context).inflate(R.layout.store_item,null);
		TextView statusV=(TextView) v.findViewById(R.id.statusV);
		TextView orderNoV=(TextView) v.findViewById(R.id.orderNoV);
		TextView storeTimeV=(TextView) v.findViewById(R.id.storeTimeV);
		TextView getTimeV=(TextView) v.findViewById(R.id.getTimeV);
		TextView getTimeTxt=(TextView) v.findViewById(R.id.getTimeTxt);
		try {
			JSONObject json=array.getJSONObject(position);
			int type=json.getInt("type");
			// A type outside 1 to 3 leaves color at 0, which as an Android colour int is fully
			// transparent.
			int color=0;
			switch(type){
			case 1:
				statusV.setText("待取件");
				color= Color.parseColor("#ffcc01");
				// Waiting rows hide both pickup-time views, so a gqdate set below stays hidden.
				getTimeV.setVisibility(View.GONE);
				getTimeTxt.setVisibility(View.GONE);
				break;
			case 2:
				statusV.setText("已取件");
				color= Color.parseColor("#019485");
				statusV.setCompoundDrawablesWithIntrinsicBounds(R.drawable.yiqu_ico, 0, 0, 0);
				
				break;
			case 3:
				statusV.setText("已过期");
				color= Color.parseColor("#818180");
				break;
			}
			statusV.setTextColor(color);
			orderNoV.setText(json.getString("orderno"));
			storeTimeV.setText(sdf.format(new Date(json.getLong("cdate"))));
			// Without gqdate only the value is hidden. Its caption getTimeTxt stays visible unless
			// type 1 already hid it.
			if(json.has("gqdate"))
				getTimeV.setText(sdf.format(new Date(json.getLong("gqdate"))));
			else
				getTimeV.setVisibility(View.GONE);
		} catch (JSONException e) {
			// A missing type, orderno or cdate throws here, which leaves the later fields unset in
			// the returned view.
			e.printStackTrace();
		}
		
		return v;
	}

}
