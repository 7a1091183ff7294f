package com.mivorio.dev588280.app716375;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the connectivity service whether a network is connected. False until the application has
 * started.
 */
final class NetworkChecker {
    private NetworkChecker() {
    }

    static boolean isNetworkAvailable() {
        Context context = MivorioApplication.appContext;
        if (context == null)
            return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
