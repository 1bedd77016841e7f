package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the location SDK's client (the real SDK is not served). start() and
 * requestLocation() hand the platform LocationManager's newest last known fix to the registered
 * listeners, in the order they registered, on the main thread; without a fix nothing is sent.
 */
public class LocationClient {
	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void start() {
		requestLocation();
	}

	public int requestLocation() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		for (String provider : lm.getAllProviders()) {
			Location fix = lm.getLastKnownLocation(provider);
			if (fix != null && (best == null || fix.getTime() > best.getTime())) {
				best = fix;
			}
		}
		if (best == null) {
			return 1;
		}
		final BDLocation location = new BDLocation(best);
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
					listener.onReceiveLocation(location);
				}
			}
		});
		return 0;
	}
}
