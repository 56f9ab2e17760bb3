/*
 * Resolves a fixed server host name to an IP address once, when the single shared instance is
 * created, and hands back that cached address from getIP(). A separate static check reports
 * whether the device's active network is connected, with no need for the instance.
 */
package com.ixbebex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class EWCNetworkAdapter {
	public final int SERVER_PORT = 9999;
	public static EWCNetworkAdapter networkAdapter;
	private String IPtoReturn;
	private Context context;
	private static final String TAG = "EWCNetworkAdapter";
	private static final boolean D = false;

	private EWCNetworkAdapter(Context context) {
		this.context =context;
		// The DNS lookup runs on whichever thread first calls getIstance; if it fails, the empty
		// string is cached and getIP keeps returning it.
		this.IPtoReturn = this.getServerIP();
	}
	
	/**
	 * The context is used only on the first call; later calls return the existing instance and
	 * ignore their argument.
	 */
	public static EWCNetworkAdapter getIstance(Context context){
		if(networkAdapter==null)
			networkAdapter = new EWCNetworkAdapter(context);
		
		return networkAdapter;
	}
	
	/**
	 * Checks the network connection and provides the information about the
	 * status
	 * 
	 * @return true if the device is connected to the internet, false otherwise
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when no network is active, and that counts as not
		// connected.
		if (mNetworkInfo != null) {
			return mNetworkInfo.isConnected();
		} else {
			return false;
		}
	}

	public String getIP(){
		return this.IPtoReturn;
	}
	
	public static String getServerIP(){
		InetAddress address;
		try {
			// Only the first address returned for the name is used.
			address = InetAddress.getAllByName("www.chatservice.example")[0];
			return address.getHostAddress();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}    
		return "";
	}

}
