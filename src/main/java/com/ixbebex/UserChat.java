/*
 * Runs a chat screen with one user, taken from the launching intent. It shows that user's
 * nickname, gender and flag, and lets the local user send typed text (which may contain emoticon
 * images) or a photo from the camera or gallery. Text and images go out through a bound
 * EWCService. The service is given an EWCHandler whose messages add incoming and outgoing lines to
 * the list and update the notification banner. The screen binds to the service in onResume and
 * unbinds in onStop, and onPause detaches the handler, so the service posts to this screen only
 * while it is in the foreground.
 */
package com.ixbebex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixbebex.emoticons.EWCEmoticon;
import com.ixbebex.emoticons.QuickAction;
import com.ixbebex.maps.EWCMaps;
import com.ixbebex.util.Util;
import com.google.ads.AdView;

import java.io.File;
import java.util.Calendar;
import java.util.Vector;

public class UserChat extends Activity 
{
	/**
	 * Stays null unless the application reports that ads should be shown; only onCreate touches
	 * it.
	 */
	private AdView adview;
	
	// Debugging
	private static final String TAG = "UserChat";
	private static final boolean D = false;
	
	// Layout Views
	private TextView notification;
	private TextView mTitle;
	private ImageView mGender;
	private ImageView mFlag;
	private ListView mConversationView;
	private EditText mOutEditText;
	private Button mSendButton;
	
	// Objects
	private EWCHandler mHandler;
	
    /**
     * Each row is one plain string, either "nickname: text" for received lines or the "me" string
     * plus the text for sent ones. Saved history replaces its content in onResume.
     */
    private ArrayAdapter<String> mConversationArrayAdapter;
    /**
     * Only used to empty the input field after a send, by setting its length to 0.
     */
    private StringBuffer mOutStringBuffer;
    
    private SharedPreferences prefs;
    private Editor editor;
    
    /**
     * Null until onServiceConnected runs, so every use also checks mBound or null.
     */
    private EWCService mService;
    
    /**
     * The file the camera app is asked to write to; onActivityResult turns it into the image to
     * send.
     */
    protected File savedImage;
    
    /**
     * Read from the SELECTED_USER extra in onCreate; every later method assumes it is set.
     */
    private User mConnectedUser = null;
    /**
     * Holds the return value of bindService. It is cleared in onStop and onServiceDisconnected so
     * that the next onResume binds again.
     */
    private boolean mBound = false;
    /**
     * A picked image waits here because the service is unbound while the camera or gallery
     * activity is in front. onServiceConnected sends it once and then clears it.
     */
    protected Uri imageToSend = null;
    /**
     * Shown while an image is being sent; dismissed on MESSAGE_WRITE or in onPause.
     */
    private Dialog progressDialog = null;
    
    /**
     * What codes handled by EWCHandler; the service must post these exact values.
     */
    public static final int MESSAGE_READ = 1;
	public static final int MESSAGE_WRITE = 2;
	public static final int MESSAGE_TOAST = 3;
    // Key Names
	public static final String TOAST = "toast";
	/**
	 * Used both as the activity request code and as the value the attach popup's pos is compared
	 * with. The camera item is added first, so its position matches this value.
	 */
	protected static final int CAMERA_CAPTURE = 0;
	protected static final int GALLERY_IMAGE = 1;
	public static final String IP_CONNECTED_USER = "ip_connected_user";
	/**
	 * loadEmoticons loads drawables "_0" to "_19". The emoticon listener rebuilds the name as "_"
	 * + pos, so positions must stay inside this range.
	 */
	private static final int NUM_EMO=20; //number of emoticons
	
	public static final String SHOW_SINGLE_USER_POSITION = "SHOW_SINGLE_USER_POSITION";
	
	/**
	 * Set when an emoticon image is inserted and reset after a send. convertEmoticons uses it to
	 * choose between plain text and HTML.
	 */
	private boolean hasEmoticon;
	/**
	 * Makes the recent-chats update in sendMessage and sendImage run at most once per activity
	 * instance.
	 */
	private boolean addedToHistory = false;
	
	private SharedPreferences historyPrefs;
	private int historySize;
	
	/**
	 * Connection callbacks for EWCService. The activity binds through the application context.
	 */
	private ServiceConnection mConnection = new ServiceConnection() 
    {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) 
        {
				// We've bound to EWCService, cast the IBinder and get the EWCService instance
				EWCService.EWCBinder binder = (EWCService.EWCBinder) service;
				// Does the same registration as the bound branch of onResume: the handler receives
				// messages, this user's notification is cleared and the away timer stops.
				mService = binder.getService();
				mService.setChatHandler(mHandler);
				mService.clearNotification(mConnectedUser.getNickname());
				mService.stopAwayTimer();
				// The pending image is sent here because sendImage needs mService. Sending it
				// earlier with mService null would only show a toast.
				if(imageToSend != null)
				{
					sendImage(imageToSend);
					imageToSend = null;
				}
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) 
        {
                // mService is left as it is; only the flag is cleared so that onResume rebinds.
                mBound = false;
        }
    };
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.user_chat);
        
        prefs = getSharedPreferences("EWCPreferences", MODE_PRIVATE);
        editor = prefs.edit();
        
        // When enabled, the ad view is appended at the end of the root layout.
        if (((IxbeBexApp) this.getApplication()).showAdv()) 
		{
			adview = Util.getAdView(this, prefs);
			((LinearLayout)findViewById(R.id.RootViewUC)).addView(adview);
		}
        
        notification = (TextView) findViewById(R.id.notification_chat);
        mTitle = (TextView) findViewById(R.id.title_left_text);
        mGender = (ImageView) findViewById(R.id.title_gender_chat);
        mFlag = (ImageView) findViewById(R.id.title_flag_chat);
        // The activity must be started with a User in the SELECTED_USER extra; everything below
        // reads it.
        mConnectedUser = (User) this.getIntent().getExtras().get("SELECTED_USER");
        
        // The handler stores this user's id, which getID returns.
        mHandler = new EWCHandler(mConnectedUser.getId());
        
        mTitle.setText(getString(R.string.chat_with) + " " + mConnectedUser.getNickname());
        
        // Compared without regard to case; any value other than M or F leaves the layout's default
        // image.
        if (mConnectedUser.getGender().equalsIgnoreCase("M"))
        	mGender.setImageResource(R.drawable.simbolo_maschio_old);
        else if (mConnectedUser.getGender().equalsIgnoreCase("F")) 
        	mGender.setImageResource(R.drawable.simbolo_femmina_old);
        
        // Controllo della nazione
        String flag = mConnectedUser.getAddressIP();
        if (flag != null && !flag.equals("")) 
        {
			mFlag.setVisibility(View.VISIBLE);
			
			mFlag.setImageURI(Uri.parse("android.resource://" + 
										getResources().getString(R.string.package_str) +
										"/drawable/_" + flag));
		}
        else mFlag.setVisibility(View.GONE);
        
        // Initialize the array adapter for the conversation thread
        setupChat();
        
        //Parametro true sarà il messaggio offline
        manageNotification(this.getIntent().getExtras().getBoolean("NOTIFICATION"));
    }

    private void setupChat() 
    {
        Log.d(TAG, "setupChat()");

		//Caricamento ListView con la conversazione
        mConversationArrayAdapter = new ChatArrayAdapter(this, R.layout.message);
        mConversationView = (ListView) findViewById(R.id.in);
        mConversationView.setAdapter(mConversationArrayAdapter);

		//Impostazione del campo EditText di inserimento
        mOutEditText = (EditText) findViewById(R.id.edit_text_out);
        mOutEditText.setOnEditorActionListener(mWriteListener);
        // Makes the soft keyboard offer a Done action, which the listener below reacts to.
        mOutEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        mOutEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				// Since && binds tighter than ||, this reads as (Enter key event) or Done action.
				// Either one toggles the soft keyboard. Returning false lets the default handling
				// go on.
				if(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER ||
				   actionId == EditorInfo.IME_ACTION_DONE)
		        {
					InputMethodManager imn = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				    imn.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		        }
				return false;
			}
		});
        
        hasEmoticon = false;
        
        // Initialize the send button with a listener that for click events
        mSendButton = (Button) findViewById(R.id.button_send);
        // A blocked user triggers a confirmation that unblocks and then sends. Otherwise the text
        // is sent when the network is available, and a toast is shown when it is not.
        mSendButton.setOnClickListener(new OnClickListener() 
        {
            public void onClick(View v) 
            {
            	IxbeBexApp.tracker.trackEvent("Button Clicks", "Send Message", "", 0);
            	
            	final IxbeBexApp app = (IxbeBexApp) getApplication();
				
				if(app.isBlocked(mConnectedUser.getId()))
				{
					// Show an alert dialog to ask if the user want to unblock the other user
					AlertDialog.Builder builder = new AlertDialog.Builder(UserChat.this);
					builder.setTitle(R.string.attention);
					builder.setIcon(R.drawable.warning);
					builder.setMessage(getResources().getString(R.string.alert_send_to_blocked))
					.setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() 
					{
						public void onClick(final DialogInterface dialog, final int id) 
						{
							// The user is unblocked before the network check, so confirming
							// unblocks them even if sending then fails.
							app.unblockUser(mConnectedUser.getId());
							if(EWCNetworkAdapter.isNetworkAvailable(UserChat.this))
							{
								Editable message = mOutEditText.getText();
								// The Editable is passed as a Spanned so that inserted emoticon
								// images can be turned into img tags.
								sendMessage(convertEmoticons(message));
							}
							else
							{
								Toast.makeText(UserChat.this, R.string.alert_connection, Toast.LENGTH_LONG).show();
							}
						}
					})
					.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() 
					{
						public void onClick(final DialogInterface dialog, final int id) 
						{
							dialog.cancel();
						}
					});
					final AlertDialog alert = builder.create();
					
					alert.show();
				}
				else
				{
	            	if(EWCNetworkAdapter.isNetworkAvailable(UserChat.this))
					{
	            		Editable message = mOutEditText.getText();
	            		sendMessage(convertEmoticons(message));
					}
					else
					{
						Toast.makeText(UserChat.this, R.string.alert_connection, Toast.LENGTH_LONG).show();
					}
				}
            }
        });
        
        mOutStringBuffer = new StringBuffer("");
        
        // newIstance may return null; both listeners below check for that and show a toast instead
        // of the popup.
        final QuickAction mAttachQuickAction = QuickAction.newIstance(this);
        
        // Attach Buttons (Camera and Gallery)
        if(mAttachQuickAction != null)
        {
        	// Icons are looked up by drawable name in this package.
        	int i = getResources().getIdentifier("camera", "drawable", getPackageName());
        	EWCEmoticon t = new EWCEmoticon(CAMERA_CAPTURE, "Camera", getResources().getDrawable(i));
    		mAttachQuickAction.addEWCEmoticon(t);
    		
    		i = getResources().getIdentifier("gallery", "drawable", getPackageName());
    		t = new EWCEmoticon(GALLERY_IMAGE, "Gallery", getResources().getDrawable(i));
    		mAttachQuickAction.addEWCEmoticon(t);

    		mAttachQuickAction.setOnEWCEmoticonClickListener(new QuickAction.OnEWCEmoticonClickListener() 
    		{
    			@Override
    			public void onItemClick(QuickAction quickAction, int pos, int actionId) 
    			{
					// Start camera
    				if(pos == CAMERA_CAPTURE)	//Camera
    				{
    					Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    					File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    					// The same fixed file in DCIM is used for every capture, so each new photo
    					// overwrites the last one.
    					savedImage = new File(dir, "CameraContent.jpeg");
    					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(savedImage));
    					startActivityForResult(cameraIntent, CAMERA_CAPTURE);
    				}
    				
    				//Start Image Gallery
    				else if(pos == GALLERY_IMAGE)	//Image Gallery
    				{
    					Intent intent = new Intent();
    					intent.setType("image/*");
    					intent.setAction(Intent.ACTION_GET_CONTENT);
    					// Wraps the GET_CONTENT request for any image type in a chooser titled
    					// with the open_with string.
    					startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.open_with)), GALLERY_IMAGE);
    				}
    			}
    		});
        }
        
        ImageView attach = (ImageView) findViewById(R.id.attach);
        attach.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				IxbeBexApp.tracker.trackEvent("Button Clicks", "Select an attach", "", 0);
				
				if(mAttachQuickAction == null)
				{
					// the attach is not available!
					Toast.makeText(getApplicationContext(), R.string.function_not_avaible, Toast.LENGTH_LONG).show();
				}
				else
				{
					// Control Image Timeout (30 seconds since the last sent image)
					long LTSI = prefs.getLong("LTSI", 0);
		    		// LTSI is a timestamp in milliseconds read from prefs, with a default of 0, so
		    		// the popup is allowed when nothing is stored. For example, with LTSI 100000
		    		// and now 125000, 130000 is not less than now, so the toast shows; from now
		    		// 130001 on, the popup opens.
		    		if(LTSI + 30000L < Calendar.getInstance().getTimeInMillis())
		    		{
						mAttachQuickAction.show(v);
						mAttachQuickAction.setAnimStyle(QuickAction.ANIM_GROW_FROM_CENTER);
		    		}
		    		else Toast.makeText(UserChat.this, R.string.image_timeout, Toast.LENGTH_SHORT).show();
				}
			}
		});
        
        final QuickAction mEmoticonsQuickAction = QuickAction.newIstance(this);
        
        // Emoticons Button
        if(mEmoticonsQuickAction != null)
        {
        	loadEmoticons(mEmoticonsQuickAction);
        	
        	mEmoticonsQuickAction.setOnEWCEmoticonClickListener(new QuickAction.OnEWCEmoticonClickListener() 
    		{
    			@Override
    			public void onItemClick(QuickAction quickAction, int pos, int actionId) 
    			{
    				// Turns an img src name into a drawable from this package. It sets the bounds
    				// to the drawable's own size so the image shows inline in the text field.
    				Html.ImageGetter imageGetter = new Html.ImageGetter()
    				{
                        @Override
                        public Drawable getDrawable(String source) 
                        {
                                int id = getResources().getIdentifier(source, "drawable", getPackageName());
                                Drawable d = getApplicationContext().getResources().getDrawable(id);
                                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                                return d;
                        };
                    };

    				// For example, pos 3 gives <img src='_3'/>, which loads drawable _3, the same
    				// one loadEmoticons registered at index 3.
    				String src = "<img src='_" + pos + "'/>";
					Spanned cs = Html.fromHtml(src, imageGetter, null);

					Editable text = mOutEditText.getText();
					// append changes the Editable in place, and setText then applies it. The
					// selection is moved to the end so typing goes on after the image.
					mOutEditText.setText(text.append(cs));
					text = mOutEditText.getText();
					mOutEditText.setSelection(text.length()); // To set the cursor on the right

					// From here on, convertEmoticons sends this text as HTML.
					hasEmoticon = true;
    			}
    		});
        }
        
        ImageView emoticon = (ImageView) findViewById(R.id.emoticons);
        emoticon.setOnClickListener(new OnClickListener() 
		{   
			@Override
			public void onClick(View v) 
			{
				IxbeBexApp.tracker.trackEvent("Button Clicks", "Select an emoticon", "", 0);
				
				if(mEmoticonsQuickAction == null)
				{
					// the emoticons is not available!
					Toast.makeText(getApplicationContext(), R.string.function_not_avaible, Toast.LENGTH_LONG).show();
				}
				else
				{
					mEmoticonsQuickAction.show(v);
					mEmoticonsQuickAction.setAnimStyle(QuickAction.ANIM_GROW_FROM_CENTER);
				}
			}
		});
    }
    
    /**
     * Registers NUM_EMO items with ids 0 to NUM_EMO-1, each with the drawable of the matching "_"
     * + i name.
     */
    private void loadEmoticons(QuickAction mQuickAction)
    {
		for(int i = 0; i < NUM_EMO; i++)
		{
			int id = getResources().getIdentifier("_" + i, "drawable", getPackageName());
			EWCEmoticon t = new EWCEmoticon(i, getResources().getDrawable(id));
			mQuickAction.addEWCEmoticon(t);
		}
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results leave any pending image unchanged.
		if (resultCode != RESULT_OK) return;  
		
		switch (requestCode)
		{
			case CAMERA_CAPTURE :
				try
				{
					// savedImage is null when the camera was not started from this instance.
					// Uri.fromFile then throws NullPointerException, which is caught so that
					// nothing is pending.
					imageToSend = Uri.fromFile(savedImage);
				}
				catch(final NullPointerException e)
				{
					imageToSend = null;
				}
				break;
			case GALLERY_IMAGE:
				// The gallery returns the chosen image's URI in the result data.
				imageToSend = data.getData();
				break;
		}
	}
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	// There are three cases. Unbound means bind. Bound with a service means register again
    	// directly. Bound but not yet connected means unbind and bind again, ignoring any error.
    	if(!mBound)
    	{
    		mBound = getApplicationContext().bindService(new Intent(this, EWCService.class), mConnection, Context.BIND_AUTO_CREATE); 
    	}
	 	else if(mService != null)
    	{
    		mService.setChatHandler(mHandler);
    		mService.clearNotification(mConnectedUser.getNickname());
    		mService.stopAwayTimer();
    	}
    	else
    	{
    		try
    		{
    			getApplicationContext().unbindService(mConnection);
    			mBound = getApplicationContext().bindService(new Intent(this, EWCService.class), mConnection, Context.BIND_AUTO_CREATE); 
    		}
    		catch (Exception e) {}
	 	}
    	
    	// History lives in a preferences file named by the user's id, under the keys NICKNAME and
    	// HISTORY.
    	historyPrefs = getSharedPreferences(mConnectedUser.getId(), MODE_PRIVATE);
    	String nickname = historyPrefs.getString("NICKNAME", "");
    	if(!nickname.equals(""))
    	{
    		// History is restored only when the stored nickname equals the current one; otherwise
    		// the list keeps its current rows.
    		if(nickname.equals(mConnectedUser.getNickname()))
    		{
        		String history = historyPrefs.getString("HISTORY", "");
        		if(!history.equals(""))
        		{
        			// Entries are joined with "!,!"; for example, "a!,!b" gives two rows, a and b.
        			String[] splitHistory = history.split("!,!");
        			historySize = splitHistory.length;
        			// Clearing first keeps repeated resumes from adding the same rows again.
        			mConversationArrayAdapter.clear();
        			for(int i = 0; i < historySize; i++)
        				mConversationArrayAdapter.add(splitHistory[i]);
        			mConversationArrayAdapter.notifyDataSetChanged();
        		}
    		}
    	}
    	else		// Controllo aggiuntivo
    	{
    		Editor _editor = historyPrefs.edit();
    		_editor.clear();
    	}
    	
		mConversationArrayAdapter.notifyDataSetChanged();
    }

    private void sendMessage(String _message) 
    {
    	// With no binding, or before the service is connected, a toast is shown and the text
    	// stays in the field. Empty text is ignored.
    	if(!mBound || mService == null)
    	{
			Toast.makeText(this, R.string.service_not_found, Toast.LENGTH_SHORT).show();
    	}
    	else if (_message.length() > 0) 
        {
        	// The sent line is not added to the list here; it appears when the service posts
        	// MESSAGE_WRITE to the handler.
        	mService.write(_message, mConnectedUser);

            // Reset out string buffer to zero and clear the edit text field
            mOutStringBuffer.setLength(0);
            mOutEditText.setText(mOutStringBuffer);
            hasEmoticon = false;
            
            if(!addedToHistory)
    		{
            	// Records the chat in prefs, then also updates the in-memory list of recent users
            	// that the app returns for content[0].
            	Util.addChat2History(mConnectedUser.getNickname(), prefs);
            	
            	final String content[] = ((IxbeBexApp) getApplicationContext()).getContent();
            	final Vector<User> history = ((IxbeBexApp) getApplicationContext()).getVector(content[0]);
            	// Moves the user to the front and keeps the list at 50 or fewer. With 50 entries
            	// that do not include the user, the last entry is dropped before the insert,
            	// leaving 50. If the user is among the 50, removing them leaves 49, so nothing
            	// else is dropped.
            	if(history.contains(mConnectedUser))
            		history.remove(mConnectedUser);
	            if(history.size() == 50) 
	            	history.remove(history.size()-1);
	            history.add(0, mConnectedUser);
	            
            	addedToHistory = true;
    		}
        }
    }
    
    private void sendImage(Uri u) 
    {
    	if(!mBound || mService == null)
    	{
			Toast.makeText(this, R.string.service_not_found, Toast.LENGTH_SHORT).show();
    	}
    	else if (u != null) 
        {
    		// The dialog is cancelable so the user can dismiss it before the service answers.
    		progressDialog = ProgressDialog.show(UserChat.this, "", getString(R.string.send_image));
    		progressDialog.setCancelable(true);
        	// The history update below follows the same steps as sendMessage, so sending an image
        	// also puts the user at the front of recent chats.
        	mService.sendImage(u, mConnectedUser);
        	if(!addedToHistory)
    		{
            	Util.addChat2History(mConnectedUser.getNickname(), prefs);
            	
            	final String content[] = ((IxbeBexApp) getApplicationContext()).getContent();
            	final Vector<User> history = ((IxbeBexApp) getApplicationContext()).getVector(content[0]);
            	if(history.contains(mConnectedUser))
            		history.remove(mConnectedUser);
	            if(history.size() == 50) 
	            	history.remove(history.size()-1);
	            history.add(0, mConnectedUser);
	            
            	addedToHistory = true;
    		}
        }
    }
    
    /**
	 * The action listener for the EditText widget, to listen for the return key
	 */
    private TextView.OnEditorActionListener mWriteListener = new TextView.OnEditorActionListener() 
    {
        // Reacts only to the key-up of an IME_NULL action and sends the raw field text. It skips
        // emoticon conversion and the blocked check, and returning true consumes the event.
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) 
        {
            if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_UP) 
            {
                String message = view.getText().toString();
                sendMessage(message);
            }
            return true;
        }
    };

	/**
	 * Builds the banner text from an optional offline-message line followed by a status line for
	 * OFFLINE or AWAY (case ignored), joined by a newline. For example, true with AWAY gives two
	 * lines; false with any other status hides the banner.
	 */
	private void manageNotification(boolean offlineMessage)
	{
		String message = "";
				
		if(offlineMessage) message += getString(R.string.alert_message_offline);
	
		String status = mConnectedUser.getStatus();
		if(status.equalsIgnoreCase("OFFLINE"))
		{
			if(!message.equals("")) message += "\n";
			message += getString(R.string.alert_user_offline);
		}
		else if(status.equalsIgnoreCase("AWAY"))
		{
			if(!message.equals("")) message += "\n";
			message += getString(R.string.alert_user_away);
		}
		
		if(message.equals("")) notification.setVisibility(View.GONE);
		else
		{
			notification.setText(message);
			notification.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Created in onCreate on the main thread, so its messages are handled there and can update
	 * views directly.
	 */
	public class EWCHandler extends Handler
	{
		private String id;
		
		public EWCHandler(String _id)
		{
			super();
			id = _id;
		}
		
		public String getID()
		{
			return id;
		}
		
		@Override
		public void handleMessage(Message msg)
		{
        	switch (msg.what) 
        	{
            case MESSAGE_READ:
            	// An arg1 of 1 adds the offline-message line to the banner.
            	if(msg.arg1 == 1) manageNotification(true);
            	else manageNotification(false);
            	
            	// For MESSAGE_READ, obj must be a String; for MESSAGE_WRITE it must be a byte
            	// array.
            	String message = (String) msg.obj;
            	
            	mConversationArrayAdapter.add(mConnectedUser.getNickname() + ": " + message);
            	mConversationArrayAdapter.notifyDataSetChanged();
            	
                break;
            case MESSAGE_WRITE:
            	// The service answering a send is what closes the image progress dialog.
            	if(progressDialog != null && progressDialog.isShowing())	progressDialog.dismiss();
            	byte[] writeBuf = (byte[]) msg.obj;
                // construct a string from the buffer
                String writeMessage = new String(writeBuf);
                mConversationArrayAdapter.add(getString(R.string.me) + " " + writeMessage);
            	mConversationArrayAdapter.notifyDataSetChanged();
            	// After a send, the banner is rebuilt without the offline-message line.
            	manageNotification(false);
                break;
            case MESSAGE_TOAST:
            	int stringId = msg.getData().getInt(TOAST);
            	// A connection problem goes to the banner and stays there until the next
            	// manageNotification call; any other string id is shown as a short toast.
            	if(stringId == R.string.connenction_problem) 
            	{
            		notification.setVisibility(View.VISIBLE);
            		notification.setText(getString(stringId));
            	}
            	else
            		Toast.makeText(getApplicationContext(), getString(stringId), Toast.LENGTH_SHORT).show();
            	break;
        	}
		}
	}
	
	/**
	 * Without emoticons, the text is sent as is. With them, it is turned into HTML and p and u
	 * tags are stripped. A leading p tag with attributes is also cut up to its first '>'. For
	 * example, <p dir="ltr">hi <img src="_3"></p> becomes hi <img src="_3">.
	 */
	private String convertEmoticons(Spanned src)
	{
		String dest;
		
		if(!hasEmoticon) dest = src.toString();	// Only message
		else
		{
    		dest = Html.toHtml(src);
    		dest = dest.replaceAll("<p>", "");
    		dest = dest.replaceAll("<u>", "");
    		dest = dest.replaceAll("</p>", "");
    		dest = dest.replaceAll("</u>", "");
    		if(dest.startsWith("<p"))
    			dest = dest.substring(dest.indexOf(">") + 1);
		}
		
		return dest;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Reverses the registration done on connect and resume: the service stops posting to this
		// screen and its away timer starts.
		if(mBound && mService != null)	
		{
			mService.setChatHandler(null);
			mService.startAwayTimer();
		}
		// A dialog still showing when the activity goes away would leak its window.
		if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) 
	{
	    final MenuInflater inflater = getMenuInflater();
	    // The menu offers unblock or block to match the current state; invalidateOptionsMenu after
	    // either action rebuilds it.
	    if(((IxbeBexApp) getApplication()).isBlocked(mConnectedUser.getId()))
	    	inflater.inflate(R.menu.user_chat_menu_unblock, menu);
		else inflater.inflate(R.menu.user_chat_menu_block, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	 @Override
	public boolean onOptionsItemSelected(final MenuItem item) 
	 {
	    switch (item.getItemId()) 
	    {
	    case R.id.maps:
	        IxbeBexApp.tracker.trackEvent("Button Clicks", "Show position", "", 0);
	        
	        // The map is not opened when getILike is "true" or the position is 0.0, 0.0.
	        if(mConnectedUser.getILike().equalsIgnoreCase("true") || 
	        		(mConnectedUser.getLatitude() == 0.0 && mConnectedUser.getLongitude() == 0.0))
	        {
	        	// Show Alert
			    Toast.makeText(this, R.string.alert_show_position, Toast.LENGTH_LONG).show();
	        }
	        else
	        {
		        // The flag tells EWCMaps to show just this user, whose object is passed along.
		        final Intent i = new Intent(getApplicationContext(), EWCMaps.class);
		        i.putExtra(SHOW_SINGLE_USER_POSITION, true);
		        i.putExtra("SELECTED_USER", mConnectedUser);
		    	startActivity(i);
	        }
	        break;
	        
	    case R.id.block:
	    	IxbeBexApp.tracker.trackEvent("Button Clicks", "Block User", "", 0);
	    	
	        // Add the user in the blocked users list
	        ((IxbeBexApp) this.getApplication()).blockUser(mConnectedUser.getId());
	        Toast.makeText(this, R.string.alert_blocked, Toast.LENGTH_LONG).show();
	        ActivityCompat.invalidateOptionsMenu(UserChat.this);
	        finish();
	        break;
	        
	    case R.id.unblock:
	    	IxbeBexApp.tracker.trackEvent("Button Clicks", "Unblock User", "", 0);
	    	
	        // Remove the user from the blocked users list
	        ((IxbeBexApp) this.getApplication()).unblockUser(mConnectedUser.getId());
	        Toast.makeText(this, R.string.alert_unblocked, Toast.LENGTH_LONG).show();
	        ActivityCompat.invalidateOptionsMenu(UserChat.this);
	        break;
	    }
	    return true;
	 }
	 
	 @Override
	 protected void onStop()
	 {
		 super.onStop();
		 // Pairs with the bindService in onResume. IllegalArgumentException, thrown when the
		 // connection is not registered, is ignored, and the flag is cleared either way.
		 if (mBound == true) 
	     {
	         // Detach our existing connection.
			 try
			 {
				 getApplicationContext().unbindService(mConnection);
			 }
			 catch(IllegalArgumentException e) {}
	         mBound = false;
	     }
	 }
	 
	 @Override
	 protected void onDestroy() 
	 {
		 super.onDestroy();
		 // Releases the drawables under the root layout once the activity is destroyed.
		 Util.unbindDrawables(findViewById(R.id.RootViewUC));
	 }
}
