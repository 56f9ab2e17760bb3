/*
 * Runs on each broadcast it is registered for, but acts only once a UNIQUE_ID is stored in the
 * private EWCPreferences store. If this receiver was built with a service instance and
 * ActivityManager lists EWCService as running, it asks that instance to check messages; otherwise
 * it starts the service. A receiver built with the no-argument constructor has no instance, so it
 * starts the service every time.
 */
package com.ixbebex.listener;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ixbebex.EWCService;

public class AlarmReceiverListener extends BroadcastReceiver {
	private static final boolean D = false;

	public static final String ACTION_REFRESH_SCHEDULE_ALARM = "com.ixbebex.ACTION_REFRESH_SCHEDULE_ALARM";
	private static final String TAG = "AlarmReceiverListener";

	private EWCService mService;

	public AlarmReceiverListener() {
		super();
	}
	
	/**
	 * Binding an instance is what lets onReceive call checkMessage directly instead of starting
	 * the service again.
	 */
	public AlarmReceiverListener(EWCService service) {
		mService = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// Get the Shared Preferences
		SharedPreferences sp = context.getSharedPreferences("EWCPreferences", Context.MODE_PRIVATE);

		// Check if user gives data
		String unique_id = sp.getString("UNIQUE_ID", "");
		// An empty string, the default when nothing is stored, means no user data yet, so the
		// broadcast is ignored.
		if (!unique_id.equals("")) {
			// Check if service is already running
			boolean checkServiceRunning = isMyServiceRunning(context);
			// True is only possible when mService is non-null, so checkMessage is only
			// reached with a service instance.
			if(checkServiceRunning)
				mService.checkMessage();
			else {
				Intent myIntent = new Intent(context, EWCService.class);
				context.startService(myIntent);
			}
		}
	}
	
	/**
	 * Returns true only when an instance was supplied and a running service's class name equals
	 * EWCService's; Integer.MAX_VALUE asks for the full, unlimited list.
	 */
	private boolean isMyServiceRunning(Context context) {
		if (mService != null) {
		    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		    for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
		        if (EWCService.class.getName().equals(service.service.getClassName())) {
		            return true;
		        }
		    }
		    return false;
		}
		return false;
	}
}
