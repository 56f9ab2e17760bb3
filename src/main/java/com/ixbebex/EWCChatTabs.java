/*
 * Runs the main three-page user list screen: a ViewPager whose pages, in order, show chat history,
 * nearby users and search results, each an EWCFragment backed by a Vector from the application's
 * shared users map. Searches run off the UI thread, either as AsyncTasks whose onPostExecute
 * refreshes one page or as plain threads that fill the shared Vector and post to mHandler, which
 * is also handed to EWCService and to each fragment. The header buttons, gender toggles, range
 * picker and status dialog save their choices in the EWCPreferences SharedPreferences and re-run
 * the affected search. EWCService is bound in onStart and unbound in onStop, with its away timer
 * stopped while the screen is in front, and the billing service bound in onCreate backs the
 * premium purchase menu item.
 */
package com.ixbebex;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.vending.billing.IInAppBillingService;
import com.ixbebex.maps.EWCMaps;
import com.ixbebex.social.facebook.ShareOnFacebook;
import com.ixbebex.social.twitter.PrepareRequestTokenActivity;
import com.ixbebex.social.twitter.TwitterUtils;
import com.ixbebex.util.Util;
import com.tjeannin.apprate.AppRate;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TitlePageIndicator;
import com.viewpagerindicator.TitlePageIndicator.IndicatorStyle;
import com.viewpagerindicator.TitleProvider;

import it.jalvitra.ewc.interfaces.IEWCRestClient;
import it.jalvitra.ewc.types.POI;
import it.jalvitra.ewc.types.TipoEsito;
import it.jalvitra.ewc.types.Utente;
import it.alladex.til.be.managers.ProssimitaManager;
import it.alladex.til.be.types.Coordinate;
import it.alladex.til.be.types.CoordinateLimite;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Vector;

/**
 * Keeps the gender filter, the three page lists and the progress dialog as activity state shared
 * by the UI callbacks, AsyncTasks and background threads below. progressDialog is reassigned by
 * each search that shows one, so whichever task finishes dismisses the dialog shown most recently.
 */
public class EWCChatTabs extends FragmentActivity {
    private static final String TAG = "EWC_CHAT_TABS";
    private static final boolean D = false;

    /**
     * Set in ewcServiceConn.onServiceConnected; mBound guards the uses of mEWCService in onPause,
     * onStop and the exit menu item, so those calls happen only while a binding exists.
     */
    EWCService mEWCService;
    boolean mBound = false;

    FragmentPagerAdapter mAdapter;
    ViewPager mPager;
    PageIndicator mIndicator;
    /**
     * Page titles from the application: index 0 is the history page, 1 the neighbors page and 2
     * the search page. Each title is also the key of that page's Vector in users.
     */
    protected String[] CONTENT;

    /**
     * Gender filter code passed to EWCFragment.filterUsersByGender: 1 when the all toggle is on, 2
     * for onlym and 3 for onlyf. It is saved under FILTER_STATUS and reset to 1 on every page
     * change.
     */
    protected int filter;

    /**
     * Application-owned map from page title to that page's list; the same Vector objects are
     * passed to EWCFragment.newInstance, so clearing or filling them here changes the lists the
     * fragments were built with.
     */
    protected HashMap<String, Vector<User>> users;

    /**
     * Bundle key under which MESSAGE_TOAST messages carry the string resource id to show.
     */
    public static final String TOAST = "toast";
    /**
     * Message codes handled by mHandler in handleMessage.
     */
    protected static final int MESSAGE_TOAST = 3;
    protected static final int SHOW_SEARCH_RESULT = 6;
    /**
     * Not a message code: the number of users requested from GetRandom.
     */
    public static final int RANDOM_USER = 50;
    public static final int SEARCH_NEIGHBORS = 1;
    public static final int SEARCH = 9;
    public static final int SEARCH_RANDOM = 10;

    private ProgressDialog progressDialog;

    /**
     * Static so the anonymous threads and tasks can read it; each result's age is currentYear
     * minus the birth year parsed from getAnnonascita().
     */
    private static int currentYear;

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    /**
     * Aliases of the three Vectors in users, taken in onCreate: neighbors is page 1, research page
     * 2 and history page 0.
     */
    private Vector<User> neighbors;
    private Vector<User> research;
    private Vector<User> history;

    private Button rangeButton;
    private ImageButton searchRandom;
    private ImageButton deleteHistory;
    private ImageButton personalMsgButton;
    private TextView personalMsg;
    private ImageView currentStatusIcon;
    public static final String CURRENT_PAGE = "CURRENT_PAGE";

    /**
     * Parallel arrays from resources: entry i of int_ranges is the stored RANGE_VALUE whose long
     * label is ranges[i] and whose button label is short_ranges[i], so the three arrays must keep
     * the same length and order.
     */
    private String[] ranges;
    private String[] short_ranges;
    private int[] int_ranges;
    private ToggleButton onlym;
    private ToggleButton onlyf;
    private ToggleButton all;
    private ImageView maps;

    private RelativeLayout rl;

    private List<Utente> utenti_neighbors;
    /**
     * Text field of the personal-message dialog, kept as a field so that picking a place in
     * SearchPOI's list can write "@" plus that place into it.
     */
    EditText input;

    protected EWCNetworkAdapter networkAdapter;

    private List<POI> pois;

    /**
     * Preference key under which onBackPressed stores versionNumber when the overlay is dismissed.
     */
    private static final String APP_VERSION = "app_version";

    /**
     * Package versionCode read in onCreate, or 0 when the package lookup throws
     * NameNotFoundException.
     */
    private int versionNumber;

    private ProssimitaManager pm;

    /**
     * Null until billingServiceConn connects and again after it disconnects; the premium menu item
     * does nothing while it is null.
     */
    IInAppBillingService mBillingService;
    
    /**
     * Share icons; onBackPressed makes them clickable again when it hides the overlay.
     */
    protected ImageView fb;
    protected ImageView tw;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature has to be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.chat_tabs);

        fb = (ImageView) findViewById(R.id.facebook);
        fb.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                IxbeBexApp.tracker.trackEvent("Button Clicks", "Share on Facebook", "", 0);
                startActivity(new Intent(EWCChatTabs.this, ShareOnFacebook.class));
            }
        });
        
        tw = (ImageView) findViewById(R.id.twitter);
        tw.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				IxbeBexApp.tracker.trackEvent("Button Clicks", "Share on Twitter", "", 0);
				
				// With a stored Twitter session the tweet is sent from a new thread rather than
				// the UI thread; without one, PrepareRequestTokenActivity is started carrying the
				// message under twit_msg.
				if (TwitterUtils.isAuthenticated(prefs)) {
				    Thread t = new Thread() {
				        public void run() {
				            try {
				                TwitterUtils.sendTweet(prefs, getString(R.string.twit_msg));
				                // Toasts must be shown from the UI thread
				                runOnUiThread(new Runnable() {
				                    public void run() {
				                        Toast.makeText(getBaseContext(), getString(R.string.twit_sent), Toast.LENGTH_LONG).show();
				                    }
				                });
				            } catch (Exception ex) {
				                ex.printStackTrace();
				            }   
				        };
				        
				    };
				    t.start();
				} else {
				    Intent i = new Intent(getApplicationContext(), PrepareRequestTokenActivity.class);
				    i.putExtra("twit_msg", getString(R.string.twit_msg));
				    startActivity(i);
				}
			}
		});

        // All persisted state of this screen lives in the private EWCPreferences file; the editor
        // created here is the shared field reused by several handlers below.
        prefs = getSharedPreferences("EWCPreferences", MODE_PRIVATE);
        editor = prefs.edit();

        // Counts launches of this screen: a stored 9 becomes 10 and is committed at once.
        int appCount = prefs.getInt("START_COUNT_RATING", 0) + 1;
        editor.putInt("START_COUNT_RATING", appCount).commit();

        new AppRate(this)
                .setMinDaysUntilPrompt(3)
                .setMinLaunchesUntilPrompt(10)
                .setShowIfAppHasCrashed(false)
                .init();
        
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionNumber = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            versionNumber = 0;
        }

        maps = (ImageView) findViewById(R.id.maps);


        rl = (RelativeLayout) findViewById(R.id.users);

        // CONTENT and users must be loaded before EWCAdapter is built, because its constructor
        // indexes both.
        CONTENT = ((IxbeBexApp) getApplicationContext()).getContent();

        users = ((IxbeBexApp) getApplicationContext()).getUsers();
        neighbors = users.get(CONTENT[1]);
        research = users.get(CONTENT[2]);
        history = users.get(CONTENT[0]);

        // mPager must be found before the adapter is created, since EWCAdapter uses mPager.getId()
        // to rebuild the fragment tags.
        mPager = (ViewPager) findViewById(R.id.pager);
        mAdapter = new EWCAdapter(this.getSupportFragmentManager());
        mPager.setAdapter(mAdapter);

        mIndicator = (TitlePageIndicator) findViewById(R.id.indicator);
        ((TitlePageIndicator) mIndicator).setFooterIndicatorStyle(IndicatorStyle.Triangle);
        ((TitlePageIndicator) mIndicator).setFooterIndicatorHeight(10);
        ((TitlePageIndicator) mIndicator).setFooterLineHeight(3);
        ((TitlePageIndicator) mIndicator).setFooterColor(Color.WHITE);
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {

            }

            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {

            }

            // Switching pages shows that page's header buttons, returns the toggles and filter to
            // the all state and clears the filter on the fragment now showing.
            public void onPageSelected(int page) {
                manageHeaderButtons(page);

                all.setChecked(true);
                onlym.setChecked(false);
                onlyf.setChecked(false);

                filter = 1;

                ((EWCFragment) mAdapter.getItem(mPager.getCurrentItem())).resetFilter();
            }
        });
        mIndicator.setViewPager(mPager);

        networkAdapter = EWCNetworkAdapter.getIstance(getApplicationContext());

        // Must be set before any search converts birth years into ages.
        currentYear = ((IxbeBexApp) getApplicationContext()).getCurrentYear();

        TextView mynickname = (TextView) findViewById(R.id.mynickname);
        mynickname.setText(prefs.getString("NICKNAME", ""));

        currentStatusIcon = (ImageView) findViewById(R.id.current_status_icon);

        personalMsg = (TextView) findViewById(R.id.personal_msg);
        // An empty stored message shows the default text rather than a blank line.
        String msg = prefs.getString("personalMessage", "");

        if (!msg.equals("")) {
            personalMsg.setText(msg);
        } else {
            personalMsg.setText(getString(R.string.default_personal_msg));
        }

        personalMsgButton = (ImageButton) findViewById(R.id.personal_msg_button);
        personalMsgButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                IxbeBexApp.tracker.trackEvent("Button Clicks", "Change Personal Message", "", 0);
                setPersonalMessage();
            }
        });

        short_ranges = getResources().getStringArray(R.array.short_ranges_array);
        ranges = getResources().getStringArray(R.array.ranges_array);
        int_ranges = getResources().getIntArray(R.array.ranges_value);

        rangeButton = (Button) findViewById(R.id.range);
        // A stored RANGE_VALUE of -1 means no range has been chosen yet, so int_ranges[0] is
        // stored and short_ranges[0] shown. Otherwise the matching index is searched: if the
        // stored value equals int_ranges[2], the button reads short_ranges[2]. A stored value
        // matching no entry leaves rangeText null.
        int range = prefs.getInt("RANGE_VALUE", -1);
        String rangeText = null;
        if (range != -1) {
            for (int i = 0; i < int_ranges.length; i++) {
                if (int_ranges[i] == range) {
                    rangeText = short_ranges[i];
                    break;
                }
            }
        } else {
            editor.putInt("RANGE_VALUE", int_ranges[0]);
            editor.commit();
            rangeText = short_ranges[0];
        }
        rangeButton.setText(rangeText);
        rangeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showRangeDialog();
            }
        });

        searchRandom = (ImageButton) findViewById(R.id.search_random);
        searchRandom.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                IxbeBexApp.tracker.trackEvent("Button Clicks", "Search Random", "", 0);
                searchRandomUsers();
            }

        });

        deleteHistory = (ImageButton) findViewById(R.id.delete_history);
        deleteHistory.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                IxbeBexApp.tracker.trackEvent("Button Clicks", "Delete History Chat", "", 0);
                deleteHistoryChat();
            }

        });

        all = (ToggleButton) findViewById(R.id.all);
        onlym = (ToggleButton) findViewById(R.id.onlym);
        onlyf = (ToggleButton) findViewById(R.id.onlyf);
        // One listener serves all three toggles and keeps one of them checked. Checking a toggle
        // clears the other two and sets its filter code; unchecking onlym or onlyf falls back to
        // all with filter 1, and unchecking all re-checks it. The resulting code is then applied
        // to the fragment on the current page.
        final OnClickListener checkedListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.all:
                        if (((ToggleButton) v).isChecked()) {
                            onlym.setChecked(false);
                            onlyf.setChecked(false);
                            filter = 1;
                        } else {
                            all.setChecked(true);
                            filter = 1;
                        }
                        break;
                    case R.id.onlym:
                        if (((ToggleButton) v).isChecked()) {
                            all.setChecked(false);
                            onlyf.setChecked(false);
                            filter = 2;
                        } else {
                            all.setChecked(true);
                            filter = 1;
                        }
                        break;
                    case R.id.onlyf:
                        if (((ToggleButton) v).isChecked()) {
                            all.setChecked(false);
                            onlym.setChecked(false);
                            filter = 3;
                        } else {
                            all.setChecked(true);
                            filter = 1;
                        }
                        break;
                    default:
                        break;
                }
                ((EWCFragment) mAdapter.getItem(mPager.getCurrentItem())).filterUsersByGender(filter);
            }
        };
        all.setOnClickListener(checkedListener);
        onlym.setOnClickListener(checkedListener);
        onlyf.setOnClickListener(checkedListener);

        // The maps screen receives the current page index under CURRENT_PAGE.
        maps.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                IxbeBexApp.tracker.trackEvent("Button Clicks", "Open Maps", "", 0);
                Intent mapsIntent = new Intent(getApplicationContext(), EWCMaps.class);
                mapsIntent.putExtra(CURRENT_PAGE, mPager.getCurrentItem());
                startActivity(mapsIntent);
            }
        });

        // Starts on the neighbors page, index 1, unless a saved page index exists;
        // manageHeaderButtons is also called directly so the header matches the starting page.
        int i = 1;
        if (savedInstanceState != null) {
            i = savedInstanceState.getInt(CURRENT_PAGE);
        }

        mPager.setCurrentItem(i);
        manageHeaderButtons(i);

        // Binds to the Google Play in-app billing service by explicit package; billingServiceConn
        // stores its interface once connected and onDestroy unbinds it.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, billingServiceConn, Context.BIND_AUTO_CREATE);

        // Restores the saved gender filter with the matching toggle states; without a saved value
        // the filter starts at 1. A saved code outside 1 to 3 is kept in filter but leaves the
        // toggles as laid out.
        if (savedInstanceState != null && savedInstanceState.containsKey("FILTER_STATUS")) {
            filter = savedInstanceState.getInt("FILTER_STATUS");
            switch (filter) {
                case 1:
                    all.setChecked(true);
                    onlym.setChecked(false);
                    onlyf.setChecked(false);
                    break;

                case 2:
                    all.setChecked(false);
                    onlym.setChecked(true);
                    onlyf.setChecked(false);
                    break;

                case 3:
                    all.setChecked(false);
                    onlym.setChecked(false);
                    onlyf.setChecked(true);
                    break;
            }
        } else {
            filter = 1;
        }

        // The wait text names what the starting page loads: history for page 0, nearby users for
        // page 1, the restored search for page 2.
        int dialogID = R.string.please_wait;
        switch (i) {
            case 0:
                dialogID = R.string.please_wait_history;
                break;

            case 1:
                dialogID = R.string.please_wait;
                break;

            case 2:
                dialogID = R.string.please_wait_restore_research;
                break;

            default: break;
        }

        // The dialog is cancelable, so the user can close it before the neighbor search returns;
        // execute(false) means this first search never switches page.
        progressDialog = ProgressDialog.show(this, "", getString(dialogID));
        progressDialog.setCancelable(true);
        new SearchNeighbors().execute(false);

        // History is rebuilt from the stored HSTORY_LIST only when the shared history Vector is
        // empty, for example after the process was recreated.
        String nickLis = prefs.getString("HSTORY_LIST", "");
        if (history.size() == 0 && !nickLis.equals("")) {
            new ReloadHistory().execute(nickLis);
        }

        // After recreation, an empty research list is rebuilt from the nicknames saved under
        // LAST_SEARCH in onSaveInstanceState.
        if (savedInstanceState != null && research.size() == 0 && savedInstanceState.containsKey("LAST_SEARCH")) {
            new RestoreSearch().execute(savedInstanceState.getString("LAST_SEARCH"));
        }

        ((IxbeBexApp) getApplicationContext()).saveUser(null, null);
    }
    
    /**
     * Shows each page's own action: delete-history on page 0, the range button on page 1 and
     * random search on page 2. The two text labels copy their buttons' visibility so they appear
     * and disappear together; an index outside 0 to 2 leaves the buttons as they were.
     */
    private void manageHeaderButtons(int page) {
        switch (page) {
            case 0:
                searchRandom.setVisibility(View.GONE);
                rangeButton.setVisibility(View.GONE);
                deleteHistory.setVisibility(View.VISIBLE);
                break;

            case 1:
                searchRandom.setVisibility(View.GONE);
                rangeButton.setVisibility(View.VISIBLE);
                deleteHistory.setVisibility(View.GONE);
                break;

            case 2:
                searchRandom.setVisibility(View.VISIBLE);
                rangeButton.setVisibility(View.GONE);
                deleteHistory.setVisibility(View.GONE);
                break;

            default: break;
        }
        findViewById(R.id.search_random_label).setVisibility(searchRandom.getVisibility());
        findViewById(R.id.delete_history_label).setVisibility(deleteHistory.getVisibility());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bind to EWCService
        Intent ewcIntent = new Intent(this, EWCService.class);
        // Bound here and unbound in onStop, so the connection exists only while the activity is
        // visible.
        bindService(ewcIntent, ewcServiceConn, Context.BIND_AUTO_CREATE);
    }

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection ewcServiceConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Once connected, the service is given mHandler to post to and its away timer is
            // stopped; onPause reverses both.
            EWCService.EWCBinder binder = (EWCService.EWCBinder) service;
            mEWCService = binder.getService();
            mBound = true;
            mEWCService.setListHandler(mHandler);
            mEWCService.stopAwayTimer();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears the handler so the service no longer posts to this activity.
            mBound = false;
            mEWCService.setListHandler(null);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // Any STATUS other than ONLINE, compared case-insensitively, such as the OFFLINE written
        // by setPersonalMessage, shows the invisible icon.
        if (prefs.getString("STATUS", "ONLINE").equalsIgnoreCase("ONLINE")) {
            currentStatusIcon.setImageResource(R.drawable.status_online);
        } else {
            currentStatusIcon.setImageResource(R.drawable.status_invisible);
        }

        // The history page is refreshed each time the screen comes back to the foreground while it
        // is the page showing.
        if (mPager.getCurrentItem() == 0) {
            String nickList = prefs.getString("HSTORY_LIST", "");
            if (!nickList.equals("")) {
                new ReloadHistory().execute(nickList);
            }
        }

        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While in the background the service stops posting to mHandler and starts its away timer;
        // the next onServiceConnected stops the timer again.
        if (mBound) {
            mEWCService.setListHandler(null);
            mEWCService.startAwayTimer();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unbind from the service
        if (mBound) {
            // mBound is reset so the exit menu item and this method do not unbind the same
            // connection twice.
            unbindService(ewcServiceConn);
            mBound = false;
        }
    }

    @Override
    public void onBackPressed() {
        RelativeLayout overlay = (RelativeLayout) findViewById(R.id.overlay);
        // While the overlay is showing, back dismisses it: the current versionCode is stored under
        // APP_VERSION, the overlay is hidden, and the user list and header controls become
        // clickable and focusable again.
        if (overlay.getVisibility() == View.VISIBLE) {
            editor.putInt(APP_VERSION, versionNumber);
            editor.commit();
            overlay.setVisibility(View.INVISIBLE);

            rl.setClickable(true);
            rl.setFocusableInTouchMode(true);
            rl.setFocusable(true);

            personalMsgButton.setClickable(true);
            rangeButton.setClickable(true);
            maps.setClickable(true);
            fb.setClickable(true);
            tw.setClickable(true);

            ((TitlePageIndicator) mIndicator).setFooterColor(Color.WHITE);
        } else {
            // With no overlay, the task goes to the back instead of the activity finishing, so
            // this screen and its lists stay alive.
            moveTaskToBack(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        // LAST_SEARCH appends "!,!" after each research nickname: nicknames x and y give
        // "x!,!y!,!", which String.split in RestoreSearch turns back into x and y because trailing
        // empty strings are dropped.
        savedInstanceState.putInt(CURRENT_PAGE, mPager.getCurrentItem());
        super.onSaveInstanceState(savedInstanceState);

        String lastSearch = "";
        for (User user : research) {
            if (user != null) {
                lastSearch += user.getNickname() + "!,!";
            }
        }

        savedInstanceState.putString("LAST_SEARCH", lastSearch);
        savedInstanceState.putInt("FILTER_STATUS", filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The billing connection is unbound only when isGplay() returns true.
        if (billingServiceConn != null && ((IxbeBexApp) getApplication()).isGplay()) {
            unbindService(billingServiceConn);
        }
    }

    /**
     * Builds the three pages once and keeps them in an array; getItem returns these same instances
     * rather than new ones, which lets the activity cast them and call their methods directly.
     */
    class EWCAdapter extends FragmentPagerAdapter implements TitleProvider {
        private Fragment[] fragments = new EWCFragment[CONTENT.length];
        public EWCAdapter(FragmentManager fm) {
            super(fm);

            // FragmentPagerAdapter tags its fragments "android:switcher:" plus the pager id and
            // position, so after recreation the fragments already restored by the FragmentManager
            // are reused and only missing ones are created with their page's list and mHandler.
            // Because indices 0 to 2 are filled, CONTENT must have at least three entries.
            fragments[0] = fm.findFragmentByTag("android:switcher:" + mPager.getId() + ":" + 0);
            if (fragments[0] == null) {
                fragments[0] = EWCFragment.newInstance(CONTENT[0], users.get(CONTENT[0]), mHandler);
            }
            fragments[1] = fm.findFragmentByTag("android:switcher:" + mPager.getId() + ":" + 1);
            if (fragments[1] == null) {
                fragments[1] = EWCFragment.newInstance(CONTENT[1], users.get(CONTENT[1]), mHandler);
            }
            fragments[2] = fm.findFragmentByTag("android:switcher:" + mPager.getId() + ":" + 2);
            if (fragments[2] == null) {
                fragments[2] = EWCFragment.newInstance(CONTENT[2], users.get(CONTENT[2]), mHandler);
            }
        }

        @Override
        public Fragment getItem(int position) {
            return fragments[position];
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        @Override
        public String getTitle(int position) {
            // The modulo keeps the title lookup inside CONTENT for any position.
            return CONTENT[position % CONTENT.length];
        }
    }

    ServiceConnection billingServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBillingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBillingService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    /**
     * Builds the status and personal-message dialog in code: a status spinner, a check-in button
     * that looks up nearby places, a label and a five-line text field, stacked in a vertical
     * LinearLayout. The field is stored in input so SearchPOI can write a chosen place into it
     * while the dialog is open.
     */
    private void setPersonalMessage() {
        this.input = new EditText(this);
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);

        String[] avaibleStatus = getResources().getStringArray(R.array.status);
        String currentStatus = prefs.getString("STATUS", "ONLINE");
        // Spinner position 0 is online and 1 is offline; only a stored STATUS equal to OFFLINE, in
        // any case, preselects position 1.
        int i = 0;
        if (currentStatus.equalsIgnoreCase("OFFLINE")) {
            i = 1;
        }

        final Spinner status = new Spinner(this);
        status.setPrompt(getString(R.string.status_prompt));
        StatusAdapter spinnerArrayAdapter = new StatusAdapter(this, R.layout.spinner_adapter, avaibleStatus);
        status.setAdapter(spinnerArrayAdapter);
        status.setSelection(i, true);
        ll.addView(status);

        ImageView divider = new ImageView(this);
        divider.setImageResource(android.R.drawable.divider_horizontal_dark);
        divider.setPadding(5, 2, 5, 5);
        divider.setScaleType(ScaleType.FIT_XY);
        ll.addView(divider, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

        Button checkin = new Button(this);
        checkin.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.maps_icon), null, null, null);
        checkin.setText(getString(R.string.poi_button));
        checkin.setTextSize(18);
        checkin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                IxbeBexApp.tracker.trackEvent("Button Clicks", "Search POI", "", 0);
                // Without a connection only a toast appears; otherwise a cancelable wait dialog is
                // shown and SearchPOI runs, and its result is dropped if that dialog has been
                // closed by then.
                if (EWCNetworkAdapter.isNetworkAvailable(EWCChatTabs.this)) {
                    progressDialog = ProgressDialog.show(EWCChatTabs.this, "", getString(R.string.please_wait_poi));
                    progressDialog.setCancelable(true);
                    new SearchPOI().execute();
                } else {
                    Toast.makeText(EWCChatTabs.this, R.string.alert_connection, Toast.LENGTH_LONG).show();
                }
            }
        });
        ll.addView(checkin);

        TextView personal_msg = new TextView(this);
        personal_msg.setText(getString(R.string.personal_msg));
        personal_msg.setTextSize(16);
        personal_msg.setTextColor(Color.WHITE);
        personal_msg.setPadding(5, 0, 0, 5);
        ll.addView(personal_msg);

        this.input.setText(prefs.getString("personalMessage", ""));
        this.input.setSelection(this.input.getText().length());
        this.input.setSingleLine(false);
        this.input.setLines(5);
        this.input.setGravity(Gravity.TOP);

        AlertDialog dialog = new AlertDialog.Builder(EWCChatTabs.this)
                .setTitle(R.string.personal_state_title)
                .setPositiveButton(R.string.alert_dialog_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                SharedPreferences.Editor editor = prefs.edit();

                                Editable newMsg = input.getText();
                                String newStatus;
                                int position = status.getSelectedItemPosition();

                                // Position 0 stores ONLINE and any other position stores OFFLINE,
                                // with the matching header icon set at once.
                                if (position == 0) {
                                    currentStatusIcon.setImageResource(R.drawable.status_online);
                                    newStatus = "ONLINE";
                                } else {
                                    currentStatusIcon.setImageResource(R.drawable.status_invisible);
                                    newStatus = "OFFLINE";
                                }

                                // Every percent sign is stripped before saving: "100% here" is
                                // stored as "100 here".
                                String msg = newMsg.toString().replace("%", "");

                                editor.putString("STATUS", newStatus);
                                editor.putString("personalMessage", msg);
                                editor.commit();

                                if (!msg.equals("")) {
                                    personalMsg.setText(msg);
                                } else {
                                    personalMsg.setText(getString(R.string.default_personal_msg));
                                }

                                ((IxbeBexApp) getApplicationContext()).saveUser(null, newStatus);
                            }
                        })
                .setNegativeButton(R.string.alert_dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).create();
        // The text field is added last so it sits below the label.
        ll.addView(this.input);
        dialog.setView(ll);
        dialog.setIcon(R.drawable.personal_msg);
        dialog.show();
    }

    /**
     * Preselects the entry whose value equals the stored RANGE_VALUE; -1 or an unknown value
     * preselects none. Picking item i stores int_ranges[i], shows short_ranges[i] on the button
     * and reruns the neighbor search with a wait dialog and a switch to page 1.
     */
    private void showRangeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.range_prompt);

        int checked = -1;
        int currentValue = prefs.getInt("RANGE_VALUE", -1);
        for (int i = 0; i < int_ranges.length; i++) {
            if (int_ranges[i] == currentValue) {
                checked = i;
                break;
            }
        }

        builder.setSingleChoiceItems(ranges, checked, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                rangeButton.setText(short_ranges[item]);
                editor = prefs.edit();
                editor.putInt("RANGE_VALUE", int_ranges[item]);
                editor.commit();
                searchNeighbors(true, true);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * On confirmation, clearing runs on a new thread: Util.clearChronology with the preferences,
     * then deletion of each entry listed directly inside the ixbebex folder of external storage.
     * listFiles gives null when that folder is missing or unreadable, and then nothing is deleted.
     * setCancelable(false) means only the yes or no buttons close the dialog.
     */
    private void clearChronology() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.attention);
        builder.setIcon(R.drawable.warning);
        builder.setMessage(getResources().getString(R.string.alert_delete_chronology))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                new Thread() {
                                    @Override
                                    public void run() {
                                        Util.clearChronology(EWCChatTabs.this, prefs);

                                        String ewcPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ixbebex/";
                                        File directory = new File(ewcPath);
                                        File[] files = directory.listFiles();
                                        if (files != null) {
                                            for (File file : files) {
                                                file.delete();
                                            }
                                        }
                                    }
                                }.start();
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.user_list_menu, menu);

        // The premium item stays only when showAdv() and isGplay() both return true.
        if (!((IxbeBexApp) getApplication()).showAdv() || !((IxbeBexApp) getApplication()).isGplay()) {
            menu.removeItem(R.id.premium);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        switch (item.getItemId()) {
            case R.id.refresh:
                IxbeBexApp.tracker.trackEvent("Button Clicks", "Refresh", "", 0);
                // Refresh shows the wait dialog and moves to page 1 when the results arrive.
                searchNeighbors(true, true);
                break;

            case R.id.profile:
                IxbeBexApp.tracker.trackEvent("Button Clicks", "Profile", "", 0);
                startActivity(new Intent(getApplicationContext(), PersonalProfile.class));
                break;

            case R.id.settings:
                IxbeBexApp.tracker.trackEvent("Button Clicks", "Setting", "", 0);
                startActivity(new Intent(getApplicationContext(), SettingMenu.class));
                break;

            case R.id.share:
                IxbeBexApp.tracker.trackEvent("Button Clicks", "Share", "", 0);
                i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
                i.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_content));
                // An ActivityNotFoundException from starting the chooser is turned into a toast.
                try {
                    startActivity(Intent.createChooser(i, getString(R.string.select_action)));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(this, R.string.share_activity_no_found, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.premium:
                // The subscription sku is fixed. A buy intent is started only while the billing
                // service is connected and RESPONSE_CODE is 0, with request code 1001 so
                // onActivityResult can recognise the result.
                String sku = "premium_no_adv_02";

                IxbeBexApp.tracker.trackEvent("Button Clicks", "Select Premium Option", "", 0);

                if (mBillingService != null && sku != null){
                    try {
                        // The developer payload is the stored UNIQUE_ID with a random long
                        // appended.
                        String payload = prefs.getString("UNIQUE_ID", "") + new Random().nextLong();

                        Bundle buyIntentBundle = mBillingService.getBuyIntent(3, getPackageName(), sku, "subs", payload);
                        if(buyIntentBundle.getInt("RESPONSE_CODE") == 0) {
                            startIntentSenderForResult(((PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT")).getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }
                break;

            case R.id.clear:
                IxbeBexApp.tracker.trackEvent("Button Clicks", "Clear", "", 0);
                clearChronology();
                break;

            case R.id.feedback:
                IxbeBexApp.tracker.trackEvent("Button Clicks", "Feedback", "", 0);
                i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.feedback_address)});
                i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject));
                try {
                    startActivity(Intent.createChooser(i, getString(R.string.feedback_title)));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(this, R.string.feedback_activity_no_found, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.exit:
                IxbeBexApp.tracker.trackEvent("Button Clicks", "Exit", "", 0);

                // Unbind from the service
                if (mBound) {
                    // Unbinding here and clearing mBound keeps onStop from unbinding again after
                    // finish().
                    unbindService(ewcServiceConn);
                    mBound = false;
                }

                finish();
                break;

            default: break;
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the purchase started with request code 1001 is handled. On RESULT_OK ads are
        // switched off in the application, and pages 0 and 1 are detached and reattached in one
        // transaction so their views are rebuilt now that showAdv is false.
        if (requestCode == 1001) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == RESULT_OK) {
                ((IxbeBexApp) getApplication()).setShowAdv(false);

                IxbeBexApp.tracker.trackEvent("Button Clicks", "Buy Premium Option", "", 0);

                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.detach(mAdapter.getItem(0));
                fragmentTransaction.attach(mAdapter.getItem(0));
                fragmentTransaction.detach(mAdapter.getItem(1));
                fragmentTransaction.attach(mAdapter.getItem(1));
                fragmentTransaction.commit();
            }
        }
    }

    /**
     * Clears research on the UI thread, then searches by nickname on a new thread, fills research
     * and posts SHOW_SEARCH_RESULT so mHandler moves to page 2; status responses post
     * MESSAGE_TOAST instead.
     */
    protected void searchUser(final String nickname) {
        progressDialog = ProgressDialog.show(this, "", getString(R.string.please_wait_research));
        progressDialog.setCancelable(true);

        research.removeAllElements();

        new Thread(){
            public void run() {
                IEWCRestClient rc = Util.loadRestClient();
                List<Utente> utenti = rc.GetUtentiByNickNew(nickname);

                String myNick = prefs.getString("NICKNAME", "");
                // When the first entry is INFO, the user's own nickname is removed; the loop
                // breaks right after remove, so the list is not iterated again after the change.
                // If that leaves the list empty, a WARNING placeholder is added so the check below
                // reports no user found.
                if (utenti.size() > 0 && utenti.get(0).getTipoEsito() == TipoEsito.INFO) {
                    for (Utente u : utenti) {
                        if (u.getNickname().equalsIgnoreCase(myNick)) {
                            utenti.remove(u);
                            if (utenti.size() == 0) {
                                Utente tmp = new Utente();
                                tmp.setTipoEsito(TipoEsito.WARNING);
                                utenti.add(tmp);
                            }
                            break;
                        }
                    }
                }

                // A single non-INFO entry is a status rather than a user: WARNING shows
                // no_user_found_search and any other kind alert_search_user. Searching only for
                // your own nickname leaves just the WARNING placeholder and so gives the no-user
                // toast.
                if (utenti.size() == 1 && utenti.get(0).getTipoEsito() != TipoEsito.INFO) {
                    Message msg = mHandler.obtainMessage(MESSAGE_TOAST);
                    Bundle bundle = new Bundle();
                    if(utenti.get(0).getTipoEsito() == TipoEsito.WARNING) {
                        bundle.putInt(TOAST, R.string.no_user_found_search);
                    } else {
                        bundle.putInt(TOAST, R.string.alert_search_user);
                    }
                    msg.setData(bundle);
                    mHandler.sendMessage(msg);
                } else {
                    User user;
                    for (Utente u : utenti) {
                        user = new User(u.getNickname(), currentYear - Integer.parseInt(u.getAnnonascita()), u.getSesso(), u.getMessaggiopers(), u.getId(), u.getIndirizzoip(), u.getStato(), u.getLat().doubleValue(), u.getLon().doubleValue(), u.getMipiace());
                        research.add(user);
                    }

                    Message msg = mHandler.obtainMessage(SHOW_SEARCH_RESULT);
                    // arg1 set to 1 tells mHandler to switch to the search page.
                    msg.arg1 = 1;
                    mHandler.sendMessage(msg);
                }

                progressDialog.dismiss();
            }
        }.start();
    }

    /**
     * Being synchronized on the activity, concurrent callers run this one at a time. setPage is
     * handed to SearchNeighbors, which moves to page 1 on completion when it is true.
     */
    public synchronized void searchNeighbors(final boolean showdialog, final boolean setPage) {
        if (showdialog) {
            progressDialog = ProgressDialog.show(this, "", getString(R.string.please_wait));
            progressDialog.setCancelable(true);
        }

        new SearchNeighbors().execute(setPage);
    }

    /**
     * Works like searchUser but asks GetRandom for RANDOM_USER users with the stored UNIQUE_ID,
     * and shuffles the result before adding it, so the order differs between runs.
     */
    protected void searchRandomUsers() {
        progressDialog = ProgressDialog.show(this, "", getString(R.string.please_wait_random_research));
        progressDialog.setCancelable(true);

        research.removeAllElements();

        new Thread(){
            public void run() {
                IEWCRestClient rc = Util.loadRestClient();

                // The locale flag comes from the default preferences file, not from
                // EWCPreferences.
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                boolean locale = sp.getBoolean("locale", false);

                List<Utente> utenti = rc.GetRandom(prefs.getString("UNIQUE_ID", ""), RANDOM_USER, locale);

                if (utenti.size() == 1 && utenti.get(0).getTipoEsito() != TipoEsito.INFO) {
                    Message msg = mHandler.obtainMessage(MESSAGE_TOAST);
                    Bundle bundle = new Bundle();
                    if(utenti.get(0).getTipoEsito() == TipoEsito.WARNING) {
                        bundle.putInt(TOAST, R.string.no_user_found_search);
                    } else {
                        bundle.putInt(TOAST, R.string.alert_search_user);
                    }
                    msg.setData(bundle);
                    mHandler.sendMessage(msg);
                } else {
                    Collections.shuffle(utenti);

                    User user;
                    for (Utente u : utenti) {
                        user = new User(u.getNickname(), currentYear - Integer.parseInt(u.getAnnonascita()), u.getSesso(), u.getMessaggiopers(), u.getId(), u.getIndirizzoip(), u.getStato(), u.getLat().doubleValue(), u.getLon().doubleValue(), u.getMipiace());
                        research.add(user);
                    }

                    Message msg = mHandler.obtainMessage(SHOW_SEARCH_RESULT);
                    msg.arg1 = 1;
                    mHandler.sendMessage(msg);
                }
                progressDialog.dismiss();
            }
        }.start();
    }

    /**
     * On yes, empties the shared history Vector, refreshes the pages and clears HSTORY_LIST, so
     * onCreate, onResume and the search callbacks find no history to reload.
     */
    private void deleteHistoryChat() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.attention);
        builder.setIcon(R.drawable.warning);
        builder.setMessage(getResources().getString(R.string.alert_delete_history_chat))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                history.removeAllElements();
                                mAdapter.notifyDataSetChanged();
                                editor.putString("HSTORY_LIST", "");
                                editor.commit();
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The neighbor search task: its Boolean argument becomes Pair.setPage, and the resulting list
     * replaces page 1's users, even when it is empty after an error.
     */
    private class SearchNeighbors extends AsyncTask<Boolean, Void, Pair> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ((IxbeBexApp) getApplication()).saveUser(null, null);
        }

        @Override
        protected Pair doInBackground(Boolean... args) {
            // This local list shadows the neighbors field, so the shared Vector is not touched
            // here; the fragment receives the new list in onPostExecute.
            List<User> neighbors = new Vector<User>();

            Double latUser = EWCLocationListener.currentLat;
            Double lonUser = EWCLocationListener.currentLong;
            // RANGE_VALUE is divided by 1000 before getPerimetroProssimita: a stored 5000 gives
            // 5.0. The returned bounds form the box sent to GetNeighbor.
            Double r = (double) prefs.getInt("RANGE_VALUE", -1);
            IEWCRestClient rc = Util.loadRestClient();
            // Without a rest client the task still completes, with an empty list.
            if (rc != null) {
                ProssimitaManager pm = ((IxbeBexApp) getApplication()).getProssimitaManager();
                CoordinateLimite range = pm.getPerimetroProssimita(new Coordinate(latUser, lonUser), r/1000);

                Coordinate li = range.getLimInf();
                Coordinate ls = range.getLimSup();

                // GetNeighbor takes the upper bound's longitude and latitude first, then the lower
                // bound's, longitude before latitude in each pair.
                List<Utente> utenti = rc.GetNeighbor(prefs.getString("UNIQUE_ID", ""), ls.getLon(), ls.getLat(), li.getLon(), li.getLat());

                // A lone ERROR entry produces the alert_load_users toast; a list whose first entry
                // is INFO is converted into Users; any other response leaves the result empty.
                if (utenti.size() == 1 && utenti.get(0).getTipoEsito() == TipoEsito.ERROR) {
                    Message msg = mHandler.obtainMessage(MESSAGE_TOAST);
                    Bundle bundle = new Bundle();
                    bundle.putInt(TOAST, R.string.alert_load_users);
                    msg.setData(bundle);
                    mHandler.sendMessage(msg);
                } else if (!utenti.isEmpty() && utenti.get(0).getTipoEsito() == TipoEsito.INFO) {
                    User user;

                    for (Utente utente : utenti) {
                        user = new User(utente.getNickname(), currentYear - Integer.parseInt(utente.getAnnonascita()), utente.getSesso(), utente.getMessaggiopers(), utente.getId(), utente.getIndirizzoip(), utente.getStato(), utente.getLat(), utente.getLon(), utente.getMipiace());
                        neighbors.add(user);
                    }
                }
            }

            Pair p = new Pair();
            p.utenti = neighbors;
            p.setPage = args[0].booleanValue();

            return p;
        }

        @Override
        protected void onPostExecute(Pair p) {
            super.onPostExecute(p);

            ((EWCFragment) mAdapter.getItem(1)).refreshUser(p.utenti);
            ((EWCFragment) mAdapter.getItem(1)).filterUsersByGender(filter);

            // An IllegalStateException from the adapter refresh or page switch is swallowed so the
            // dialog dismissal and history reload below still run.
            try {
                mAdapter.notifyDataSetChanged();
                if (p.setPage) {
                    mPager.setCurrentItem(1);
                }
            } catch (IllegalStateException ex) {
                ;
            }

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Every finished neighbor search also reloads history from HSTORY_LIST.
            String nickList = prefs.getString("HSTORY_LIST", "");
            if (!nickList.equals("")) {
                new ReloadHistory().execute(nickList);
            }
        }
    }

    /**
     * Rebuilds the history page from the "!,!"-joined nickname list stored under HSTORY_LIST.
     */
    private class ReloadHistory extends AsyncTask<String, Void, List<User>> {
        @Override
        protected List<User> doInBackground(String... args) {
            List<User> utenti = new Vector<User>();

            String nickList = args[0];
            IEWCRestClient rc = Util.loadRestClient();

            String[] nicks = nickList.split("!,!");

            String separator = "__EWC__";

            List<String> nicksList = Arrays.asList(nicks);

            // All nicknames go in one call with "__EWC__" as the separator argument; the results
            // become Users and are put back in the stored order by Util.orderByOriginalPosition.
            // Null or a non-INFO first entry yields an empty list, which clears the page.
            List<Utente> users = rc.GetUtentiByNickListPost(nicksList, separator);
            if (users != null && users.get(0).getTipoEsito() == TipoEsito.INFO) {
                User user;
                for (Utente utente : users) {
                    user = new User(utente.getNickname(), currentYear - Integer.parseInt(utente.getAnnonascita()), utente.getSesso(), utente.getMessaggiopers(), utente.getId(), utente.getIndirizzoip(), utente.getStato(), utente.getLat(), utente.getLon(), utente.getMipiace());
                    utenti.add(user);
                }

                utenti = Util.orderByOriginalPosition(utenti, nicksList);
            } else {
                utenti.clear();
            }

            return utenti;
        }

        @Override
        protected void onPostExecute(List<User> utenti) {
            super.onPostExecute(utenti);

            ((EWCFragment) mAdapter.getItem(0)).refreshUser(utenti);
            ((EWCFragment) mAdapter.getItem(0)).filterUsersByGender(filter);
            
            try {
                mAdapter.notifyDataSetChanged();
            } catch (IllegalStateException ex) {
                ;
            }

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        /**
         * Case-insensitive linear lookup returning the first user whose nickname matches nick, or
         * null when none does.
         */
        private User searchUserByNick(String nick, Vector<User> users) {
            User u = null;

            for (User user : users) {
                if (user.getNickname().equalsIgnoreCase(nick)) {
                    u = user;
                    break;
                }
            }

            return u;
        }
    }

    /**
     * Same lookup as ReloadHistory, but for page 2 and fed with the LAST_SEARCH string; a null or
     * empty string skips the network call and returns an empty list.
     */
    private class RestoreSearch extends AsyncTask<String, Void, List<User>> {
        @Override
        protected List<User> doInBackground(String... args) {
            List<User> utenti = new Vector<User>();

            String nickList = args[0];

            if (nickList != null && !nickList.equalsIgnoreCase("")) {
                String[] nicks = nickList.split("!,!");

                IEWCRestClient rc = Util.loadRestClient();

                String separator = "__EWC__";

                List<String> nicksList = Arrays.asList(nicks);

                List<Utente> users = rc.GetUtentiByNickListPost(nicksList, separator);
                if (users != null && users.get(0).getTipoEsito() == TipoEsito.INFO) {
                    User user;
                    for (Utente utente : users) {
                        user = new User(utente.getNickname(), currentYear - Integer.parseInt(utente.getAnnonascita()), utente.getSesso(), utente.getMessaggiopers(), utente.getId(), utente.getIndirizzoip(), utente.getStato(), utente.getLat(), utente.getLon(), utente.getMipiace());
                        utenti.add(user);
                    }

                    utenti = Util.orderByOriginalPosition(utenti, nicksList);
                } else {
                    utenti.clear();
                }
            }

            return utenti;
        }

        @Override

        protected void onPostExecute(List<User> utenti) {
            super.onPostExecute(utenti);

            ((EWCFragment) mAdapter.getItem(2)).refreshUser(utenti);
            ((EWCFragment) mAdapter.getItem(2)).filterUsersByGender(filter);
            
            mAdapter.notifyDataSetChanged();

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Fetches points of interest around the current location with radius argument 500, passing
     * longitude before latitude, filters them and offers them as a list whose selection writes "@"
     * plus the place into the personal-message field.
     */
    private class SearchPOI extends AsyncTask<List<POI>, Void, List<POI>> {
        @Override
        protected List<POI> doInBackground(List<POI>... args) {

            IEWCRestClient rc = Util.loadRestClient();
            List<POI> pois = rc.GetPointsOfInterest(EWCLocationListener.currentLong, EWCLocationListener.currentLat, 500);

            return filterPOI(pois);
        }

        @Override
        protected void onPostExecute(final List<POI> pois) {
            super.onPostExecute(pois);

            // Results are shown only if the wait dialog is still showing; if the user closed it,
            // they are dropped.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();

                if (pois == null || pois.size() <= 0) {
                    Toast.makeText(EWCChatTabs.this, R.string.alert_no_poi, Toast.LENGTH_LONG).show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(EWCChatTabs.this);
                    builder.setTitle(getString(R.string.poi_title));

                    final String[] avaiblePlaces = new String[pois.size()];
                    for (int i = 0; i < pois.size(); i++) {
                        // Each label is the name, a comma and the address, or the address alone
                        // when the name is empty: name "Bar" with address "Main St 1" gives "Bar,
                        // Main St 1".
                        String place = pois.get(i).getName();
                        if (!place.equals("")) {
                            place += ", ";
                        }
                        place += pois.get(i).getAddress();

                        avaiblePlaces[i] = place;

                        builder.setItems(avaiblePlaces, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                if (input != null) {
                                    input.setText("@" + avaiblePlaces[item]);
                                }
                            }
                        });
                    }

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }

        /**
         * Keeps a POI only when three checks pass: the name is empty or not part of the address;
         * the address's first word does not appear again in the rest; and, after commas are
         * removed, that first word is not an integer. "12 High St" is dropped for its leading
         * number, while an address without a space passes the second check and its parse fails on
         * substring(0, -1), so it is kept.
         */
        private List<POI> filterPOI(List<POI> pois) {
            List<POI> tmp = new ArrayList<POI>();

            for (int i = 0; i < pois.size(); i++) {
                POI poi = pois.get(i);

                String name = poi.getName();
                String address = poi.getAddress();

                if (name.equals("") || !address.contains(name)) {
                    // For example "Park Road Park" is dropped, since "Park" occurs again after the
                    // first space.
                    if (!address.contains(" ") || !address.substring(address.indexOf(" ")).contains(address.substring(0, address.indexOf(" ")))) {
                        // test: solo civici
                        boolean isNumber = false;
                        try {
                            address = address.replace(",", "");
                            Integer.parseInt(address.substring(0, address.indexOf(" ")));
                            isNumber = true;
                        } catch (Exception e) { /* do nothing */ }

                        if (!isNumber) {
                            tmp.add(poi);
                        }
                    }
                }
            }

            return tmp;
        }
    }

    /**
     * Receives messages from the search threads, and also whatever the service and fragments send
     * through the reference given by setListHandler and EWCFragment.newInstance; it runs on the
     * thread that created the activity, so the UI work here is done on that thread.
     */
    private final Handler mHandler = new Handler() {
        @SuppressLint("UseValueOf")
        @Override
        public void handleMessage(Message msg) {
            Bundle data;
            String message;
            switch (msg.what) {
                case MESSAGE_TOAST:
                    data = msg.getData();
                    // The toast text is the string resource id stored under TOAST.
                    message = getString(data.getInt(TOAST));
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    mAdapter.notifyDataSetChanged();
                    break;

                case SHOW_SEARCH_RESULT:
                    // A nonzero arg1 switches to the search page; history is then reloaded and
                    // page 2's list is refiltered with the current gender code.
                    if (msg.arg1 != 0) {
                        mPager.setCurrentItem(2);
                    }

                    String nickList = prefs.getString("HSTORY_LIST", "");
                    if (!nickList.equals("")) {
                        new ReloadHistory().execute(nickList);
                    }

                    ((EWCFragment) mAdapter.getItem(2)).filterUsersByGender(filter);
                    mAdapter.notifyDataSetChanged();
                    break;

                case SEARCH_NEIGHBORS:
                    // A nonzero arg1 asks for a wait dialog; this path never switches page.
                    boolean showdialog = false;
                    if (msg.arg1 != 0) {
                        showdialog = true;
                    }
                    searchNeighbors(showdialog, false);
                    break;

                case SEARCH:
                    data = msg.getData();
                    // The nickname to search is read from the message data under NICKNAME.
                    String nickname = data.getString("NICKNAME");
                    searchUser(nickname);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Lets other components reach the handler that the message codes above are sent to.
     */
    public Handler getHandler() {
        return mHandler;
    }
    /**
     * Result of SearchNeighbors: the users found and whether onPostExecute should switch to page
     * 1.
     */
    public class Pair {
        public List<User> utenti;
        public boolean setPage;
    }

    /**
     * Spinner adapter for the status dialog that pairs each status string with an icon: position 0
     * gets the online icon, every other position the invisible one.
     */
    public class StatusAdapter extends ArrayAdapter<String> {
        private Context context;
        private String[] values;

        public StatusAdapter(Context context, int textViewResourceId, String[] values) {
            super(context, textViewResourceId, values);
            this.context = context;
            this.values = values;
        }

        public int getCount(){
            return values.length;
        }

        public String getItem(int position){
            return values[position];
        }

        public long getItemId(int position){
            return position;
        }

        // View for the closed state of the spinner
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.spinner_adapter, null);
            ImageView left = (ImageView) view.findViewById(R.id.statusIcon);
            TextView text = (TextView) view.findViewById(R.id.status);
            text.setText(values[position]);
            if (position == 0) {
                left.setImageResource(R.drawable.status_online);
            } else {
                left.setImageResource(R.drawable.status_invisible);
            }
            return view;
        }

        // View for the items of the opened drop-down list
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            String choice = getItem(position);
            View view = convertView;

            // A recycled convertView is reused and a row is inflated only when it is null; the
            // 20-pixel top and bottom padding is applied every time, so recycled rows keep the
            // same height.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.spinner_adapter, null);
            }

            if (choice != null) {
                ImageView left = (ImageView) view.findViewById(R.id.statusIcon);
                TextView text = (TextView) view.findViewById(R.id.status);
                text.setText(values[position]);
                if (position == 0) {
                    left.setImageResource(R.drawable.status_online);
                } else {
                    left.setImageResource(R.drawable.status_invisible);
                }
            }

            view.setPadding(0,20,0,20);

            return view;
        }
    }
}
