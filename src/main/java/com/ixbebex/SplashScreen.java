/*
 * Shows a portrait splash screen that counts launches, waits about a second while starting
 * EWCService, then routes the user on. After the wait, the network is checked and the user gets a
 * retry button, a share prompt on every eighth launch, or the GPS check. startNextActivity is a
 * step machine keyed by the same codes used as activity request codes, so dialogs,
 * onActivityResult and the share chooser all feed back into it until the GPS_RESULT step looks up
 * the user by phone number and opens the chat tabs or the profile screen. On Google Play builds an
 * owned subscription turns ads off.
 */
package com.ixbebex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.ixbebex.util.Util;

import it.jalvitra.ewc.interfaces.IEWCRestClient;
import it.jalvitra.ewc.types.TipoEsito;
import it.jalvitra.ewc.types.Utente;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Splash screen
 */
public class SplashScreen extends Activity {
	
	private static final String TAG = "SPLASH_SCREEN";
	private static final boolean D = false;
	/**
	 * Each code is both a startActivityForResult request code and a step chosen in
	 * startNextActivity; ADD_CONTACTS is only used as a step, never as a request code.
	 */
	private static final int GPS_RESULT = 0;
	private static final int SHARE_RESULT = 2;
	private static final int ADD_CONTACTS = 3;
	
	protected Button retry;
	protected TextView tv;
	protected ProgressBar pb;

	//shared preferences
	protected SharedPreferences prefs;
	/**
	 * One editor is shared by every method here, and each batch of writes ends with commit so the
	 * values are stored before the next screen reads them.
	 */
	protected SharedPreferences.Editor editor;
	protected IInAppBillingService mBillingService;
	protected AlertDialog ratingDialog;
	protected AlertDialog shareDialog;
	protected Vector<String> addressList;
	protected LinearLayout emailEntry;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		//Vacuum my garbage now!!!
		Runtime.getRuntime().gc(); 

		setContentView(R.layout.splash_screen);

		prefs = getSharedPreferences("EWCPreferences",MODE_PRIVATE);
		editor = prefs.edit();

		// Launch counter read in StartTask.onPostExecute; it is reset to 0 when the share prompt
		// is shown, so the prompt comes on the eighth launch after each reset.
		editor.putInt("START_COUNT_SHARE", prefs.getInt("START_COUNT_SHARE", 0)+1);
		editor.commit();

		pb = (ProgressBar) findViewById(R.id.splash_progress_bar);
		tv = (TextView) findViewById(R.id.splash_message);
		retry = (Button) findViewById(R.id.retry);
		retry.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pb.setVisibility(ProgressBar.VISIBLE);
				tv.setText(R.string.access_screen);
				retry.setVisibility(Button.GONE);
				// A new task is created each time because an AsyncTask instance can be executed
				// only once.
				new StartTask().execute(null, null, null);
			}
		});

		// Binding happens only on Google Play builds; onDestroy checks the same flag before
		// unbinding, so the two calls stay paired.
		if(((IxbeBexApp)getApplication()).isGplay()){
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			serviceIntent.setPackage("com.android.vending");
			bindService(serviceIntent, billingServiceConn, Context.BIND_AUTO_CREATE);
		}

		new StartTask().execute(null, null, null);
	}
	
	/**
	 * Both buttons store the checkbox as SHARE_REQUEST, where 1 stops later prompts; OK opens the
	 * share chooser through ADD_CONTACTS, Later goes straight to the GPS check through
	 * SHARE_RESULT.
	 */
	private void buildShareMessage() {
		final CheckBox remember = new CheckBox(this);
		remember.setText(getString(R.string.remember));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.share_popup_title);
		builder.setMessage(R.string.share_popup_text)
			   .setCancelable(false)
			   .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					editor.putLong("SHARE_REQUEST", remember.isChecked() ? 1 : 0);
					editor.commit();
					startNextActivity(SplashScreen.ADD_CONTACTS);
				}
			})
			.setNegativeButton(getString(R.string.later),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							editor.putLong("SHARE_REQUEST", remember.isChecked() ? 1 : 0);
							editor.commit();
							startNextActivity(SplashScreen.SHARE_RESULT);
						}
					});
		final AlertDialog alert = builder.create();
		
		// Progress bar and message are hidden so only the dialog is left on screen.
		if (pb != null)
			pb.setVisibility(ProgressBar.GONE);
		if (tv != null)
			tv.setVisibility(TextView.GONE);

		alert.setView(remember);
		alert.show();
	}

	/**
	 * Yes opens the location settings and the flow resumes in onActivityResult whatever the user
	 * did there; No stores the checkbox as GPS_REQUEST, which suppresses this dialog on later
	 * launches, and goes on to the user lookup.
	 */
	private void buildAlertMessageNoGps(SharedPreferences prefs) {
		final CheckBox remember = new CheckBox(this);
		remember.setText(getString(R.string.remember));
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(this.getString(R.string.gps_request))
		.setCancelable(false)
		.setPositiveButton(this.getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivityForResult(intent, GPS_RESULT);
			}
		})
		.setNegativeButton(this.getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				editor.putLong("GPS_REQUEST", remember.isChecked() ? 1 : 0);
				editor.commit();
				dialog.cancel();
				startNextActivity(GPS_RESULT);
			}
		});
		final AlertDialog alert = builder.create();

		alert.setView(remember);
		if (pb != null)
			pb.setVisibility(ProgressBar.GONE);
		if (tv != null)
			tv.setVisibility(TextView.GONE);
		
		alert.show();
	}

	
	/**
	 * resultCode is not examined, so returning from location settings or the share chooser always
	 * advances: SHARE_RESULT to the GPS check, GPS_RESULT to the user lookup.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		switch (requestCode) {
		case GPS_RESULT:
			startNextActivity(GPS_RESULT);
			break;
		case SHARE_RESULT:
			startNextActivity(SHARE_RESULT);
			break;
		}
	}

	private void startNextActivity(final int verify) {
		switch(verify) {
		case GPS_RESULT: {
			// The phone number is cached in prefs; when none is stored it falls back to the line
			// number, then to the SIM serial, and any non-null value found is saved.
			String mPhoneNumber = prefs.getString("PHONE_NUMBER", "");
			IEWCRestClient rc = Util.loadRestClient();
			// Without a rest client no lookup or routing is possible, so the activity just closes.
			if(rc == null) {
				finish();
				return;
			}
			
			if(mPhoneNumber.equals("")){
				TelephonyManager tMgr = (TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
				mPhoneNumber = tMgr.getLine1Number();
				if(mPhoneNumber == null || mPhoneNumber.equals(""))
					mPhoneNumber = tMgr.getSimSerialNumber();
				if(mPhoneNumber != null) {
					editor.putString("PHONE_NUMBER", mPhoneNumber);
					editor.commit();
				}
			}
			
			// FindUtente is called synchronously here; only a result whose outcome is INFO is
			// copied into prefs, which is what sets UNIQUE_ID.
			if(mPhoneNumber != null && !mPhoneNumber.equals("")) {
				Utente u = new Utente();
				u.setTelefono(mPhoneNumber);
				Utente result = rc.FindUtente(u);
				if(result != null && result.getTipoEsito() == TipoEsito.INFO) {
					saveUserInLocal(result);
				}
			}

			// UNIQUE_ID is read after the lookup, so a user found just now goes to EWCChatTabs,
			// otherwise PersonalProfile opens; both paths end in finish() so the splash screen
			// leaves the back stack.
			String uniqueID = prefs.getString("UNIQUE_ID", "");
			if (!uniqueID.equalsIgnoreCase("")) {
				((IxbeBexApp)getApplicationContext()).saveUser(rc, null);
				Intent myIntent = new Intent(getApplicationContext(), EWCChatTabs.class);
				startActivity(myIntent);
			} else if (uniqueID.equalsIgnoreCase("")) {
				Intent myIntent = new Intent(getApplicationContext(), PersonalProfile.class);
				startActivity(myIntent);
			} 

			finish();

			break;
		}
		case SHARE_RESULT: {
			// The GPS dialog appears only when the GPS provider is off and the user has not
			// earlier refused with remember ticked.
			long remember = prefs.getLong("GPS_REQUEST", 0);
			if (!((LocationManager)getSystemService(LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER) && remember == 0) {
				buildAlertMessageNoGps(prefs);
			} else {
				startNextActivity(GPS_RESULT);
			}
			break;
		}
		case ADD_CONTACTS: {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
			shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_content));
			try {
				// The chooser's result returns under SHARE_RESULT, so onActivityResult continues
				// to the GPS check.
				startActivityForResult(Intent.createChooser(shareIntent, getString(R.string.select_action)), SHARE_RESULT);
			} catch (ActivityNotFoundException e) {
				// With no app able to share, the user is told and the flow moves on to the GPS
				// check directly.
				Toast.makeText(this, R.string.share_activity_no_found, Toast.LENGTH_LONG).show();
				startNextActivity(SHARE_RESULT);
			}
			break;
		}
		} 
	}

	/**
	 * Save user information in shared preferences 
	 * @param result
	 */
	private void saveUserInLocal(final Utente result) {
		// Copies the remote profile into prefs; NATIONALITY takes the value of getIndirizzoip.
		editor.putString("UNIQUE_ID", result.getId());
		editor.putString("NICKNAME", result.getNickname());
		editor.putString("GENDER", result.getSesso());
		// Stores a radio button id: female when the gender equals the localized female string
		// ignoring case, male otherwise, including when the gender is null.
		editor.putLong("GENDERID", getString(R.string.female).equalsIgnoreCase(result.getSesso()) ? R.id.female : R.id.male);
		editor.putString("BIRTHYEAR", result.getAnnonascita());
		editor.putString("NATIONALITY", result.getIndirizzoip());

		int positionYear = 0;
		final String[] years = getResources().getStringArray(R.array.years);
		// parseInt throws NumberFormatException if the birth year or any entry of the years array
		// is not a plain integer.
		final int adn = Integer.parseInt(result.getAnnonascita());
		// Linear search: with years {"1990","1991"} and 1991 the position is 1; no match leaves
		// the position equal to years.length.
		while(positionYear < years.length) {
			final int y = Integer.parseInt(years[positionYear]);
			if(y == adn)
				break;
			else
				positionYear++;            
		}            
		editor.putLong("BIRTHYEARPOSITION", positionYear);

		int positionNationality = 0;
		String remoteNatonality = result.getIndirizzoip();
		// The position stays 0 when the value is null, empty or starts with "77"; otherwise each
		// entry is compared with spaces removed and lowercased, so "Sierra Leone" matches
		// "sierraleone" but not "SierraLeone", and no match gives nationality.length.
		if(remoteNatonality!= null && !remoteNatonality.equals("") && !remoteNatonality.startsWith("77")){
			String[] nationality = getResources().getStringArray(R.array.nationality);           

			while(positionNationality < nationality.length) {
				String tmp = nationality[positionNationality];
				String countryNoCase = tmp.replace(" ", "").toLowerCase();
				if(remoteNatonality.equals(countryNoCase))
					break;
				else 
					positionNationality++;
			}
		}

		editor.putLong("NATPOS", positionNationality);
		// don't change status!!
		String prevStatus = prefs.getString("STATUS", "");
		if (prevStatus.equals("")) {
			editor.putString("STATUS", "ONLINE");
		}
		editor.putString("personalMessage", result.getMessaggiopers());
		editor.commit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drawables of the root view are released so the splash images do not outlive the
		// activity.
		Util.unbindDrawables(findViewById(R.id.RootViewSS));
		if(billingServiceConn != null && ((IxbeBexApp)getApplication()).isGplay())
			unbindService(billingServiceConn);
	}

	/**
	 * Sleeps in the background, then decides the first step on the UI thread in onPostExecute.
	 */
	private class StartTask extends AsyncTask<Void, Void, Void> {

		protected void onPostExecute(Void result) {
			boolean netAvailable = EWCNetworkAdapter.isNetworkAvailable(SplashScreen.this);
			if(!netAvailable) {
				pb.setVisibility(ProgressBar.GONE);
				tv.setText(R.string.alert_connection);
				retry.setVisibility(Button.VISIBLE);
			} else {
				long remember = prefs.getLong("SHARE_REQUEST", 0);
				// The default of 1 only applies if the counter is missing; onCreate always writes
				// it before this task starts.
				if (prefs.getInt("START_COUNT_SHARE", 1) == 8 && remember == 0) {
					editor.putInt("START_COUNT_SHARE", 0);
					editor.commit();
					buildShareMessage();
				} else {
					startNextActivity(SplashScreen.SHARE_RESULT);
				}
			}
		}

		protected Void doInBackground(Void... arg0) {
			// Waits ten 100 ms steps, about one second; an interruption ends the wait early, and
			// EWCService is started either way.
			int wait = 0;
			while(wait < 1000) {
				try {
					Thread.sleep(100);
					wait += 100;
				} catch (Exception e) {
					break;
				}
			}

			Intent myIntent = new Intent(SplashScreen.this, EWCService.class);
			startService(myIntent);

			return null;
		}
	}

	ServiceConnection billingServiceConn = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			mBillingService = null;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			mBillingService = IInAppBillingService.Stub.asInterface(service);
			if (mBillingService != null) {
				try {
					// Billing API version 3, subscriptions only, with a null continuation token,
					// so only the first page of owned items is checked.
					final Bundle ownedItems = mBillingService.getPurchases(3, getPackageName(), "subs", null);
					final int response = ownedItems.getInt("RESPONSE_CODE");
					// A RESPONSE_CODE of 0 is the billing API's success code; any other code
					// leaves the ad setting unchanged.
					if(response == 0) {
						final ArrayList<String> ownedSkus =
								ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
						for(int i = 0; i<ownedSkus.size(); i++){
							// The SKU is matched ignoring case; the first match disables ads for
							// the whole app and ends the loop.
							if(ownedSkus.get(i).equalsIgnoreCase("premium_no_adv_02")) {
								((IxbeBexApp)getApplication()).setShowAdv(false); 
								break;
							}
						}
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	};
}
