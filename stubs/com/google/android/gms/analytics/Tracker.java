/*
 * Stand-in for Google Analytics of Google Play services 4.x (not served here): each hit is
 * written to the log under the tag "GoogleAnalytics".
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

    private final String propertyId;
    private String screenName;

    Tracker(String propertyId) {
        this.propertyId = propertyId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.i("GoogleAnalytics", propertyId + " screen=" + screenName + " " + new TreeMap<String, String>(hit));
    }
}
