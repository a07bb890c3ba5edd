package org.cocos2dx.cpp;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application; it holds the app's one analytics tracker.
 */
public class AnalyticsApplication extends Application {
	// Google AnalyticsのトラッキングID
	private static final String TRACKING_ID = "YOUR_TRACKING_ID";

	private Tracker mTracker;

	/** The tracker, made on first use. */
	synchronized public Tracker getTracker() {
		if (mTracker == null) {
			mTracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
		}
		return mTracker;
	}
}
