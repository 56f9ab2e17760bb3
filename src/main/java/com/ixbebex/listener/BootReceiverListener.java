/*
 * Starts EWCService when a broadcast arrives, using the same UNIQUE_ID test as
 * AlarmReceiverListener but without checking whether the service is already running.
 */
package com.ixbebex.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ixbebex.EWCService;

public class BootReceiverListener extends BroadcastReceiver {
	/**
	 * Starts the EWCService if a unique id has been stored.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		// Get the SharedPreferences
		SharedPreferences prefs = context.getSharedPreferences("EWCPreferences", Context.MODE_PRIVATE);
		String unique_id = prefs.getString("UNIQUE_ID", "");
		// The id is absent or empty, so nothing is started.
		if (!unique_id.equals("")) {
			Intent myIntent = new Intent(context, EWCService.class);
			context.startService(myIntent);
		}
	}
}
