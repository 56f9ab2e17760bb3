/*
 * Builds Twitter clients with the app's consumer credentials, and tweets with the access token
 * that PrepareRequestTokenActivity stores in the given preferences.
 */
package com.ixbebex.social.twitter;

import android.content.SharedPreferences;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/**
 * The Twitter account kept in the preferences after PrepareRequestTokenActivity's sign-in.
 */
public class TwitterUtils {

	static final String CONSUMER_KEY = "ixbebex-consumer-key";
	static final String CONSUMER_SECRET = "ixbebex-consumer-secret";
	/**
	 * These preference keys are shared with PrepareRequestTokenActivity.
	 */
	static final String OAUTH_TOKEN = "oauth_token";
	static final String OAUTH_TOKEN_SECRET = "oauth_token_secret";

	public static boolean isAuthenticated(SharedPreferences prefs) {
		// Both the token and its secret must be present and non-empty.
		return !prefs.getString(OAUTH_TOKEN, "").equals("") && !prefs.getString(OAUTH_TOKEN_SECRET, "").equals("");
	}

	public static void sendTweet(SharedPreferences prefs, String msg) throws TwitterException {
		Twitter twitter = newTwitter();
		// A fresh client is built for each tweet; failures reach the caller as TwitterException.
		twitter.setOAuthAccessToken(new AccessToken(prefs.getString(OAUTH_TOKEN, ""), prefs.getString(OAUTH_TOKEN_SECRET, "")));
		twitter.updateStatus(msg);
	}

	static Twitter newTwitter() {
		// Each call builds a new client, so a token set on one client never carries over to
		// another.
		Twitter twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
		return twitter;
	}
}
