/*
 * Shows a list of commodity records, each a JSONObject held in one JSONArray, as rows of text with
 * an image gallery. setData swaps in a new array and redraws, while addData appends to the current
 * array. getView reads one object by position and fills a freshly inflated row from its image,
 * shopName, name, specifications, num and price keys.
 */
package com.brivatia.fengxiang.kuaidi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.TextView;

import com.brivatia.fengxiang.kuaidi.R;
import com.brivatia.fengxiang.kuaidi.util.LogX;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommodityListAdpter extends BaseAdapter {

    Context context;
    /**
     * Starts empty, so getCount is 0 before any data arrives. setData replaces it with the
     * caller's array itself rather than a copy.
     */
    JSONArray array = new JSONArray();

    public CommodityListAdpter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return array.length();
    }

    @Override
    public Object getItem(int position) {
        JSONObject jsonObject = null;
        try {
            // If the position is out of range or the entry is not an object, the JSONException is
            // caught and null is returned.
            jsonObject = array.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call, and convertView is not reused.
        View view = LayoutInflater.from(context).inflate(R.layout.item_commoditylist, null);
        TextView nameOfCommodity = (TextView) view.findViewById(R.id.name);
        TextView specifications = (TextView) view.findViewById(R.id.specifications);
        TextView num = (TextView) view.findViewById(R.id.num);
        TextView price = (TextView) view.findViewById(R.id.price);
        TextView shopName = (TextView) view.findViewById(R.id.shopName);
        Gallery gallery = (Gallery) view.findViewById(R.id.gallery);

        try {
            JSONObject json = array.getJSONObject(position);
            LogX.print(json.toString());
            // The image value holds comma-separated names, so "a.jpg,b.jpg" gives two gallery
            // items.
            String[] imgs = json.getString("image").split(",");
            ImageAdapter adapter = new ImageAdapter(imgs);
            gallery.setAdapter(adapter);
            shopName.setText(json.getString("shopName"));
            nameOfCommodity.setText(json.getString("name"));
            specifications.setText("规格:"+json.getString("specifications"));
            num.setText("商品数量:"+json.getString("num"));
            price.setText("￥"+json.getString("price"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }

    private Context getContext() {

        return null;
    }

    public void setData(JSONArray jsonArray) {
        array = jsonArray;
        notifyDataSetChanged();
    }

    /**
     * Appends each object to the current array in place. An entry that is not an object is skipped
     * after its error is printed. Observers are not notified here.
     */
    public void addData(JSONArray jsonArray) {
        for(int i = 0 ; i < jsonArray.length() ; i ++){
            try {
                array.put(jsonArray.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
