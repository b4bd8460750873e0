/*
 * Static entry points that forward analytics calls to the application object. Each call resolves
 * the application context and does nothing when it is not a MyApplication, so in any other context
 * the helpers silently have no effect. trackInstallSource is trackEvent with a fixed screen name
 * and type.
 */
package com.valratro.fivexdesigns.analytics;

import android.content.Context;

import com.valratro.fivexdesigns.MyApplication;

public class AnalyticsTracker {

    private static MyApplication app(Context context) {
        Context appContext = context.getApplicationContext();
        return appContext instanceof MyApplication ? (MyApplication) appContext : null;
    }

    public static void init(Context context) {
        MyApplication app = app(context);
        if (app != null) {
            app.initAnalytics();
        }
    }

    public static void trackEvent(Context context, String screenName, String type, String value) {
        MyApplication app = app(context);
        if (app != null) {
            app.logGaEvent(screenName, type, value);
        }
    }

    public static void trackScreen(Context context, String screenName) {
        MyApplication app = app(context);
        if (app != null) {
            app.logViewItem(screenName);
        }
    }

    public static void trackInstallSource(Context context, String source) {
        trackEvent(context, "Google Play Store", "Install Source", source);
    }
}
