/*
 * Sets up process-wide state when the app starts. It stores the Application as the shared context
 * and builds the rounded display options that screens pass to the image loader. It also makes
 * every network image URI pass through RequestFactory.serverUrl before it is downloaded. Last, it
 * starts the Baidu location client, whose callback keeps GlobalVar's latitude, longitude, address
 * and city current.
 */
package com.brivatia.fengxiang.kuaidi;

import android.app.Application;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.brivatia.fengxiang.kuaidi.http.RequestFactory;
import com.brivatia.fengxiang.kuaidi.util.GlobalVar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.io.InputStream;

public class MyApplication extends Application {
	public static DisplayImageOptions roundDispOption;
	public LocationClient mLocationClient;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, because helpers such as ToastUtil and ImageUtil read GlobalVar.appContext
		// whenever they run.
		GlobalVar.appContext = this;
		roundDispOption = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true).displayer(new RoundedBitmapDisplayer(5))
				.build();
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
				.imageDownloader(new BaseImageDownloader(this) {
					@Override
					protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
						// Each image URI, such as an upload folder path plus a file name, goes
						// through RequestFactory.serverUrl before the stock download runs.
						return super.getStreamFromNetwork(RequestFactory.serverUrl(imageUri), extra);
					}
				}).build());

		mLocationClient = new LocationClient(this);
		mLocationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				GlobalVar.lat = location.getLatitude();
				GlobalVar.lng = location.getLongitude();
				// Latitude and longitude are overwritten on every fix. Address and city keep their
				// last value when a fix lacks them.
				if (location.getAddrStr() != null) {
					GlobalVar.address = location.getAddrStr();
				}
				if (location.getCity() != null) {
					GlobalVar.currentCity = location.getCity();
				}
			}
		});
		mLocationClient.start();
	}
}
