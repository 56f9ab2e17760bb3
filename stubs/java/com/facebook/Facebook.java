/*
 * Stand-in for the Facebook sign-in and wall-post service, which is not rebuilt here. Sign-in
 * answers with the outcome set by setNextSignIn (granted unless a test says otherwise); a post
 * goes on an in-memory wall while signed in.
 */
package com.facebook;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class Facebook {

	public enum Outcome { GRANTED, CANCELLED, FAILED }

	public interface SignInListener {
		void onSignedIn();
		void onCancel();
		void onError(String reason);
	}

	private static Outcome nextSignIn = Outcome.GRANTED;
	private static final List<String> wall = new ArrayList<String>();

	private final String appId;
	private boolean signedIn = false;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public static void setNextSignIn(Outcome outcome) {
		nextSignIn = outcome;
	}

	public static List<String> getWall() {
		return wall;
	}

	public void signIn(Activity activity, SignInListener listener) {
		switch (nextSignIn) {
		case GRANTED:
			signedIn = true;
			listener.onSignedIn();
			break;
		case CANCELLED:
			listener.onCancel();
			break;
		default:
			listener.onError("sign-in refused for " + appId);
		}
	}

	/** Posts the message on the user's wall; false when not signed in. */
	public boolean postOnWall(String message) {
		if (!signedIn)
			return false;
		wall.add(message);
		return true;
	}
}
