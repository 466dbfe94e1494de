package com.sybero.pbp.utils;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * Holds the user's last location from the Baidu location client.
 */
public enum LocationUtils {
	INSTANCE;

	public static final String TAG = LogUtils.makeLogTag(LocationUtils.class);

	/** interval between location updates, in ms */
	private static final int SCAN_SPAN = 60 * 1000;

	private LocationClient client;
	private volatile BDLocation userLoc;

	/**
	 * starts periodic location updates with address resolution
	 */
	public void init(Context context) {
		if (client != null) {
			return;
		}
		LocationClientOption option = new LocationClientOption();
		option.setIsNeedAddress(true);
		option.setScanSpan(SCAN_SPAN);
		client = new LocationClient(context.getApplicationContext());
		client.setLocOption(option);
		client.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				if (location != null) {
					userLoc = location;
					LogUtils.LOGD(TAG, "Location: " + location.getLongitude() + "," + location.getLatitude());
				}
			}
		});
		client.start();
	}

	/**
	 * stops the updates; the last location is kept
	 */
	public void stop() {
		if (client != null) {
			client.stop();
			client = null;
		}
	}

	/**
	 * @return the last location received, or null before the first one
	 */
	public BDLocation getUserLoc() {
		return userLoc;
	}

	public String getCityName() {
		BDLocation loc = userLoc;
		return loc == null ? null : loc.getCity();
	}

	/**
	 * @return the district, or "" when unknown (callers append it to the city)
	 */
	public String getDisctrictName() {
		BDLocation loc = userLoc;
		if (loc == null || loc.getDistrict() == null) {
			return "";
		}
		return loc.getDistrict();
	}
}
