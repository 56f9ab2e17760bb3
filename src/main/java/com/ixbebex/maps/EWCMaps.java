/*
 * Shows users on a Google map in one of two modes chosen by intent extras: a single user's marker,
 * or a paged view of user lists held by the application. In paged mode, contents holds the page
 * titles, key indexes the current one, and overlay 0 is the device's own marker. Each page change
 * first strips the overlays after it, then loadMap adds male and female markers for that page. The
 * random search fills research on a worker thread and posts SHOW_SEARCH_RESULT to mHandler, which
 * redraws the page on the UI thread.
 */
package com.ixbebex.maps;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixbebex.EWCChatTabs;
import com.ixbebex.EWCLocationListener;
import com.ixbebex.IxbeBexApp;
import com.ixbebex.R;
import com.ixbebex.User;
import com.ixbebex.util.Util;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import it.jalvitra.ewc.interfaces.IEWCRestClient;
import it.jalvitra.ewc.types.TipoEsito;
import it.jalvitra.ewc.types.Utente;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class EWCMaps extends MapActivity {

	/**
	 * Index into contents of the page on screen; the arrow buttons keep it between 0 and 2.
	 */
	private int key;
	private static final String TAG = "EWC_MAPS";
	private static final boolean D = false;
	protected MapView mapView;
	protected List<Overlay> mapOverlays;
	protected GeoPoint point;
	protected MapController mapController;
	/**
	 * Near zoom is used for a single user and for page 1, far zoom for pages 0 and 2.
	 */
	protected final int ZOOM_NEAR = 10;
	protected final int ZOOM_FAR = 3;

	/**
	 * Page titles, also used as keys for the application's user vectors; at least three entries
	 * are read.
	 */
	private String[] contents;
	
	private SharedPreferences prefs;
	
	/**
	 * Used to turn a birth year into an age: a birth year 30 below currentYear gives age 30.
	 */
	private static int currentYear;
	
	private ProgressDialog progressDialog;
	/**
	 * The vector for contents[2]; the random search clears it and refills it from its worker
	 * thread.
	 */
	private Vector<User> research;
	
	private ImageView back, forward;
	private ImageButton search;
	
	private TextView title;
	
	/**
	 * Built while the activity is constructed, so it is tied to the main thread's Looper and
	 * handleMessage can touch views.
	 */
	private final Handler mHandler = new Handler() {

		/**
		 * The handler function that manages the UI from outside the UI thread,
		 * ensuring not to block the application.
		 */
		@SuppressLint("UseValueOf")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_TOAST:
				// The payload is a string resource id, resolved to text here.
				String message = getString(msg.getData().getInt("toast"));
				Toast.makeText(getApplicationContext(), message,
						Toast.LENGTH_SHORT).show();
				break;
			case SHOW_SEARCH_RESULT:
				// Redraws the current page; the search button already removed every overlay after
				// the device marker.
				loadMap(contents[key]);
				mapView.invalidate();					
				break;
			}			
		}
	};

	static final protected int MESSAGE_TOAST = 0;
	
	static final protected int SHOW_SEARCH_RESULT = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maps);
		
		title = (TextView) findViewById(R.id.title_map);
		
		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);
		mapController = mapView.getController();

		mapOverlays = mapView.getOverlays();
		
		// getExtras() must not be null here. In single-user mode, contents, key, prefs and the
		// buttons are never set up.
		if(getIntent().getExtras().getBoolean("SHOW_SINGLE_USER_POSITION"))
			showUserPosition((User) getIntent().getExtras().get("SELECTED_USER"));
		else{
			contents = ((IxbeBexApp) getApplication()).getContent();		
			key = getIntent().getExtras().getInt("CURRENT_PAGE");
			
			prefs = getSharedPreferences("EWCPreferences", MODE_PRIVATE);
			currentYear = ((IxbeBexApp)getApplicationContext()).getCurrentYear();
			research = ((IxbeBexApp)getApplicationContext()).getVector(contents[2]);
			
			double lat 	= EWCLocationListener.currentLat;
			double lng 	= EWCLocationListener.currentLong;
			
			// Both coordinates exactly 0 is read as no known location. finish() only schedules
			// closing, so the rest of onCreate still runs.
			if (lat == 0 && lng == 0) {
				Toast.makeText(this, R.string.alert_map_position, Toast.LENGTH_LONG).show();
				finish();
			}
	
			Drawable drawable = this.getResources().getDrawable(R.drawable.marker_me);
			EWCItemizedOverlay itemizedoverlay = new EWCItemizedOverlay(drawable, this);
						
			// GeoPoint takes microdegrees: a latitude of 45.5 becomes 45500000, and the cast
			// truncates toward zero.
			point = new GeoPoint((int) (lat * 1e6),(int) (lng * 1e6));
			OverlayItem overlayitem = new OverlayItem(point, getString(R.string.you), "");
	
			itemizedoverlay.addOverlay(overlayitem);
			// This overlay stays first in mapOverlays; page changes remove only what comes after
			// it.
			mapOverlays.add(itemizedoverlay);

			forward = (ImageView) findViewById(R.id.forward);
			back = (ImageView) findViewById(R.id.back);
			search = (ImageButton) findViewById(R.id.search_random_maps);
			
			// False only when loadMap caught a NullPointerException.
			boolean loaded = loadMap(contents[key]);
			if(! loaded){
				Toast.makeText(getApplicationContext(), getString(R.string.alert_map_position), Toast.LENGTH_LONG).show();
				finish();
			}
			
			forward.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					forward.startAnimation(AnimationUtils.loadAnimation(EWCMaps.this,R.anim.button_move));
					title.startAnimation(AnimationUtils.loadAnimation(EWCMaps.this,R.anim.button_move));
					 
					// Removes from the end until only the device marker remains.
					while (mapOverlays.size() > 1)
						mapOverlays.remove(mapOverlays.size() - 1);
					 
					// Forward moves page 0 to 1 and 1 to 2; page 2 hides the forward button.
					switch (key) {
					case 0:
						key = 1;
						loadMap(contents[key]);
						break;
					case 1:
						key = 2;
						loadMap(contents[key]);
						break;
	
					default:
						break;
					}
					
					mapView.invalidate();
				}
			});

			
			back.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					back.startAnimation(AnimationUtils.loadAnimation(EWCMaps.this,R.anim.button_move));
					title.startAnimation(AnimationUtils.loadAnimation(EWCMaps.this,R.anim.button_move));
					
					while (mapOverlays.size() > 1)
						mapOverlays.remove(mapOverlays.size() - 1);
					
					// Back moves page 2 to 1 and 1 to 0; page 0 hides the back button.
					switch (key) {
					case 1:
						key = 0;
						loadMap(contents[key]);
						break;
	
					case 2:
						key = 1;
						loadMap(contents[key]);
						break;
					}
					
					mapView.invalidate();
				}
			});

			search.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					IxbeBexApp.tracker.trackEvent("Button Clicks", "Random Search from Map", "", 0);
					while (mapOverlays.size() > 1)
						mapOverlays.remove(mapOverlays.size() - 1);
					
					// The old results are cleared at once; the new ones appear only when the
					// worker posts SHOW_SEARCH_RESULT.
					searchRandomUser();
				}
			});
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	protected void onDestroy() {

		super.onDestroy();

		Util.unbindDrawables(findViewById(R.id.RootViewM));
	}
	
	/**
	 * Shows one user: gender "M" in any case gets the male marker, and any other value gets the
	 * female marker. The map is then centred on that user at near zoom.
	 */
	private void showUserPosition(User user) {
		title.setText(user.getNickname());
		
		Drawable drawable;
		if (user.getGender().equalsIgnoreCase("M"))
			drawable = this.getResources().getDrawable(R.drawable.marker_m);
		else
			drawable = this.getResources().getDrawable(R.drawable.marker_f);

		EWCItemizedOverlay itemizedoverlay = new EWCItemizedOverlay(drawable, this);
		GeoPoint point = new GeoPoint((int) (user.getLatitude() * 1e6),
									 (int) (user.getLongitude() * 1e6));
		
		OverlayItem overlayitem = new OverlayItem(point, user.getNickname(), "");
		itemizedoverlay.addOverlay(overlayitem);
		mapOverlays.add(itemizedoverlay);
		
		mapController.setZoom(ZOOM_NEAR);
		mapController.setCenter(point);

	}

	protected void searchRandomUser() {
		// The user can cancel the dialog; the worker dismisses it at the end of run on either
		// branch.
		progressDialog = ProgressDialog.show(this, "", getString( R.string.please_wait_random_research));
		progressDialog.setCancelable(true);

		// Cleared before the worker starts, so the new results are not mixed with old ones.
		research.removeAllElements();
		Thread randomSearch = new Thread() {
			public void run() {
				IEWCRestClient rc = Util.loadRestClient();				
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				// The "locale" flag, false when unset, is passed on to GetRandom.
				boolean locale = sp.getBoolean("locale", false);

				List<Utente> utenti = rc.GetRandom(prefs.getString("UNIQUE_ID", ""), EWCChatTabs.RANDOM_USER, locale);
				// A single entry whose TipoEsito is not INFO is a status reply, not a user.
				// WARNING means no user was found; any other status shows the generic alert. An
				// empty list takes the else branch and draws an empty page.
				if (utenti.size() == 1 && utenti.get(0).getTipoEsito() != TipoEsito.INFO){
					Message msg = mHandler.obtainMessage(MESSAGE_TOAST);
					Bundle bundle = new Bundle();
					if (utenti.get(0).getTipoEsito() == TipoEsito.WARNING) {
						bundle.putInt("toast", R.string.no_user_found_search);
					} else {
						bundle.putInt("toast", R.string.alert_search_user);
					}
						
					msg.setData(bundle);
					mHandler.sendMessage(msg);
				}
				else {
					// Randomises the order in which users are added to research.
					Collections.shuffle(utenti);
					for (Utente u : utenti) {
						// Age is currentYear minus the parsed birth year; a non-numeric year
						// throws NumberFormatException, which is not caught here.
						research.add(new User(u.getNickname(), currentYear - Integer.parseInt(u.getAnnonascita()),
								u.getSesso(), u.getMessaggiopers(), u.getId(), u
										.getIndirizzoip(), u.getStato(), u
										.getLat().doubleValue(), u.getLon()
										.doubleValue(), u.getMipiace()));
					}
					
					Message msg = mHandler.obtainMessage(SHOW_SEARCH_RESULT);
					msg.arg1 = 1;
					mHandler.sendMessage(msg);
				}
				progressDialog.dismiss();
			}
		};
		randomSearch.start();
	}
		
	/**
	 * Sets the buttons for the page whose title matches, ignoring case. Page 0 shows forward only,
	 * page 1 shows both arrows, and page 2 shows back and search. No match leaves the buttons and
	 * zoom unchanged.
	 */
	private void manageHeaderButton(String content) {
		if (content.equalsIgnoreCase(contents[1])) {
			back.setVisibility(View.VISIBLE);
			search.setVisibility(View.INVISIBLE);
			forward.setVisibility(View.VISIBLE);
			mapController.setZoom(ZOOM_NEAR);
			
		}
		else if (content.equalsIgnoreCase(contents[0])) {
			back.setVisibility(View.INVISIBLE);
			search.setVisibility(View.INVISIBLE);
			forward.setVisibility(View.VISIBLE);
			mapController.setZoom(ZOOM_FAR);
		}
		else if (content.equalsIgnoreCase(contents[2])) {
			back.setVisibility(View.VISIBLE);
			search.setVisibility(View.VISIBLE);
			forward.setVisibility(View.INVISIBLE);
			mapController.setZoom(ZOOM_FAR);
		}
		// Each label takes the visibility of its button.
		findViewById(R.id.back_label).setVisibility(back.getVisibility());
		findViewById(R.id.search_random_maps_label).setVisibility(search.getVisibility());
		findViewById(R.id.forward_label).setVisibility(forward.getVisibility());
	}

	/**
	 * The parameter is a page title, not the index field of the same name. Any
	 * NullPointerException while building the page makes this return false.
	 */
	private boolean loadMap(String key) {
		try {
			title.setText(key);
			manageHeaderButton(key);
			IxbeBexApp ewc = (IxbeBexApp) getApplication();
			Vector<User> users = ewc.getVector(key);

			EWCItemizedOverlay mItemizedoverlay = new EWCItemizedOverlay(this
					.getResources().getDrawable(R.drawable.marker_m), this);
			EWCItemizedOverlay fItemizedoverlay = new EWCItemizedOverlay(this
					.getResources().getDrawable(R.drawable.marker_f), this);

			// A copy, as a search may still be adding to the vector on its own thread.
			for (User user : new Vector<User>(users)) {

				double lat = user.getLatitude();
				double lng = user.getLongitude();

				if (user.getILike().equalsIgnoreCase("true")
						|| (lat == 0.0 && lng == 0.0) || user.getStatus().equalsIgnoreCase("OFFLINE"))
					continue;

				GeoPoint pt = new GeoPoint((int) (1E6 * lat), (int) (1E6 * lng));
				// The page title is stored as the marker's snippet.
				OverlayItem userOverlayitem = new OverlayItem(pt, user.getNickname(), key);
				
				if (user.getGender().equalsIgnoreCase("M")) {
					mItemizedoverlay.addOverlay(userOverlayitem);
				} else {
					fItemizedoverlay.addOverlay(userOverlayitem);
				}
			}

			// Empty overlays are not added, so mapOverlays holds only layers with markers.
			if (mItemizedoverlay.size() > 0)
				mapOverlays.add(mItemizedoverlay);
			if (fItemizedoverlay.size() > 0)
				mapOverlays.add(fItemizedoverlay);

			// Recentres on the device position set in onCreate, not on the users shown.
			mapController.setCenter(point);

			return true;
		} catch (NullPointerException e) {
			return false;
		}
	}
}
