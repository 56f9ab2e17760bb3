/*
 * Shows the settings screen loaded from setting_menu, where three entries respond to clicks: a
 * test notification, the about dialog and the terms dialog, the last two shown by the application
 * object. The test notification follows the vibration, sound and ringtone settings in the default
 * shared preferences and uses a fixed id, so onPause can cancel it. On each stop the preferences
 * are committed and the application's saveUser is called with null arguments.
 */
package com.ixbebex;

import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

public class SettingMenu  extends PreferenceActivity {
 
    private static final String TAG = "SETTING_MENU";
    private static final String conditions = "conditions";
    private static final String testNotifications = "test_notifications";
    private static final String about = "about";
    
    private static final boolean D = false;
	
	private NotificationManager mNotificationManager;
	/**
	 * A fixed id makes each test replace the previous notification and lets onPause remove it.
	 */
	private int idTest = 99999;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        addPreferencesFromResource(R.xml.setting_menu);
        
        this.mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        
        Preference testPrefs = getPreferenceScreen().findPreference(testNotifications);
        if(testPrefs!=null){
	        testPrefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	        	public boolean onPreferenceClick(Preference preference) {
	        		notifyMessage();
	        		// Returning false leaves the click open to the preference's default handling.
	        		return false;
	        	}
	    	});
        }
        
        Preference aboutPrefs = getPreferenceScreen().findPreference(about);
        if(aboutPrefs!=null){
	        aboutPrefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	        	public boolean onPreferenceClick(Preference preference) {
	        		((IxbeBexApp)getApplication()).showAbout(SettingMenu.this);
	        		return false;
	        	}
	    	});
        }
        
        Preference conditionsPrefs = getPreferenceScreen().findPreference(conditions);
        if(conditionsPrefs!=null){
        	conditionsPrefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	        	public boolean onPreferenceClick(Preference preference) {
	        		((IxbeBexApp)getApplication()).showDialogTerms(SettingMenu.this);
	        		return false;
	        	}
	    	});
	    }
        
    }
    
    private void notifyMessage(){
		int icon = R.drawable.chat;
		CharSequence tickerText = "Test";
		
		CharSequence contentTitle = "Eyes Wide Chat "+ getString(R.string.says);
		
		NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
		        .setSmallIcon(icon)
		        .setContentTitle(contentTitle)
		        .setContentText(tickerText);
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		boolean vibration = sp.getBoolean("vibration", true);
		
		// Pattern values in milliseconds: no delay, vibrate for 300, then no pause.
		long[] pattern = {0, 300, 0};
		if(vibration){
			mBuilder.setVibrate(pattern);
		}
		
		boolean sound = sp.getBoolean("sound", true);
		// The ringtone defaults to an empty string, and it is parsed into a Uri only when sound is
		// on.
		String ringtone = sp.getString("ringtone", "");
		if(sound){
			mBuilder.setSound(Uri.parse(ringtone));
		}
		
		mNotificationManager.notify(idTest, mBuilder.build());
		
	}

    @Override
    protected void onPause() {
    	super.onPause();
		// The test notification is removed whenever the screen leaves the foreground.
		mNotificationManager.cancel(idTest);
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	// After the commit, the application's saveUser runs with two null arguments on every stop.
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
    	sp.edit().commit();
    	((IxbeBexApp)getApplicationContext()).saveUser(null, null);
    }
       
}
