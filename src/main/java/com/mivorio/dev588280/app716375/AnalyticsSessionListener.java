package com.mivorio.dev588280.app716375;

import android.util.Log;

/**
 * Hears the analytics sessions that MivorioApplication starts.
 */
public class AnalyticsSessionListener implements com.flurry.android.a.SessionListener {
    private static final String TAG = "Analytics";

    @Override
    public void onSessionStarted() {
        Log.i(TAG, "Analytics session started");
    }
}
