/*
 * Stand-in for the GPS plugin that the library runs on, which cannot be had here.
 */
package com.torrerio.plugin;

/** Told of each new position by LocationManagePlugin. */
public interface LocationChangedListener {
	void locationChanged(LocationManagePlugin.GPSData oldGps,
			LocationManagePlugin.GPSData newGps);

	void locationChanged(LocationManagePlugin.GPSData oldGps,
			LocationManagePlugin.GPSData newGps, boolean isGPSPointValid);
}
