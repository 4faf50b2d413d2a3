// Stand-in for com.google.android.gms.analytics.Tracker (play-services-analytics-impl is not served).
// Nothing is sent anywhere: every hit is kept in SENT (newest last) so the app's events can be seen.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    /** Every hit sent by any tracker, newest last; each holds the builder's keys plus &tid (and &av if set). */
    public static final List<Map<String, String>> SENT = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private final String trackingId;
    private String appVersion;
    private boolean exceptionReporting;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /**
     * Only stores the flag; the real Tracker installs an uncaught-exception handler.
     */
    public void enableExceptionReporting(boolean enable) {
        this.exceptionReporting = enable;
    }

    public void setAppVersion(String version) {
        this.appVersion = version;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("&tid", trackingId);
        if (appVersion != null) {
            hit.put("&av", appVersion);
        }
        SENT.add(hit);
        Log.d("GAv4", "hit kept (not sent): " + hit);
    }
}
