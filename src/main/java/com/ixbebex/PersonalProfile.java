/*
 * Shows the profile form where the user picks a nickname, birth year, nationality and gender,
 * checks the nickname with the REST client, and saves the profile before opening EWCChatTabs. An
 * empty UNIQUE_ID preference marks a first access, which requires accepting the terms. Otherwise
 * the form is refilled from the saved preferences and the terms row is removed. checkNickname
 * validates the nickname locally and then starts a CheckThread, which sets the shared flags
 * uniqueNickname and checked and posts its result to checkHandler on the UI thread. The login
 * click waits on checked before calling saveUser, which sends the profile and writes its values
 * back into the preferences.
 */
package com.ixbebex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixbebex.util.Util;

import it.jalvitra.ewc.interfaces.IEWCRestClient;
import it.jalvitra.ewc.types.TipoEsito;
import it.jalvitra.ewc.types.Utente;

public class PersonalProfile extends Activity{

	/**
	 * Codes that CheckThread posts to checkHandler as msg.what.
	 */
	protected static final int NICKNAME_OK = 2;
	protected static final int NICKNAME_NOT_OK = 1;
	protected static final int NETWORK_ERROR = 0;
	/**
	 * Editor on prefs, shared by the dialog click handler and saveUser; its changes reach the file
	 * only on commit.
	 */
	private SharedPreferences.Editor editor;
	private SharedPreferences prefs;

	private TextView welcomeMessage;
	private TextView conditionLink;
	private EditText nickname;
	private ImageView checkNick;
	private Spinner birthyear;
	private Spinner nationality;
	private RadioGroup gender;
	private Button loginButton;
	private CheckBox condition;
	private ProgressBar loading;
	
	private EWCNetworkAdapter networkAdapter;
	
	private static final String TAG = "PERSONAL_PROFILE";
	private static final String GENDERID = "GENDERID";
	
	private static final boolean D = false;

	private boolean firstAccess;
	/**
	 * Result of the last nickname check, read by the login click only after checked is true.
	 */
	private boolean uniqueNickname = false;
	/**
	 * True once the current nickname has a check result. It is volatile because CheckThread writes
	 * it from a background thread while the login click spins on it, and any edit of the nickname
	 * text resets it to false.
	 */
	private volatile boolean checked = false;

	/**
	 * The user returned by the last SaveUtenteNew call; on a first save its id becomes UNIQUE_ID.
	 */
	private Utente me;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_profile);

		// This private file holds UNIQUE_ID, the saved profile fields and their spinner positions,
		// apart from the default shared preferences that saveUser also reads.
		prefs = getSharedPreferences("EWCPreferences", Context.MODE_PRIVATE);
		editor = prefs.edit();
		networkAdapter = EWCNetworkAdapter.getIstance(getApplicationContext());

		welcomeMessage = (TextView) findViewById(R.id.welcomeText);
		nickname = (EditText) findViewById(R.id.nickname);
		birthyear = (Spinner) findViewById(R.id.age);
		nationality = (Spinner) findViewById(R.id.nationality);
		gender = (RadioGroup) findViewById(R.id.gender);
		loginButton = (Button) findViewById(R.id.login);
		checkNick = (ImageView) findViewById(R.id.checknick);
		loading = (ProgressBar) findViewById(R.id.loading_bar);

		// The progress bar stays hidden until a remote nickname check starts.
		loading.setVisibility(ProgressBar.GONE);	
		
		// An empty UNIQUE_ID means no profile has been saved on this device yet.
		if(prefs.getString("UNIQUE_ID", "").equalsIgnoreCase("")){
			this.firstAccess = true;
			checkNick.setVisibility(ImageView.INVISIBLE);
			welcomeMessage.setText(R.string.welcome_text);
			// condition and conditionLink are looked up only on first access, so condition stays
			// null for returning users, which the null check below relies on.
			condition = (CheckBox) findViewById(R.id.accept_condition);
			conditionLink = (TextView) findViewById(R.id.terms_link);
			conditionLink.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					((IxbeBexApp)getApplication()).showDialogTerms(PersonalProfile.this);
				}
			});
		}else{
			this.firstAccess = false;
			// For a returning user the saved nickname counts as already checked and unique, so
			// login goes through without a server check unless the text is edited.
			checked = true;
			uniqueNickname = true;
			welcomeMessage.setText(R.string.comeback_text);
			TableLayout tl = (TableLayout) findViewById(R.id.personal_profile);
			View tr = findViewById(R.id.condition);
			tl.removeView(tr);
			nickname.setText(prefs.getString("NICKNAME", ""));
			String oldGender = prefs.getString("GENDER", "");
			if(!oldGender.equals("")){
				// Gender is restored by matching each radio button's label, ignoring case, against
				// the saved GENDER text.
				for(int i=0;i<gender.getChildCount();i++){
					RadioButton rb = (RadioButton) gender.getChildAt(i);
					if(rb.getText().toString().equalsIgnoreCase(oldGender)) {
						rb.setChecked(true);
						break;
					}
				}
			}
			// Positions are stored as longs and cast back to int, with -1 read when the key is
			// missing.
			int oldb = (int) prefs.getLong("BIRTHYEARPOSITION", -1);
			birthyear.setSelection(oldb,true);
			int oldn = (int) prefs.getLong("NATPOS", -1);
			nationality.setSelection(oldn,true);			
		}     

		// Leaving the nickname field starts a check of its current text.
		nickname.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus)
					checkNickname(nickname.getText().toString());

			}
		});

		nickname.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {
			}
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {

			}
			public void onTextChanged(CharSequence seq, int start, int before, int count) {
				// Any edit invalidates the earlier result, so the next focus loss or login click
				// checks again.
				checked = false;
			}
		});

		if(condition!=null){

			// Gaining focus flips the checkbox, so focusing it from the keyboard toggles
			// acceptance.
			condition.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				public void onFocusChange(View view, boolean hasFocus) {
					if (hasFocus)
						condition.setChecked(!condition.isChecked());
				}
			});
		}

		// Each gender radio button becomes checked as soon as it gains focus.
		for( int index=0, genderCount = gender.getChildCount() ; index < genderCount ; index++ )
		{
			final RadioButton rb = (RadioButton) gender.getChildAt(index);
			rb.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				public void onFocusChange(View view, boolean hasFocus) {
					if (hasFocus)
						rb.setChecked(true);
				}
			});
		}      

		loginButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				final String nick = nickname.getText().toString();

				// Starts a check if the current text has none; for a remote check this returns
				// right after the thread starts.
				if(!checked && !nick.equals("")){					
					checkNickname(nick);								
				}



				if(!nick.equalsIgnoreCase("")){
					// Same character list as in checkNickname: a nickname such as "a b" contains
					// the space and is rejected here before any other field is read.
					char caratteriSpeciali[] = {'!','@','#','$','%','^',
							'&','*','(',')','+','=','-','[',']','\\',
							'\'',',',';',',','.','/','{','}','|','"',
							':','<','>','?',' '};

					for(int i=0;i<caratteriSpeciali.length;i++){
						if(nick.contains(String.valueOf(caratteriSpeciali[i]))){
							checkNick.setVisibility(ImageView.VISIBLE);
							checkNick.setImageResource(R.drawable.not_ok);
							Toast.makeText(getApplicationContext(), R.string.alert_nickname_not_valid, Toast.LENGTH_LONG).show();

							return;
						}
					}

				}else{
					checkNick.setVisibility(ImageView.VISIBLE);
					checkNick.setImageResource(R.drawable.not_ok);
					Toast.makeText(getApplicationContext(), R.string.alert_nickname_null, Toast.LENGTH_LONG).show();
					return;
				}

				// -1 from a spinner or the radio group means nothing is selected, and each case
				// stops with its own toast.
				final int posb = birthyear.getSelectedItemPosition();
				final int posn = nationality.getSelectedItemPosition();
				final int genderId = gender.getCheckedRadioButtonId();

				if(posb==-1){
					Toast.makeText(getApplicationContext(), R.string.alert_birthyear, Toast.LENGTH_LONG).show();
					return;
				}
				if(posn==-1){
					Toast.makeText(getApplicationContext(), R.string.alert_nationality, Toast.LENGTH_LONG).show();
					return;
				}

				if(genderId==-1){
					Toast.makeText(getApplicationContext(), R.string.alert_gender, Toast.LENGTH_LONG).show();
					return;
				}

				if(firstAccess){
					boolean accept = condition.isChecked();
					if(!accept){
						Toast.makeText(getApplicationContext(), R.string.alert_condition, Toast.LENGTH_LONG).show();
						return;
					}
				}
				// wait until the nickname check has completed
				while(!checked){}
				// When the nickname is not unique the click ends here, because the icon and toast
				// were already shown by the check.
				if(uniqueNickname){

					if(!firstAccess){
						
						// Nothing changed since the last save (nickname, both positions and the
						// gender view id), so chat opens without saving again.
						if(nick.equals(prefs.getString("NICKNAME", "")) && 
								posb == prefs.getLong("BIRTHYEARPOSITION", -1) && 
								posn==prefs.getLong("NATPOS", -1) && genderId == prefs.getLong(GENDERID, -1)){
							Intent i = new Intent(getApplicationContext(), EWCChatTabs.class);
							startActivity(i);
							finish();
							return;
						}
						
						// mostro l'alert di conferma 
						AlertDialog.Builder builder = new AlertDialog.Builder(PersonalProfile.this);						
						// A changed profile needs confirmation, because accepting clears the
						// personal message and the chronology before saving.
						builder.setTitle(getResources().getString(R.string.attention));
						builder.setIcon(R.drawable.warning);
						builder.setMessage(getResources().getString(R.string.alert_history_profile))
						.setCancelable(false)
						.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								// The personal message is cleared before saveUser sends it. The
								// chronology is cleared on its own thread, and saveUser below does
								// not wait for it.
								editor.putString("personalMessage", "");
								editor.commit();
								new Thread(){
									public void run(){
										Util.clearChronology(PersonalProfile.this, prefs);}
								}.start();
								
								// saveUser returns false when there is no connected network or no
								// REST client, which shows the connection toast.
								if(saveUser(nick,posb,genderId,posn)){
									Intent i = new Intent(getApplicationContext(), EWCChatTabs.class);
									startActivity(i);
									finish();	  		     
								}else
									Toast.makeText(getApplicationContext(), R.string.alert_connection, Toast.LENGTH_LONG).show();		
							}
						})
						.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
						AlertDialog alert=builder.create();
						alert.show();
						// Returns so that the direct save below runs only on first access.
						return;
					}

					// On first access the profile is saved without a confirmation dialog.
					if(saveUser(nick,posb,genderId,posn)){
						Intent i = new Intent(getApplicationContext(), EWCChatTabs.class);
						startActivity(i);
						finish();			  			
					}else
						Toast.makeText(getApplicationContext(), R.string.alert_connection, Toast.LENGTH_LONG).show();					
				}
			}
		});
	}
	
	/**
	 * Returns false without sending anything when no network is connected or no REST client loads.
	 * Otherwise it sends a Utente built from the form and the preferences, stores the returned id
	 * on a first save, commits every profile field and returns true.
	 */
	private boolean saveUser(String nickname, int positionYear, int genderID, int positionNationality){

		NetworkInfo networkInfo = ((ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if(networkInfo==null || !networkInfo.isConnected()) {
			return false;
		}
		
		String uniqueId = prefs.getString("UNIQUE_ID", "");
		String birthyearstring = birthyear.getSelectedItem().toString();
		// genderID is the view id of the checked radio button; its label text is what gets sent
		// and stored.
		String genderstring = ((RadioButton) findViewById(genderID)).getText().toString();
		// The nationality label is stored without spaces and in lower case, so "New Zealand"
		// becomes "newzealand".
		String nationalitystring = nationality.getSelectedItem().toString().replace(" ", "").toLowerCase();

		IEWCRestClient rc = Util.loadRestClient();
		if (rc == null)
			return false;

		// The default shared preferences hold the show_position setting, apart from the
		// EWCPreferences file.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		
		Utente uIn = new Utente();
		uIn.setId(uniqueId);
		uIn.setAnnonascita(birthyearstring);
		uIn.setIndirizzoip(nationalitystring);
		uIn.setLat(EWCLocationListener.currentLat);
		uIn.setLon(EWCLocationListener.currentLong);
		uIn.setMessaggiopers(prefs.getString("personalMessage", ""));
		uIn.setTelefono(prefs.getString("PHONE_NUMBER", ""));
		// The boolean setting is sent as the string "true" or "false".
		uIn.setMipiace(String.valueOf(sp.getBoolean("show_position", false)));
		uIn.setSesso(genderstring);
		uIn.setNickname(nickname);
		// With no saved STATUS the user is sent as "ONLINE".
		String status = prefs.getString("STATUS", "ONLINE");
		uIn.setStato(status);

		me = rc.SaveUtenteNew(uIn);

		// Only a first save takes its id from the server reply; later saves keep the stored
		// UNIQUE_ID.
		if(uniqueId.equals("")){
			uniqueId = me.getId();
			editor.putString("UNIQUE_ID",uniqueId);
		}
		
		this.editor.putString("NICKNAME",nickname);
		this.editor.putString("BIRTHYEAR",birthyearstring);
		this.editor.putLong("BIRTHYEARPOSITION",positionYear);
		this.editor.putString("NATIONALITY",nationalitystring);
		this.editor.putLong("NATPOS",positionNationality);
		this.editor.putString("GENDER", genderstring);
		this.editor.putLong(GENDERID, genderID);
		// One commit writes UNIQUE_ID together with all profile fields and positions.
		this.editor.commit();
		
		return true;
	}

	/**
	 * Does nothing while checked is true. A nickname equal to the saved one is unique without a
	 * server call, and an empty one or one with a listed character is rejected at once. Any other
	 * nickname shows the spinner and starts a CheckThread, leaving checked false until it
	 * finishes.
	 */
	private void checkNickname(String n){
		if(!checked){

			// The comparison is case-sensitive, so "Bob" against a saved "bob" still goes to the
			// server.
			if(n.equals(prefs.getString("NICKNAME", ""))){
				uniqueNickname = true;
				checked = true;
				checkNick.setImageResource(R.drawable.ok);
			}else{


				if(!n.equalsIgnoreCase("")){

					char caratteriSpeciali[] = {'!','@','#','$','%','^',
							'&','*','(',')','+','=','-','[',']','\\',
							'\'',',',';',',','.','/','{','}','|','"',
							':','<','>','?',' '};

					for(int i=0;i<caratteriSpeciali.length;i++){
						if(n.contains(String.valueOf(caratteriSpeciali[i]))){

							uniqueNickname = false;
							checked = true;
							checkNick.setVisibility(ImageView.VISIBLE);
							checkNick.setImageResource(R.drawable.not_ok);
							Toast.makeText(getApplicationContext(), R.string.alert_nickname_not_valid, Toast.LENGTH_LONG).show();
							return;
						}
					}				
				}else{
					uniqueNickname = false;
					checked = true;
					checkNick.setVisibility(ImageView.VISIBLE);
					checkNick.setImageResource(R.drawable.not_ok);
					Toast.makeText(getApplicationContext(), R.string.alert_nickname_null, Toast.LENGTH_LONG).show();
					return;
				}
				
				// The result icon is hidden and the spinner shown until checkHandler receives the
				// outcome.
				checkNick.setVisibility(ImageView.GONE);
				loading.setVisibility(ProgressBar.VISIBLE);            		

				CheckThread check = new CheckThread(checkHandler,n);
				check.start();

			}
		}

	}

	/**
	 * Runs the server nickname check off the UI thread. It writes uniqueNickname and checked
	 * directly and sends view updates through the handler, because views may only be changed on
	 * the UI thread.
	 */
	private class CheckThread extends Thread{
		private Handler handler;
		private String nickname;

		public CheckThread(Handler handler, String n) {
			this.handler = handler;
			this.nickname = n;
		}

		@Override
		public void run() {
			IEWCRestClient rc = Util.loadRestClient();
			// No client is a connection failure too.
			if(rc == null){
				uniqueNickname= false;
				handler.obtainMessage(NETWORK_ERROR, -1, -1, null).sendToTarget();
				checked = true;
				return;
			}
			// INFO is treated as a free nickname, WARNING as a taken one and ERROR as a connection
			// failure.
			Utente u = rc.CheckNicknameNew(nickname);
			if(u.getTipoEsito()== TipoEsito.INFO){
				uniqueNickname= true;
				handler.obtainMessage(NICKNAME_OK, -1, -1, null).sendToTarget();
			}
			if(u.getTipoEsito()== TipoEsito.WARNING){
				uniqueNickname= false;
				handler.obtainMessage(NICKNAME_NOT_OK, -1, -1, null).sendToTarget();
			}
			if(u.getTipoEsito()== TipoEsito.ERROR){
				uniqueNickname= false;
				handler.obtainMessage(NETWORK_ERROR, -1, -1, null).sendToTarget();
			}
			// checked is set after the message is posted; an outcome other than the three above
			// posts nothing and leaves uniqueNickname unchanged.
			checked = true;
		}
	}
	
	/**
	 * Created during field initialization on the UI thread, so handleMessage runs there and may
	 * touch views.
	 */
	private final Handler checkHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
			// On a connection error the check icon stays hidden. Only the spinner is removed, and
			// the nickname counts as unchecked, so the next login click checks it again.
			case NETWORK_ERROR:
				checked = false;
				loading.setVisibility(ProgressBar.GONE);
				Toast.makeText(PersonalProfile.this, getResources().getString(R.string.alert_connection), Toast.LENGTH_LONG).show();
				break;
	   		// A taken nickname shows the not_ok icon and the busy toast.
	   		case NICKNAME_NOT_OK:
	   			loading.setVisibility(ProgressBar.GONE);
	   			checkNick.setVisibility(ImageView.VISIBLE);
				checkNick.setImageResource(R.drawable.not_ok);
				Toast.makeText(PersonalProfile.this, getResources().getString(R.string.alert_nickname_busy), Toast.LENGTH_LONG).show();
				break;
			// A free nickname swaps the spinner for the ok icon.
			case NICKNAME_OK:
				loading.setVisibility(ProgressBar.GONE);
				checkNick.setVisibility(ImageView.VISIBLE);
				checkNick.setImageResource(R.drawable.ok);
				break;
			}
		}
		
	};


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the drawables under the root view when the activity is destroyed.
		Util.unbindDrawables(findViewById(R.id.RootViewPP));
	}

}
