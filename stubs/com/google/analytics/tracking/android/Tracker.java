// Stand-in for the Google Analytics v2 SDK's tracker, which can't be had: it sends nothing
// anywhere; see README.md.
package com.google.analytics.tracking.android;

public class Tracker {
    public void sendView(String viewName) {
    }
}
