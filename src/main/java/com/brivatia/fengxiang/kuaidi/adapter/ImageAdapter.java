/*
 * Feeds a Gallery with server images. Each position maps to one file name in the array. getView
 * builds a 120-pixel square, center-cropped ImageView that the shared ImageLoader fills
 * asynchronously.
 */
package com.brivatia.fengxiang.kuaidi.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.brivatia.fengxiang.kuaidi.http.RequestFactory;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Gallery adapter: one image per file name, loaded from the server's upload folder.
 */
public class ImageAdapter extends BaseAdapter {
	private final String[] names;

	public ImageAdapter(String[] names) {
		this.names = names;
	}

	@Override
	public int getCount() {
		return names.length;
	}

	@Override
	public Object getItem(int position) {
		return names[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so each call creates a new view and starts a new load into it.
		ImageView view = new ImageView(parent.getContext());
		view.setLayoutParams(new Gallery.LayoutParams(120, 120));
		view.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The loader's downloader, configured in MyApplication, then passes this path through
		// RequestFactory.serverUrl.
		ImageLoader.getInstance().displayImage(RequestFactory.SERVER_IMAGE_FOLDER + names[position], view);
		return view;
	}
}
