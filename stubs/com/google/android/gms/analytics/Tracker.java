// Stand-in for Google Analytics' tracker (not served here): there is no analytics server, so
// each hit is written to the log under the tag "GoogleAnalytics", with the current screen name.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> logged = new HashMap<String, String>(hit);
        if (screenName != null) logged.put("screen", screenName);
        Log.i("GoogleAnalytics", trackingId + " " + logged);
    }
}
