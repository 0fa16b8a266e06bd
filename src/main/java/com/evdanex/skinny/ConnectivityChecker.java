/*
 * Answers two yes/no questions about the device's active network, using the system
 * ConnectivityManager fetched once at construction. Both checks read the active network again on
 * each call, so they reflect the current state, and no active network gives false.
 */
package com.evdanex.skinny;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network connection is up and whether it is Wi-Fi.
 */
public class ConnectivityChecker {
    private final ConnectivityManager connectivityManager;

    public ConnectivityChecker(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean isConnected() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isWifi() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // Wi-Fi needs a connected network as well, so a Wi-Fi network that is still connecting
        // reads false here.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
