package com.google.android.gms.analytics;

import java.util.Map;

// Stand-in for Google Analytics' Tracker: accepts the screen name and hits and sends nothing.
public class Tracker {

    Tracker() {
    }

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> params) {
    }
}
