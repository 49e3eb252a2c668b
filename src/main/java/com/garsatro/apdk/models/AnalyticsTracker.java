package com.garsatro.apdk.models;

import android.content.Context;
import android.util.Log;

/**
 * Records the page views of the viewer. No analytics service is connected: each view is logged.
 */
public class AnalyticsTracker {
    private static final String TAG = "AnalyticsTracker";

    private static AnalyticsTracker instance;
    private final Context mContext;

    private AnalyticsTracker(Context context) {
        mContext = context;
    }

    public static synchronized AnalyticsTracker getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsTracker(context);
        }
        return instance;
    }

    /**
     * Throws until getInstance(Context) has run, as APDK.getInstance() does.
     */
    public static synchronized AnalyticsTracker getInstance() {
        if (instance == null) {
            throw new IllegalStateException("AnalyticsTracker not properly initialized");
        }
        return instance;
    }

    public void trackView(String path) {
        Log.i(TAG, "View: " + path);
    }
}
