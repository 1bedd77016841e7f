package com.baidu.location;

import android.location.Location;

/**
 * Stand-in for the location SDK's fix (the real SDK is not served): a platform Location. It has
 * no reverse geocoding, so address and city are null.
 */
public class BDLocation {
	private final Location location;

	public BDLocation(Location location) {
		this.location = location;
	}

	public double getLatitude() {
		return location.getLatitude();
	}

	public double getLongitude() {
		return location.getLongitude();
	}

	public String getAddrStr() {
		return null;
	}

	public String getCity() {
		return null;
	}
}
