/*
 * Stand-in for the GPS plugin that the library runs on, which cannot be had here: it asks
 * Android's LocationManager for GPS fixes and hands each one to its listeners.
 */
package com.torrerio.plugin;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationManagePlugin {
	/** One GPS position: longitude and latitude in degrees, and the fix's time. */
	public static class GPSData {
		public double dLongitude;
		public double dLatitude;
		public long lTime;
	}

	private final List<LocationChangedListener> listeners = new CopyOnWriteArrayList<LocationChangedListener>();
	private LocationManager locationManager = null;
	private GPSData lastGps = new GPSData();

	private final LocationListener gpsListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			GPSData newGps = new GPSData();
			newGps.dLongitude = location.getLongitude();
			newGps.dLatitude = location.getLatitude();
			newGps.lTime = location.getTime();
			GPSData oldGps = lastGps;
			lastGps = newGps;
			for (LocationChangedListener listener : listeners) {
				listener.locationChanged(oldGps, newGps);
			}
		}
	};

	public void addLocationChangedListener(LocationChangedListener listener) {
		listeners.add(listener);
	}

	/** Asks the manager for GPS updates; false when it refuses or has no GPS. */
	public boolean openGpsDevice(LocationManager manager) {
		if (manager == null) {
			return false;
		}
		try {
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
					gpsListener, Looper.getMainLooper());
		} catch (RuntimeException e) {
			return false;
		}
		locationManager = manager;
		return true;
	}

	public void closeGpsDevice() {
		if (locationManager != null) {
			locationManager.removeUpdates(gpsListener);
			locationManager = null;
		}
	}
}
