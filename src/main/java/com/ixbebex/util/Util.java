package com.ixbebex.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.ixbebex.EWCNetworkAdapter;
import com.ixbebex.User;

import it.jalvitra.ewc.RestClientOld;
import it.jalvitra.ewc.interfaces.IEWCRestClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class Util {

	private static final String SPLIT_SYMBOL = "!,!";
	private static final String AD_UNIT_ID = "a1500000000000000";

	/**
	 * The chat server's client on the address EWCNetworkAdapter resolves, or null when the
	 * server name does not resolve.
	 */
	public static IEWCRestClient loadRestClient() {
		String ip = EWCNetworkAdapter.getServerIP();
		if (ip.equals(""))
			return null;
		return RestClientOld.getInstance(ip);
	}

	/** The time of a chat row, as in "bob:hi#10:02". */
	public static String getTimestamp() {
		return getTimestamp(new Date());
	}

	public static String getTimestamp(Date date) {
		return new SimpleDateFormat("HH:mm").format(date);
	}

	/** Puts the nickname first in HSTORY_LIST ("nick!,!" entries), once. */
	public static void addChat2History(String nickname, SharedPreferences prefs) {
		String list = nickname + SPLIT_SYMBOL;
		for (String nick : prefs.getString("HSTORY_LIST", "").split(SPLIT_SYMBOL)) {
			if (!nick.equals("") && !nick.equals(nickname))
				list += nick + SPLIT_SYMBOL;
		}
		prefs.edit().putString("HSTORY_LIST", list).commit();
	}

	/** Drops the stored conversations: the per-user files listed in HISTORY. */
	public static void clearChronology(Context context, SharedPreferences prefs) {
		for (String id : prefs.getString("HISTORY", "").split(",")) {
			if (!id.equals(""))
				context.getSharedPreferences(id, Context.MODE_PRIVATE).edit().clear().commit();
		}
		prefs.edit().remove("HISTORY").commit();
	}

	/** The users in the order of their nicknames in nicks. */
	public static List<User> orderByOriginalPosition(List<User> users, List<String> nicks) {
		List<User> ordered = new Vector<User>();
		for (String nick : nicks) {
			for (User user : users) {
				if (user.getNickname().equalsIgnoreCase(nick)) {
					ordered.add(user);
					break;
				}
			}
		}
		return ordered;
	}

	/** Releases the drawables of a view tree that is going away. */
	public static void unbindDrawables(View view) {
		if (view == null)
			return;
		if (view.getBackground() != null)
			view.getBackground().setCallback(null);
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				unbindDrawables(group.getChildAt(i));
			group.removeAllViews();
		}
	}

	public static AdView getAdView(Activity activity, SharedPreferences prefs) {
		AdView adView = new AdView(activity, AdSize.BANNER, AD_UNIT_ID);
		adView.loadAd(new AdRequest());
		return adView;
	}

	public static String getConditionFileName(Context context) {
		return "conditions.html";
	}

	public static String getAboutFileName(Context context) {
		return "about.html";
	}
}
