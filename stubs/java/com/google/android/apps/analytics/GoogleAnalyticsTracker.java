/* Stand-in for the Google Analytics tracker, an outside service that is not rebuilt here: it keeps nothing and sends nothing. */
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
	}

	public void trackEvent(String category, String action, String label, int value) {
	}
}
