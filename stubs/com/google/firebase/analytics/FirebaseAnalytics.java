// Stand-in for Firebase Analytics: settings and events are accepted and dropped; nothing is sent.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

/**
 * Settings and events are dropped here unchecked, while Firebase Analytics checks event names
 * against its naming rules before queuing them.
 */
public class FirebaseAnalytics {

    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static class Event {
        public static final String VIEW_ITEM = "view_item";
    }

    public static class Param {
        public static final String ITEM_NAME = "item_name";
    }

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
    }

    public void setMinimumSessionDuration(long milliseconds) {
    }

    public void setSessionTimeoutDuration(long milliseconds) {
    }

    public void setUserId(String id) {
    }

    public void logEvent(String name, Bundle params) {
    }
}
