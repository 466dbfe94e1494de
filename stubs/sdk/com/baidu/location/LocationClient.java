// A small stand-in for the Baidu location SDK's client, written for this project (not the vendor's code).
// It reads the device's last known position from android.location.LocationManager (GPS, then network),
// names the city and district with android.location.Geocoder when asked to and able, and hands the fix
// to the listeners on the main thread (the reading runs on a worker thread), once or every scanSpan milliseconds.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable locate = new Runnable() {
		@Override
		public void run() {
			if (!started) {
				return;
			}
			// the address look-up may block, so the fix is read off the main thread
			new Thread(new Runnable() {
				@Override
				public void run() {
					final BDLocation location = readLocation();
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							deliver(location);
						}
					});
				}
			}, "LocationClient").start();
		}
	};

	public LocationClient(Context context) {
		this.context = context.getApplicationContext();
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void start() {
		if (!started) {
			started = true;
			mainHandler.post(locate);
		}
	}

	public void stop() {
		started = false;
		mainHandler.removeCallbacks(locate);
	}

	private void deliver(BDLocation location) {
		if (!started) {
			return;
		}
		if (location != null) {
			for (BDLocationListener listener : listeners) {
				listener.onReceiveLocation(location);
			}
		}
		if (option.scanSpan >= 1000) {
			mainHandler.postDelayed(locate, option.scanSpan);
		} else {
			started = false;
		}
	}

	private BDLocation readLocation() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return null;
		}
		Location found = null;
		for (String provider : PROVIDERS) {
			try {
				found = manager.getLastKnownLocation(provider);
			} catch (SecurityException | IllegalArgumentException e) {
				found = null;
			}
			if (found != null) {
				break;
			}
		}
		if (found == null) {
			return null;
		}
		BDLocation location = new BDLocation();
		location.setLatitude(found.getLatitude());
		location.setLongitude(found.getLongitude());
		if (option.needAddress && Geocoder.isPresent()) {
			try {
				List<Address> addresses = new Geocoder(context)
						.getFromLocation(found.getLatitude(), found.getLongitude(), 1);
				if (addresses != null && !addresses.isEmpty()) {
					location.setCity(addresses.get(0).getLocality());
					location.setDistrict(addresses.get(0).getSubLocality());
				}
			} catch (IOException | IllegalArgumentException e) {
				// no address for this fix
			}
		}
		return location;
	}
}
