/* Stand-in for the Google Maps add-on (com.google.android.maps), which cannot be had here: a plain map that holds its overlays, centre and zoom. */
package com.google.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public int setZoom(int zoomLevel) {
		mapView.zoomLevel = zoomLevel;
		return zoomLevel;
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
	}
}
