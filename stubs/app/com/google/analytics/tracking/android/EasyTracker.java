/*
 * Stand-in for Google Analytics' EasyTracker and its tracker: it records and sends nothing.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public final class EasyTracker {
    private static final EasyTracker instance = new EasyTracker();

    public static EasyTracker getInstance() {
        return instance;
    }

    /**
     * Returns this same single instance, where the library returns a separate Tracker object.
     */
    public static EasyTracker getTracker() {
        return instance;
    }

    public void setContext(Context context) {
    }

    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }

    public void sendEvent(String category, String action, String label, Long value) {
    }
}
