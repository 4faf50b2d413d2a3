// Stand-in for com.google.android.gms.analytics.GoogleAnalytics (play-services-analytics-impl is not
// served). The analytics service is not rebuilt: trackers only keep their hits, see Tracker.SENT.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    /**
     * Ignores context, unlike the real class.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
