/*
 * Builds process-wide state when the application starts: crash reporting, an analytics session, a
 * minimum heap size and three user lists keyed by the entries of the streams string array. Screens
 * reach the lists through getVector or getUsers, look users up by nickname, and call saveUser to
 * send the local profile, read from preferences, to the server on a background thread. A block
 * list of user ids is persisted as one delimited string in private preferences and read back on
 * every check.
 */
package com.ixbebex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ScrollView;

import com.ixbebex.util.Util;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import dalvik.system.VMRuntime;

import it.jalvitra.ewc.interfaces.IEWCRestClient;
import it.jalvitra.ewc.types.Utente;
import it.alladex.til.be.managers.ProssimitaManager;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Pattern;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

//Application class: initializes crash reporting, Google Analytics tracking, the proximity manager,
//the user lists and the blocked users preferences
@ReportsCrashes(formKey = "",
httpMethod = HttpSender.Method.PUT,
reportType = HttpSender.Type.JSON,
formUri = "https://crash.chatservice.example/acra-reports/_design/acra-storage/_update/report",
formUriBasicAuthLogin = "YOUR_ACRA_LOGIN",
formUriBasicAuthPassword = "YOUR_ACRA_PASSWORD",
forceCloseDialogAfterToast = false,
mode = ReportingInteractionMode.TOAST,
resToastText = R.string.crash_toast_text,
socketTimeout = 30000)//in ms
public class IxbeBexApp extends Application {
	/**
	 * Maps each stream name to its list; the values are the same Vector objects held in history,
	 * neighbors and research, so a change through either reference is seen by both.
	 */
	protected HashMap <String, Vector<User>> users;
	private Vector<User> history;
	private Vector<User> neighbors;
	private Vector<User> research;
	private SharedPreferences.Editor blockedEditor;
	private SharedPreferences blockedUsers;
	public static GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
	protected String [] CONTENT;
	private ProssimitaManager pm;
	private static final boolean D = false;
	private static final String TAG = "Eyes_Wide_Chat_APP";
	private static int currentYear;
	private final String BLOCKED_USERS = "BlockedUsers";
	private final String BLOCKED_LIST = "BlockedList";
	private boolean gplay = false;
	private boolean showAdv;

	@Override
	public void onCreate() {
		// The following line triggers the initialization of ACRA
		ACRA.init(this);
		// Crash reporting is set up before anything else, so failures in the rest of this method
		// can be reported.
		super.onCreate();
		VMRuntime heap = VMRuntime.getRuntime();
		// 40 * 1024 * 1024 = 41,943,040 bytes.
		long newsize = 40*1024*1024; 
		heap.setMinimumHeapSize(newsize);



		if (getResources().getString(R.string.share_content).contains("6PwlE"))
			gplay = true;

		showAdv = true;

		// get Google Analytics tracker
		tracker.startNewSession("UA-XXXXXXXX-X", 20, this);
		// The streams array needs at least three entries, because indices 0, 1 and 2 become the
		// keys of the three lists below.
		this.CONTENT = this.getResources().getStringArray(R.array.streams);
		currentYear = GregorianCalendar.getInstance().get(Calendar.YEAR);
		this.blockedUsers = this.getSharedPreferences(BLOCKED_USERS, MODE_PRIVATE);
		this.blockedEditor = blockedUsers.edit();
		// initialize Prossimita Manager
		this.pm = new ProssimitaManager();
		// initialize the user lists
		this.users = new HashMap<String, Vector<User>>(CONTENT.length);
		this.neighbors = new Vector<User>();
		this.research = new Vector<User>();
		this.history = new Vector<User>();


		this.users.put(CONTENT[1], neighbors);
		this.users.put(CONTENT[2], research );
		this.users.put(CONTENT[0], history );
	}

	public boolean showAdv() {
		return this.showAdv;
	}

	public boolean isGplay() {
		return gplay;
	}

	public void setShowAdv(boolean showAdv) {
		this.showAdv = showAdv;
	}

	public Vector<User> getVector(String k){
		return users.get(k);
	}

	public HashMap <String, Vector<User>> getUsers() {
		return users;
	}

	public int getCurrentYear(){
		return currentYear;
	}

	/**
	 * CONTENT is null only if this runs before onCreate, and is then loaded from resources on
	 * demand.
	 */
	public String[] getContent(){
		if (CONTENT == null)
			CONTENT = this.getResources().getStringArray(R.array.streams);
		return CONTENT;
	}

	public ProssimitaManager getProssimitaManager() {
		return pm;
	}

	public GoogleAnalyticsTracker getTracker() {
		return tracker;
	}

	/**
	 * The work runs on a new thread, so the call returns before the profile is sent. A null client
	 * is replaced by the one Util loads, and a null status by the stored STATUS, which defaults to
	 * "ONLINE".
	 */
	public void saveUser(final IEWCRestClient mrc, final String status){

		new Thread(){
			public void run(){
				IEWCRestClient rc;
				if (mrc == null)
					rc = Util.loadRestClient();
				else
					rc = mrc;


				SharedPreferences prefs = getSharedPreferences("EWCPreferences", MODE_PRIVATE);
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				Utente uIn = new Utente();
				uIn.setId(prefs.getString("UNIQUE_ID", ""));
				// Nothing is sent until a UNIQUE_ID has been stored; the empty default skips the
				// whole upload.
				if (!uIn.getId().equals("")){
					uIn.setAnnonascita(prefs.getString("BIRTHYEAR","1970"));
					uIn.setIndirizzoip(prefs.getString("NATIONALITY",""));
					// The static coordinates stay 0.0 until the location listener has received a
					// location.
					uIn.setLat(EWCLocationListener.currentLat);
					uIn.setLon(EWCLocationListener.currentLong);
					uIn.setMessaggiopers(prefs.getString("personalMessage", ""));
					uIn.setTelefono(prefs.getString("PHONE_NUMBER","")); 
					// The show_position switch is sent as the text "true" or "false".
					uIn.setMipiace(String.valueOf(sp.getBoolean("show_position", false)));
					Configuration config = getResources().getConfiguration();
					uIn.setLocale(config.locale.getLanguage());
					uIn.setSesso(prefs.getString("GENDER", " . "));
					uIn.setNickname(prefs.getString("NICKNAME", " . "));
					String s = status;
					if (s == null)
						s = prefs.getString("STATUS", "ONLINE");
					uIn.setStato(s);
					rc.SaveUtenteNew(uIn);
				}
			}
		}.start();
	}

	public void showDialogTerms(Activity activity){
		WebView conditions = new WebView(activity);
		conditions.loadUrl("file:///android_asset/"+Util.getConditionFileName(this));
		ScrollView sv = new ScrollView(activity);
		sv.addView(conditions);
		AlertDialog dialog = new AlertDialog.Builder(activity)
		.setTitle(R.string.conditions)
		.create();
		dialog.setView(sv);
		dialog.show();
	}

	public void showAbout(Activity activity){
		WebView conditions = new WebView(activity);
		conditions.loadUrl("file:///android_asset/"+Util.getAboutFileName(this));
		ScrollView sv = new ScrollView(activity);
		sv.addView(conditions);
		AlertDialog dialog = new AlertDialog.Builder(activity)
		.setTitle(R.string.about)
		.create();
		dialog.setView(sv);
		dialog.show();
	}

	/**
	 * Returns the first user in the list for key whose nickname matches ignoring case, or null if
	 * none does. key must be one of the stream names set up in onCreate.
	 */
	public User findUser(String key, String nick) {
		User u = null;
		Vector<User> list = users.get(key);
		Iterator<User> i = list.iterator();
		while (i.hasNext()) {
			u = i.next();
			if (u.getNickname().equalsIgnoreCase(nick))
				return u;

		}
		return null;
	}

	public boolean isBlocked(String id){
		// All blocked ids live in one string, each followed by "!,!". Blocking "12" and then "7"
		// stores "12!,!7!,!". Only a whole entry matches, so "2" is not blocked there.
		String list = this.blockedUsers.getString(BLOCKED_LIST, "");

		return ("!,!" + list).contains("!,!" + id + "!,!");
	}

	public void blockUser(String id){
		// The id is appended without checking for an existing entry, so blocking twice stores it
		// twice; commit writes the preference synchronously.
		String list = this.blockedUsers.getString(BLOCKED_LIST, "");
		list +=id+"!,!";
		this.blockedEditor.putString(BLOCKED_LIST, list);
		this.blockedEditor.commit();
	}

	public void unblockUser(String id){
		String list = this.blockedUsers.getString(BLOCKED_LIST, "");
		// Every whole entry goes, so one call fully unblocks an id that was added twice, and "12"
		// stays when "2" is unblocked.
		list = list.replaceAll("(?<=^|!,!)" + Pattern.quote(id) + "!,!", "");
		this.blockedEditor.putString(BLOCKED_LIST, list);
		this.blockedEditor.commit();
	}
}
