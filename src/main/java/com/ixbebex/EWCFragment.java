/*
 * Builds the user list for one of three tabs (history, neighbors or search) and handles the
 * actions done from it. The tab is picked by comparing mContent with the application's content
 * titles, and the rows come from a User vector the application keeps for that title. The vector is
 * filled and emptied in place, so the fragment, its EfficientAdapter and the application all see
 * the same list. The adapter shows either that vector or a gender-filtered copy. Search requests
 * and search clearing go to the activity's Handler as messages. Context menu items carry the
 * chosen user's index in the full vector.
 */
package com.ixbebex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixbebex.maps.EWCMaps;
import com.ixbebex.util.Util;
import com.google.ads.AdView;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

public class EWCFragment extends Fragment{
	
	private static final String TAG = "EWC_FRAGMENT";
	private static final boolean D = false;
	/**
	 * Context menu group ids. Each pairs one action with one tab, so onContextItemSelected can
	 * tell both apart from the group id alone.
	 */
	private static final int BLOCK_USER_FROM_HISTORY = 2;
	private static final int UNBLOCK_USER_FROM_HISTORY = 1;
	private static final int REMOVE_CHAT_FROM_HISTORY = 7;
	private static final int BLOCK_USER_FROM_NEIGHBORS = 4;
	private static final int UNBLOCK_USER_FROM_NEIGHBORS = 3;
	private static final int BLOCK_USER_FROM_SEARCH = 6;
	private static final int UNBLOCK_USER_FROM_SEARCH = 5;
	private static final int SHOW_POSITION_FROM_NEIGHBORS = 9;
	private static final int SHOW_POSITION_FROM_HISTORY = 10;
	private static final int SHOW_POSITION_FROM_SEARCH = 8;
 	/**
 	 * Static, so every instance shares the one view. Only createNeighborsFragment builds it, and
 	 * refreshUser updates it only for the neighbors tab.
 	 */
 	protected static TextView background_message;
	private ListView lv;
	private LinearLayout ll;
	/**
	 * Shared with the application and the adapter rather than copied, which lets in-place changes
	 * here show up in the list.
	 */
	private Vector<User> users;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private RelativeLayout layout;
	protected CharSequence filter;	// It is set on filterUsersByGender(int) method
	private static int currentYear;
			
	private static final String KEY_CONTENT = "EWCFragment:Content";
	/**
	 * Tab title that selects the layout. It is saved in onSaveInstanceState because the
	 * no-argument constructor leaves it null after recreation.
	 */
	private String mContent;
	private Handler mHandler;
	/**
	 * Tab titles from the application. Index 0 is history, 1 is neighbors and 2 is search,
	 * matching the tab comments in onCreateView.
	 */
	String[] contents;
		
	/**
	 * Used when the system recreates the fragment. users, mHandler and mContent are filled again
	 * in onCreateView.
	 */
	public EWCFragment(){}

	public EWCFragment(Vector<User> users, Handler mHandler) {
		this.users = users;
		this.mHandler = mHandler;
		filter = null;
	}

	/**
	 * String concatenation turns a null content into the text "null", so mContent is never null
	 * here.
	 */
	public static EWCFragment newInstance(String content, Vector<User> users, Handler mHandler) {
		EWCFragment fragment = new EWCFragment(users, mHandler);
		fragment.mContent = "" + content;
		return fragment;
	}
		
	@SuppressLint("ResourceAsColor")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Loaded before the saved state and the tab checks, because every comparison below indexes
		// this array.
		contents = ((IxbeBexApp) getActivity().getApplicationContext()).getContent();
		
		// A restored title takes precedence over the one set by newInstance.
		if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT))
			mContent = savedInstanceState.getString(KEY_CONTENT);
		
		// Kept as fields so the ad view helper and the history removal can read the same
		// preferences file.
		prefs = getActivity().getSharedPreferences("EWCPreferences", Context.MODE_PRIVATE);
		editor = prefs.edit();
		
		currentYear = ((IxbeBexApp) getActivity().getApplicationContext()).getCurrentYear();

		// Replaces any vector passed to the constructor with the application's vector for this tab
		// title.
		users = ((IxbeBexApp) getActivity().getApplicationContext()).getVector(mContent);
		// The hosting activity must be EWCChatTabs, or this cast throws ClassCastException.
		mHandler = ((EWCChatTabs) getActivity()).getHandler();
		RelativeLayout layout = null;

		
	    // When the title matches none of the three tabs, layout stays null and null is returned as
	    // the fragment's view.
	    if ((mContent != null) && mContent.equalsIgnoreCase(contents[0]))	// History tab
	    	layout = this.createHistoryFragment();
	    else if ((mContent != null) && mContent.equalsIgnoreCase(contents[1]))	// Neighbors tab
	    	layout = this.createNeighborsFragment();
	    else if ((mContent != null) && mContent.equalsIgnoreCase(contents[2]))	// Search tab
	    	layout = this.createSearchFragment();

		return layout;
	}
	
	/**
	 * Builds the history layout: an optional ad anchored at the bottom, and the user list filling
	 * the rest above it.
	 */
	private RelativeLayout createHistoryFragment() {
	// HISTORY tab GUI initialization
		layout = new RelativeLayout(getActivity());
		// LinearLayout params on the root, since a RelativeLayout root can be placed inside a
		// LinearLayout container.
		layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		AdView adview = null;
			
		// The ad is added only when the application says ads are shown. Otherwise adview stays
		// null and the list takes the whole height.
		if(((IxbeBexApp) getActivity().getApplication()).showAdv()) {
			// The id exists only so the list's ABOVE rule can refer to the ad view.
			int adviewID = 9995;
			adview = Util.getAdView(getActivity(), prefs);
            adview.setId(adviewID);
            RelativeLayout.LayoutParams ad = new RelativeLayout.LayoutParams
            (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            ad.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
            ad.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layout.addView(adview,ad);
		}
		
		lv = new ListView(getActivity());
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
	    if(adview != null) {
	        lp.addRule(RelativeLayout.ABOVE, adview.getId());
	    }
		lv.setLayoutParams(lp);
        // A transparent cache colour hint keeps the tiled background visible while the list
        // scrolls.
        lv.setCacheColorHint(0);
        lv.setDrawSelectorOnTop(false);
        lv.setHeaderDividersEnabled(true);
        
        // The adapter gets the same vector object, so later in-place changes only need
        // notifyDataSetChanged.
        EfficientAdapter adapter = new EfficientAdapter(getActivity(), users);
        lv.setAdapter(adapter);
                
        registerForContextMenu(lv);
		layout.addView(lv);
		
		// Setting background image
		BitmapDrawable bmp = (BitmapDrawable) getActivity().getResources().getDrawable(R.drawable.bg_tag);
		// Repeating tile mode on both axes tiles the small bitmap across the whole layout instead
		// of stretching it.
		bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		layout.setBackgroundDrawable(bmp);
		
		registerForContextMenu(lv);
		
		return layout;
	}
	
	/**
	 * Builds the neighbors layout: the same ad and list as history, plus a centred "no user found"
	 * message shown only while the list is empty.
	 */
	private RelativeLayout createNeighborsFragment() {
		// NEIGHBORS tab GUI initialization
			layout = new RelativeLayout(getActivity());
			layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			AdView adview = null;
				
			if (((IxbeBexApp) getActivity().getApplication()).showAdv()) {
				int adviewID = 9995;
				adview = Util.getAdView(getActivity(), prefs);
	            adview.setId(adviewID);
	            RelativeLayout.LayoutParams ad = new RelativeLayout.LayoutParams
	            (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	            ad.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
	            ad.addRule(RelativeLayout.CENTER_HORIZONTAL);
	            layout.addView(adview,ad);
			}
			
			lv = new ListView(getActivity());
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		    if(adview != null) {
		        lp.addRule(RelativeLayout.ABOVE, adview.getId());
		    }
			lv.setLayoutParams(lp);
	        lv.setCacheColorHint(0);
	        lv.setDrawSelectorOnTop(false);
	        lv.setHeaderDividersEnabled(true);
	        
	        EfficientAdapter adapter = new EfficientAdapter(getActivity(), users);
	        lv.setAdapter(adapter);
	                
	        registerForContextMenu(lv);
			layout.addView(lv);
			
			// Creating TextView that contains "No user found" message
			RelativeLayout.LayoutParams ip = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			ip.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			background_message = new TextView(getActivity());
			background_message.setTextAppearance(getActivity(), android.R.style.TextAppearance_Large);
			background_message.setGravity(Gravity.CENTER);
            background_message.setTextColor(getResources().getColor(R.color.background_message));
            background_message.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
			SharedPreferences prefs = getActivity().getSharedPreferences("EWCPreferences", Context.MODE_PRIVATE);
        	// With no RANGE_VALUE stored the default is -1, which picks the plain message. A range
        	// of 50000 or more picks the limit message; for example 50000 shows
        	// no_user_found_limit.
        	int range = prefs.getInt("RANGE_VALUE",-1);
        	
    		if (range < 50000)
        		background_message.setText(R.string.no_user_found);
    		else
    			background_message.setText(R.string.no_user_found_limit);
			layout.addView(background_message, ip);

			// Sets the starting visibility from the current vector size. refreshUser changes it
			// later.
			if (users.size() > 0)
				background_message.setVisibility(View.GONE);
			else
				background_message.setVisibility(View.VISIBLE);
			
			
			// Setting background image
			BitmapDrawable bmp = (BitmapDrawable) getActivity().getResources().getDrawable(R.drawable.bg_tag);
			bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			layout.setBackgroundDrawable(bmp);
			
			registerForContextMenu(lv);
			
			return layout;
	}
	
	/**
	 * Builds the search layout: a bottom bar with a nickname field, a search button and a clear
	 * button, and the result list above it. It has no ad view.
	 */
	private RelativeLayout createSearchFragment() {
	// SEARCH tab GUI initialization
		layout = new RelativeLayout(getActivity());
		layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		// Fixed ids let the RelativeLayout rules (LEFT_OF, ABOVE) find their sibling views.
		final int searchID = 9999, clearID = 9998;
		RelativeLayout.LayoutParams p1,p2,p3,p4;
		final int layerID = 9997, nickID = 9996;
		
		RelativeLayout searchLayout = new RelativeLayout(getActivity());
		searchLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		searchLayout.setPadding(0, 0, 0, 0);
		searchLayout.setId(layerID);
		
		final EditText nick2Search = new EditText(getActivity());
		nick2Search.setId(nickID);
		final ImageButton search = new ImageButton(getActivity());
		search.setId(searchID);
		ImageButton clear = new ImageButton(getActivity());
		clear.setId(clearID);
		search.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f));
		
		p3 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Clear is placed first at the right edge. The search button is placed left of it, and the
		// text field fills what is left on the left.
		p3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		clear.setImageResource(R.drawable.clear_result);
		clear.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Empties the shared vector in place, so the adapter and the application see the
				// same empty list; then SHOW_SEARCH_RESULT is sent to the activity's handler.
				users.removeAllElements();
				nick2Search.setText("");
								
				Message msg = mHandler.obtainMessage(EWCChatTabs.SHOW_SEARCH_RESULT);
				mHandler.sendMessage(msg);
			}
		});
		searchLayout.addView(clear, p3);
		
		p2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The rule refers to clear's id, so clear must have its id before this rule is laid out.
		p2.addRule(RelativeLayout.LEFT_OF, clear.getId());
		
		search.setImageResource(R.drawable.search);
		search.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				String nickname = nick2Search.getText().toString();
				// Only an exactly empty string is rejected. A nickname of spaces is still sent.
				if (nickname.equals(""))
				// Empty nickname: show alert
					Toast.makeText(getActivity(), getResources().getString(R.string.alert_nickname_null), Toast.LENGTH_LONG).show();
				else {
					// The nickname travels under the "NICKNAME" key of a SEARCH message.
					Message msg = mHandler.obtainMessage(EWCChatTabs.SEARCH);
					Bundle data = new Bundle();
					data.putCharSequence("NICKNAME", nickname);
					msg.setData(data);
					mHandler.sendMessage(msg);
				}
				
			}
		});
		searchLayout.addView(search, p2);
		
		p1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		p1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		// Aligning to the parent's left and to the left of search stretches the field between the
		// two.
		p1.addRule(RelativeLayout.LEFT_OF, search.getId());
		p1.addRule(RelativeLayout.CENTER_VERTICAL);
		nick2Search.setHint(R.string.nickname);
		searchLayout.addView(nick2Search, p1);
		
		p4 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The whole search bar sits at the bottom of the screen.
		p4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		layout.addView(searchLayout, p4);
					
		lv = new ListView(getActivity());
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		// Keeps the result list above the search bar so the two never overlap.
		lp.addRule(RelativeLayout.ABOVE, searchLayout.getId());
		lv.setLayoutParams(lp);
        lv.setCacheColorHint(0);
        lv.setDrawSelectorOnTop(false);
        lv.setHeaderDividersEnabled(true);
        
        EfficientAdapter adapter = new EfficientAdapter(getActivity(), users);
        lv.setAdapter(adapter);
                
        registerForContextMenu(lv);
		layout.addView(lv);

		// Setting background image
		BitmapDrawable bmp = (BitmapDrawable) getActivity().getResources().getDrawable(R.drawable.bg_tag);
		bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		layout.setBackgroundDrawable(bmp);
		
		registerForContextMenu(lv);
		
		return layout;
	}
	
	
	
	/**
	 * Builds the menu for a long-pressed row. The group id picks the action and tab, the item id
	 * is the user's index in the full vector, and the order sets the menu position.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Creating ContextMenu
		super.onCreateContextMenu(menu, v, menuInfo);
		// The cast holds because the menu is registered on a ListView, which supplies
		// AdapterContextMenuInfo.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;		
        if (users != null) {
        	// The row is one of the shown, maybe filtered, list; the items below carry its
        	// position in the full vector.
        	info.position = users.indexOf(lv.getItemAtPosition(info.position));
	        // Reads the user through the index already mapped to the full vector, not the row
	        // index.
	        menu.setHeaderTitle(users.elementAt(info.position).getNickname());
			IxbeBexApp ewc = (IxbeBexApp) getActivity().getApplicationContext();
	
			// The three tab checks are separate ifs, so each fragment adds only the items for its
			// own title.
			if (mContent.equalsIgnoreCase(contents[0])) {
				menu.add(REMOVE_CHAT_FROM_HISTORY, info.position, 1, R.string.remove_chat_from_history);

				if (ewc.isBlocked(users.elementAt(info.position).getId()))
					menu.add(UNBLOCK_USER_FROM_HISTORY, info.position, 2, R.string.unblock_user);
				else
					menu.add(BLOCK_USER_FROM_HISTORY, info.position, 2, R.string.block_user);

				menu.add(SHOW_POSITION_FROM_HISTORY, info.position, 3, R.string.show_position);
			}

			if (mContent.equalsIgnoreCase(contents[1])) { // Neighbor tab
																// selected
				if (ewc.isBlocked(users.elementAt(info.position).getId()))
					menu.add(UNBLOCK_USER_FROM_NEIGHBORS, info.position, 1, R.string.unblock_user);
				else
					menu.add(BLOCK_USER_FROM_NEIGHBORS, info.position, 1, R.string.block_user);
				menu.add(SHOW_POSITION_FROM_NEIGHBORS, info.position, 2, R.string.show_position);
			}

			if (mContent.equalsIgnoreCase(contents[2])) { // Search tab selected
				if (ewc.isBlocked(users.elementAt(info.position).getId()))
					menu.add(UNBLOCK_USER_FROM_SEARCH, info.position, 1, R.string.unblock_user);
				else
					menu.add(BLOCK_USER_FROM_SEARCH, info.position, 1, R.string.block_user);
				menu.add(SHOW_POSITION_FROM_SEARCH, info.position, 2, R.string.show_position);
			}

		}
	}
	
	
	/**
	 * Runs the chosen context menu action. The user is users.elementAt(item.getItemId()), the
	 * index set in onCreateContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Listening to context menu events
		boolean handled = false;
		IxbeBexApp ewc = (IxbeBexApp) getActivity().getApplicationContext();
		// Menu item callbacks are passed to every fragment until one returns true. So each case
		// also checks the tab title and leaves handled false for other tabs' fragments.
		switch(item.getGroupId())
        {
            case UNBLOCK_USER_FROM_HISTORY:
            	if (mContent.equalsIgnoreCase(contents[0])){	// Check if is history tab selected
	            	// Sends an analytics event with category, action, empty label and value 0
	            	// before the block state changes.
	            	IxbeBexApp.tracker.trackEvent("Button Clicks", "Unblock User", "", 0);
        			// notifyDataSetChanged afterwards redraws the rows, and getView re-reads
        			// isBlocked to show or hide the blocked icon.
        			ewc.unblockUser(users.elementAt(item.getItemId()).getId());
        			if(lv != null)
        				((EfficientAdapter)lv.getAdapter()).notifyDataSetChanged();
            		handled=true;
            	}
            	break;
            case BLOCK_USER_FROM_HISTORY:
            	if (mContent.equalsIgnoreCase(contents[0])){	// Check if is history tab selected
	            	IxbeBexApp.tracker.trackEvent("Button Clicks", "Block User", "", 0);
        			ewc.blockUser(users.elementAt(item.getItemId()).getId());
                    
                    if(lv != null)
                    	((EfficientAdapter)lv.getAdapter()).notifyDataSetChanged();
            		handled=true;
            	}
            	break;
            case UNBLOCK_USER_FROM_NEIGHBORS:
            	if (mContent.equalsIgnoreCase(contents[1])){	// Check if is neighbors tab selected
            		IxbeBexApp.tracker.trackEvent("Button Clicks", "Unblock User", "", 0);
            		ewc.unblockUser(users.elementAt(item.getItemId()).getId());
                    
                    if(lv != null)
                    	((EfficientAdapter)lv.getAdapter()).notifyDataSetChanged();
            		handled=true;
            	}
            	break;
            case BLOCK_USER_FROM_NEIGHBORS:
            	if (mContent.equalsIgnoreCase(contents[1])){	// Check if is neighbors tab selected
            		IxbeBexApp.tracker.trackEvent("Button Clicks", "Block User", "", 0);
            		ewc.blockUser(users.elementAt(item.getItemId()).getId());
            		if(lv != null)
                		((EfficientAdapter)lv.getAdapter()).notifyDataSetChanged();
            		handled=true;
            	}
            	break;
            case UNBLOCK_USER_FROM_SEARCH:
            	if (mContent.equalsIgnoreCase(contents[2])){	// Check if is search tab selected
            		IxbeBexApp.tracker.trackEvent("Button Clicks", "Unblock User", "", 0);
            		ewc.unblockUser(users.elementAt(item.getItemId()).getId());
            		if(lv != null)
                		((EfficientAdapter)lv.getAdapter()).notifyDataSetChanged();
            		handled=true;
            	}
            	break;
            case BLOCK_USER_FROM_SEARCH:
            	if (mContent.equalsIgnoreCase(contents[2])) {	// Check if is search tab selected
            		IxbeBexApp.tracker.trackEvent("Button Clicks", "Block User", "", 0);
            		ewc.blockUser(users.elementAt(item.getItemId()).getId());
            		if(lv != null)
                		((EfficientAdapter)lv.getAdapter()).notifyDataSetChanged();
            		handled=true;
            	}
            	break; 
            case REMOVE_CHAT_FROM_HISTORY:
            	if (mContent.equalsIgnoreCase(contents[0])){	// Check if is history tab selected
	            	// The history is one string of nicknames, each followed by "!,!". Example:
	            	// "anna!,!bob!,!" with nickname "bob" becomes "anna!,!"; every whole entry goes,
	            	// and "annabob" stays when "bob" goes.
	            	String history = prefs.getString("HSTORY_LIST", "");
	            	// The nickname must be read before the user is taken out of the vector below.
	            	String nickname = users.elementAt(item.getItemId()).getNickname();
	            	
	            	// The contains check only avoids a needless preferences write. The anchored
	            	// pattern decides what is actually removed.
	            	if(history.contains(nickname)){
	            		history = history.replaceAll("(?<=^|!,!)" + Pattern.quote(nickname) + "!,!", "");
	            		 SharedPreferences.Editor editor = prefs.edit();
	            		 editor.putString("HSTORY_LIST", history);
                 	
	            		 editor.commit();
		            	
	            		 	// Removes only the first user whose nickname matches ignoring case.
	            		 	// The break stops the loop right after the removal, so the for-each
	            		 	// never steps through the changed vector.
	            		 	for(User u : users){
		            			if(u.getNickname().equalsIgnoreCase(nickname)){
		            				users.remove(u);
		            				break;
		            			}
		            		}
	            		 	if(lv != null)
	                    		((EfficientAdapter)lv.getAdapter()).notifyDataSetChanged();
	            	}
            		// Handled stays true even when the nickname was not in the history string, so
            		// the menu event stops here.
            		handled=true;
            	}
            	break;
            case SHOW_POSITION_FROM_HISTORY:
            	if (mContent.equalsIgnoreCase(contents[0])){	// Check if is history tab selected
	            	IxbeBexApp.tracker.trackEvent("Button Clicks", "Show position", "", 0);
	            	// The map activity gets a flag to show a single position and the selected User
	            	// under "SELECTED_USER".
	            	Intent intent = new Intent(getActivity().getApplicationContext(), EWCMaps.class);
	            	intent.putExtra("SHOW_SINGLE_USER_POSITION", true);
	            	intent.putExtra("SELECTED_USER", users.elementAt(item.getItemId()));
	            	startActivity(intent);
            		handled=true;
            	}
            	break;
            case SHOW_POSITION_FROM_NEIGHBORS:
            	if (mContent.equalsIgnoreCase(contents[1])){	// Check if is neighbors tab selected
	            	IxbeBexApp.tracker.trackEvent("Button Clicks", "Show position", "", 0);
	            	Intent intent = new Intent(getActivity().getApplicationContext(), EWCMaps.class);
	            	intent.putExtra("SHOW_SINGLE_USER_POSITION", true);
	            	intent.putExtra("SELECTED_USER", users.elementAt(item.getItemId()));
	            	startActivity(intent);
            		handled=true;
            	}
            	break;
            case SHOW_POSITION_FROM_SEARCH:
            	if (mContent.equalsIgnoreCase(contents[2])){	// Check if is search tab selected
	            	IxbeBexApp.tracker.trackEvent("Button Clicks", "Show position", "", 0);	            	
	            	Intent intent = new Intent(getActivity().getApplicationContext(), EWCMaps.class);
	            	intent.putExtra("SHOW_SINGLE_USER_POSITION", true);
	            	intent.putExtra("SELECTED_USER", users.elementAt(item.getItemId()));
	            	startActivity(intent);
            		handled=true;
            	}
            	break;
           	default:
             handled = super.onContextItemSelected(item);
             break;
         }
		return handled;
	}
	
	/**
	 * Copies tempUsers into the shared vector, in order, instead of swapping the reference. The
	 * adapter and the application keep pointing at the same vector. Nothing happens when users is
	 * still null, which is before onCreateView.
	 */
	public void refreshUser(List<User> tempUsers){
		Iterator<User> iterator = tempUsers.iterator();

		if(users != null){
			// Emptied first, so the vector ends up holding exactly the elements of tempUsers.
			users.removeAllElements();

			for (;iterator.hasNext();){
				users.add(iterator.next());
			}

			// The message view exists only for the neighbors tab, so the other tabs skip this
			// block. The contents null check covers calls made before onCreateView.
			if ((mContent != null) && (contents != null) && mContent.equalsIgnoreCase(contents[1])) { // Neighbors tab selected
				if (users.size() > 0)
					background_message.setVisibility(View.GONE);
				else {
					Activity activity = getActivity();		// check Activity because it may be NULL
					if (activity != null) {
						SharedPreferences prefs = activity.getSharedPreferences("EWCPreferences", Context.MODE_PRIVATE);
						int range = prefs.getInt("RANGE_VALUE", -1);

						if (range < 50000)
							background_message.setText(R.string.no_user_found);
						else
							background_message.setText(R.string.no_user_found_limit);

						background_message.setVisibility(View.VISIBLE);
					}
				}
			}
			if(lv != null)
				((EfficientAdapter)lv.getAdapter()).notifyDataSetChanged();
		}
	}
	
	/**
	 * Debug helper that logs this instance, its fragment id, its tab title and the contents array
	 * reference.
	 */
	public void printFragmentState(){
		Log.d(TAG, "Object ID: " + this.toString());
		Log.d(TAG, "Fragment ID: " + this.getId());
		Log.d(TAG, "mContent: " + mContent);
		Log.d(TAG, "Contents: " + contents);
		
	}
	
	/* Resets the gender filter and shows all users again
	 */
	public void resetFilter() {
		// Clearing the field keeps a later filterUsersByGender with an unknown code from
		// reapplying the old gender.
		filter = null;
		
		if(lv != null) {
			((EfficientAdapter)lv.getAdapter()).resetFilter();
		}
	}
	
	/* Filters the list by gender: 1 = all, 2 = men, 3 = women
	 */
	public void filterUsersByGender(int gender) {
		// For example gender 3 sets "F", and 1 sets null to show everyone. Any other code keeps
		// the previous filter and applies it again.
		switch (gender) {
			case 1 :
				filter = null;
				break;
				
			case 2:
				filter = "M";
				break;
				
			case 3:
				filter = "F";
				break;
				
			default:
				break;
		}
		
		// Filter.filter does its work off the UI thread and publishes on the UI thread, so the
		// list updates after this method returns.
		if(lv != null) {
			((EfficientAdapter)lv.getAdapter()).getFilter().filter(filter);
		}
	}
	
    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored in onCreateView, where it picks which tab layout is rebuilt.
		outState.putString(KEY_CONTENT, mContent);
	}
    
	/**
	 * Feeds User rows to a ListView. The rows come from genderUsers, which is either the users
	 * vector itself or a filtered copy made by GenderFilter.
	 */
	public static class EfficientAdapter extends BaseAdapter implements Filterable{
	    private LayoutInflater mInflater;
	    Context context;
	    
	    /**
	     * The full list. It is the same vector object as the fragment's, so changes made there
	     * show up here.
	     */
	    private Vector<User> users;
	    /**
	     * The list actually displayed. getCount, getItem and getView all read this one, not users.
	     */
	    Vector<User> genderUsers;
	    private GenderFilter filter;
	    private Bitmap mIcon1;
	    
	    public EfficientAdapter(Context context, Vector<User> users) {
	        mInflater = LayoutInflater.from(context);
	        this.context = context;
	        this.users = users;
	        // Unfiltered at start: both fields point at the same vector.
	        genderUsers = users;
	    }

	    public void resetFilter() {
	    	// Points back at the full vector and redraws, without running the filter.
	    	genderUsers = users;
	    	this.notifyDataSetChanged();
	    }
	    
	    /**
	     * Created on first use and reused after that. performFiltering reads the current users of
	     * this adapter.
	     */
	    public Filter getFilter() {
	    	if(filter == null) {
	    		filter = new GenderFilter();
	    	}
			return filter;
		}
	    
	    /**
	     * Binds one row from genderUsers at the given position, reusing convertView and its
	     * UserHolder when the ListView passes one back.
	     */
	    public View getView(final int position, View convertView, ViewGroup parent) {
	        // A ViewHolder keeps references to children views to avoid unneccessary calls
	        // to findViewById() on each row.
	        UserHolder uHolder;

	        // When convertView is not null, we can reuse it directly, there is no need
	        // to reinflate it. We only inflate a new View when the convertView supplied
	        // by ListView is null.
	        if (convertView == null) {
	            // Inflated without a parent, so the row's root layout params come from the
	            // ListView rather than the XML.
	            convertView = mInflater.inflate(R.layout.adaptor_content, null);

	            // Creates a ViewHolder and stores references to the child views
	            // we want to bind data to.
	            uHolder = new UserHolder();
	            uHolder.nickname = (TextView) convertView.findViewById(R.id.nickname);
	            uHolder.nickname.setTypeface(Typeface.DEFAULT_BOLD);
	            uHolder.age = (TextView) convertView.findViewById(R.id.age);
	            uHolder.flag = (ImageView) convertView.findViewById(R.id.flag);
	            uHolder.personalMsg = (TextView) convertView.findViewById(R.id.personal_msg);
	            uHolder.personalMsg.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC), Typeface.ITALIC);
	            uHolder.iconLine = (ImageView) convertView.findViewById(R.id.iconLine);
                uHolder.away = (ImageView) convertView.findViewById(R.id.away);
	            uHolder.blocked = (ImageView) convertView.findViewById(R.id.blocked);
	            

	            convertView.setTag(uHolder);
	        } else {
	            // Get the ViewHolder back to get fast access to the TextViews.
	            uHolder = (UserHolder) convertView.getTag();
	        }
	        
	        // Returning false leaves the long press unconsumed, so the ListView still opens the
	        // registered context menu.
	        convertView.setOnLongClickListener(new View.OnLongClickListener() {
				
				public boolean onLongClick(View v) {
					return false;
				}
			});
        
	        // A new listener is set on every bind, because a recycled row must capture its new
	        // position rather than the one it was first built with.
	        convertView.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					User user = null;
					// The row may be clicked after the filtered list has shrunk. An out-of-range
					// index leaves user null and nothing opens.
					try{user = genderUsers.get(position);
					}catch(ArrayIndexOutOfBoundsException e){}
					
					    if (user != null) {
	                		Intent intent = new Intent(context, UserChat.class);
	                		intent.putExtra("SELECTED_USER", user);
	                        context.startActivity(intent);
					    }
					  
				}
			});

	        // A null field, an out-of-range position or a failed bitmap decode ends binding at
	        // that point. The row is still returned with whatever was set before.
	        try{
	        		// Starts as the female icon, which also stays for any gender other than M or
	        		// F. Online or AWAY users get the bright icon and others the "_off" one. For
	        		// example gender "m", offline, status "away" gets simbolo_maschio.
	        		int id = R.drawable.simbolo_femmina;
	          		if (position < genderUsers.size()) {
	        			if (genderUsers.elementAt(position).getGender().equalsIgnoreCase("M")){
	    					if (genderUsers.elementAt(position).isOnline() || genderUsers.elementAt(position).getStatus().equalsIgnoreCase("AWAY"))
	    						id =  R.drawable.simbolo_maschio;
	    					else
	    						id = R.drawable.simbolo_maschio_off;
	    				}
	          		}
	        		if (position < genderUsers.size()) {
		        		if (genderUsers.elementAt(position).getGender().equalsIgnoreCase("F")){
		        			if (genderUsers.elementAt(position).isOnline() || genderUsers.elementAt(position).getStatus().equalsIgnoreCase("AWAY"))
								id =  R.drawable.simbolo_femmina;
							else
								id = R.drawable.simbolo_femmina_off;
						}
	        		}
	        		
                    // The away badge follows the status text alone, ignoring case, whatever
                    // isOnline returns.
                    if (genderUsers.elementAt(position).getStatus().equalsIgnoreCase("AWAY")){
                        uHolder.away.setVisibility(View.VISIBLE);
                    } else {
                        uHolder.away.setVisibility(View.GONE);
                    }
	        		
	            // The blocked state is read from the application on each bind, which is why block
	            // and unblock only need notifyDataSetChanged.
	            if(((IxbeBexApp) context.getApplicationContext()).isBlocked(genderUsers.elementAt(position).getId())){
	            	uHolder.blocked.setVisibility(View.VISIBLE);
	            } else {
	            	uHolder.blocked.setVisibility(View.GONE);
	            }


	            
	            // The bitmap is decoded from resources on every bind. Failure ends up in the
	            // OutOfMemoryError catch below.
	            mIcon1 = BitmapFactory.decodeResource(context.getResources(),	id);
	        	
	            uHolder.iconLine.setImageBitmap(mIcon1);
	            
			    uHolder.nickname.setText(genderUsers.elementAt(position).getNickname());
			    uHolder.age.setText(context.getResources().getString(R.string.age) + " " + genderUsers.elementAt(position).getAge() + " " + context.getResources().getString(R.string.years));

			    // The getAddressIP value names a drawable resource. A null or empty value hides
			    // the flag.
			    String flag = genderUsers.elementAt(position).getAddressIP();
			    if(flag != null && ! flag.equals("")){
			    	uHolder.flag.setVisibility(View.VISIBLE);
			    	uHolder.flag.setImageURI(Uri.parse("android.resource://" + context.getResources().getString(R.string.package_str) + "/drawable/_" + flag));
			    } else {
			    	uHolder.flag.setVisibility(View.GONE);
			    }
				
			    String personalMsg = "";
				if(position < genderUsers.size())
					personalMsg = genderUsers.elementAt(position).getPersonalMsg();
			    uHolder.personalMsg.setText(personalMsg);

				DisplayMetrics mMetrics = context.getResources().getDisplayMetrics();
	            float mScreenWidth = mMetrics.widthPixels;
		            
	            float iconSize = 0;
	            // Estimates the text width as text size times character count divided by density.
	            // For example size 30, 40 characters, density 2 gives 600.
	            float personalMsgSize = (uHolder.personalMsg.getTextSize() * personalMsg.length()) / mMetrics.density;
	            
	            // Scroll personal messages that don't fit on the screen
	            if(personalMsgSize > mScreenWidth-iconSize){
	            	// Shifts left by 65% of the overflow, reversing forever at 150 ms per
	            	// character. Example: width 600 on a 480 px screen gives an overflow of 120, a
	            	// shift of -78 px and a duration of 6000 ms.
	            	Animation animation = new TranslateAnimation( 0, (float) -((personalMsgSize -(mScreenWidth-iconSize))*0.65), 0, 0);
		            animation.setRepeatCount(Animation.INFINITE);
		            animation.setRepeatMode(Animation.REVERSE);
		            animation.setDuration(personalMsg.length() * 150);
		        	uHolder.personalMsg.setAnimation(animation);
	            }else{
	            	// Clears the animation so a recycled row that held a long message stops
	            	// scrolling.
	            	uHolder.personalMsg.clearAnimation();
	            }
	            
	            
			} catch (NullPointerException e){
	        } catch (ArrayIndexOutOfBoundsException e2){
	        }catch  (OutOfMemoryError e3){
	        	
	        }
        	
	        return convertView;
	    }

	    /**
	     * Holds the row's child views once they are found, so rebinding a recycled row skips
	     * findViewById.
	     */
	    static class UserHolder {
	        TextView age;
	        ImageView iconLine;
	        TextView nickname;
	        TextView personalMsg;
	        ImageView flag;
	        ImageView away;
            ImageView blocked;
	    }

		/**
		 * Every row reports id 0. The context menu works from positions and getItemAtPosition
		 * instead of ids.
		 */
		public long getItemId(int position) {
			return 0;
		}

		public int getCount() {
			return (genderUsers != null) ? genderUsers.size() : 0;
		}

		/**
		 * Used by onCreateContextMenu through ListView.getItemAtPosition to map a shown row back
		 * to its index in the full vector.
		 */
		public Object getItem(int position) {
			return genderUsers.elementAt(position);
		}
		
		
		/**
		 * Keeps the users whose gender equals the constraint, ignoring case. It swaps genderUsers
		 * for the result.
		 */
		protected class GenderFilter extends Filter {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults result = new FilterResults();
				
				// A null or empty constraint returns the users vector itself, not a copy, so
				// genderUsers points at the shared list again.
				if (constraint != null &&
						constraint.toString().length() > 0) {
					Vector<User> filteredUsers = new Vector<User>();
					User u;
					
					// Held while it is read, so users cannot change size under the loop.
					synchronized (users) {
					int size = users.size();
					for (int i = 0 ; i < size ; i++) {
						u = users.get(i);
						
						// The constraint is cast to String. filterUsersByGender passes only String
						// values ("M", "F" or null), so the cast holds for the calls shown.
						if (u.getGender().equalsIgnoreCase((String)constraint)) {
							filteredUsers.add(u);
						}
					}
					}
					
					result.count = filteredUsers.size();
					result.values = filteredUsers;
				} else {
					synchronized(this) {
						result.values = users;
						result.count = users.size();
					}
				}
				
				return result;
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Runs on the UI thread. It replaces the displayed list and then redraws, and
				// getView, getCount and getItem all read the new vector.
				genderUsers = (Vector<User>)results.values;
				notifyDataSetChanged();
			}
			
		}
	}
}
