/*
 * Checks the system's active network on each call; nothing is cached.
 */
package com.classic.lurdes.connection;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected active network.
 */
public class ConnectionTest {

    private Activity activity;

    public ConnectionTest(Activity activity) {
        this.activity = activity;
    }

    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline, as does a network that is still connecting.
        return networkInfo != null && networkInfo.isConnected();
    }
}
