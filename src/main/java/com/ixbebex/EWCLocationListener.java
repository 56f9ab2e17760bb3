package com.ixbebex;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import it.alladex.til.be.managers.ProssimitaManager;
import it.alladex.til.be.types.Coordinate;

/**
 * Keeps the best fix and publishes it in static fields that are shared by all instances and read
 * elsewhere. These stay 0.0 until the first fix arrives.
 */
public class EWCLocationListener implements LocationListener {
	//temp 2 minuti
	private static final int DELAY = 120000;
	private Location currentLocation;
	private static final String TAG = "LOCATION_LISTENER";
	private static final boolean D = false;
	private ProssimitaManager pm;
	public static double currentLat = 0.0;
	public static double currentLong = 0.0;
	/**
	 * Compared with the result of pm.calcolaDistanza.
	 */
	public static final double MIN_DISTANCE   = 0.05;
	//service
	private EWCService chatService;

	public EWCLocationListener(Location initLocation, EWCService ewcService){
		if(initLocation!=null){
			this.currentLocation = initLocation;
			currentLat = initLocation.getLatitude();
			currentLong = initLocation.getLongitude();
		}
		this.pm = new ProssimitaManager();
		this.chatService = ewcService;
	}

	public double getCurrentLat(){
		return this.currentLat;
	}

	public double getCurrentLong(){
		return this.currentLong;
	}

	@Override
	public void onLocationChanged(Location location) {
		//if this location is better than the current one or I have never received a GPS coordinates
		if (location != null && isBetterLocation(location, this.currentLocation)){
			//updating the current location
			this.currentLocation = location;
			//updating the latitude
			currentLat = location.getLatitude();
			//updating the longitude
			currentLong = location.getLongitude();
			// The service is told only when a fix is accepted.
			this.chatService.updatePosition();
		}
	}

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	//Calculate the best accurate value between two different position values
	protected boolean isBetterLocation(Location location, Location currentBestLocation) {
		// Time is checked before distance. A fix at least DELAY newer wins even if it has not
		// moved, and within DELAY a fix no farther than MIN_DISTANCE is dropped before accuracy is
		// considered.
		if (currentBestLocation == null) {
			// A new location is always better than no location
			return true;
		}
		//calculate distance between two points 
		double distance = this.pm.calcolaDistanza(
				new Coordinate(location.getLatitude(), location.getLongitude()), 
				new Coordinate(currentBestLocation.getLatitude(), currentBestLocation.getLongitude()));
		

		//Check whether the new location fix is newer or older
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		//the current geo is significantly new (ex. 2 minutes)
		boolean isSignificantlyNewer = timeDelta >= DELAY;
		//the new geo is significantly old
		boolean isSignificantlyOlder = timeDelta < -DELAY;
		//the current geolocation is recent
		boolean isNewer = timeDelta > 0;

		// If it's been at least DELAY, use the new location
		// because the user has likely moved
		if (isSignificantlyNewer) {
			return true;
		} else if (isSignificantlyOlder) {
			return false;
		}
		
		if(distance <=MIN_DISTANCE)
			return false;

		// Check whether the new location fix is more or less accurate
		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		//the current geolocation is less accurate than previous
		boolean isLessAccurate = accuracyDelta > 0;
		//the current geolocation is more accurate than the previous
		boolean isMoreAccurate = accuracyDelta < 0;
		//the current geolocation is significantly less accurate than previous
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		// Check if the old and new location are from the same provider
		boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

		// Determine geolocation quality using a combination of newness and accuracy quality
		if (isMoreAccurate) {
			return true;
		} else if (isNewer && !isLessAccurate) {
			return true;
		} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			return true;
		}
		return false;
	}

	/** Check the providers */
	private boolean isSameProvider(String provider1, String provider2) {
		// Two null providers count as the same.
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}
}
