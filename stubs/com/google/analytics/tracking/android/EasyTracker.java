// Stand-in for the Google Analytics v2 SDK (EasyTracker), which can't be had: only the members
// this app calls. It records nothing outside the process; see README.md.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {
    private static final EasyTracker INSTANCE = new EasyTracker();
    private static final Tracker TRACKER = new Tracker();

    private Context context;

    public static EasyTracker getInstance() {
        return INSTANCE;
    }

    public static Tracker getTracker() {
        return TRACKER;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Does nothing here. The SDK's EasyTracker records the activity's stop.
     */
    public void activityStop(Activity activity) {
    }
}
