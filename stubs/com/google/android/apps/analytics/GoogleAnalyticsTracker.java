// Stand-in for the Google Analytics SDK's tracker: the analytics service is not rebuilt here.
// It takes the calls and sends nothing.
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void start(String accountId, Context context) {
	}

	public void trackPageView(String page) {
	}

	public void dispatch() {
	}
}
