package com.google.android.gms.analytics;

import android.content.Context;

// Stand-in for Google Analytics' GoogleAnalytics: the one instance that makes Trackers; sends nothing.
public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
