/* Stand-in for the Google Maps add-on (com.google.android.maps), which cannot be had here: a plain map that holds its overlays, centre and zoom. */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
