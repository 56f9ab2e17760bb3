/* Stand-in for the Google Maps add-on (com.google.android.maps), which cannot be had here: a plain map that holds its overlays, centre and zoom. */
package com.google.android.maps;

public abstract class Overlay {

	/** A tap on the map at p; false when this overlay does not take it. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
