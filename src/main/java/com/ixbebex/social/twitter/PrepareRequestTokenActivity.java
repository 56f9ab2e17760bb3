/*
 * Signs in to Twitter by OAuth and then tweets the "twit_msg" extra. onCreate fetches a request
 * token on a worker thread and opens its authorization page in the browser. The browser's return
 * to CALLBACK_URL reaches onNewIntent, which trades the token and the verifier for an access
 * token, stores it under TwitterUtils' keys and sends the tweet. Any failure just closes the
 * screen.
 */
package com.ixbebex.social.twitter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.ixbebex.R;

import twitter4j.Twitter;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Twitter sign-in by OAuth: asks a request token, lets the user authorize it in the browser,
 * which comes back to CALLBACK_URL with the verifier; the access token is kept in the
 * preferences, then the "twit_msg" extra is tweeted.
 */
public class PrepareRequestTokenActivity extends Activity {

	static final String CALLBACK_URL = "x-oauthflow-twitter://callback";

	private Twitter twitter;
	private RequestToken requestToken;
	private SharedPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences("EWCPreferences", MODE_PRIVATE);
		twitter = TwitterUtils.newTwitter();
		// The network calls run off the main thread. requestToken is kept for onNewIntent, so the
		// callback must reach this same instance.
		new Thread() {
			public void run() {
				try {
					requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(requestToken.getAuthorizationURL())));
				} catch (Exception e) {
					fail();
				}
			}
		}.start();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		final Uri uri = intent.getData();
		// Intents that carry no data, or that point to another address, are ignored.
		if (uri == null || !uri.toString().startsWith(CALLBACK_URL))
			return;
		new Thread() {
			public void run() {
				try {
					AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, uri.getQueryParameter("oauth_verifier"));
					prefs.edit().putString(TwitterUtils.OAUTH_TOKEN, accessToken.getToken())
							.putString(TwitterUtils.OAUTH_TOKEN_SECRET, accessToken.getTokenSecret()).commit();
					// getIntent still returns the intent that started the screen, so the message
					// comes from the first launch.
					TwitterUtils.sendTweet(prefs, getIntent().getStringExtra("twit_msg"));
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getApplicationContext(), R.string.twit_sent, Toast.LENGTH_LONG).show();
							finish();
						}
					});
				} catch (Exception e) {
					fail();
				}
			}
		}.start();
	}

	private void fail() {
		runOnUiThread(new Runnable() {
			public void run() {
				finish();
			}
		});
	}
}
