// Stand-in for the Google Analytics v3 Tracker: each hit goes to the log under the tag "Tracker".
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void sendEvent(String category, String action, String label, Long value) {
        Log.i("Tracker", "event " + category + "|" + action + "|" + label + "|" + value);
    }

    public void sendTiming(String category, long intervalInMilliseconds, String name, String label) {
        Log.i("Tracker", "timing " + category + "|" + intervalInMilliseconds + "|" + name + "|" + label);
    }
}
