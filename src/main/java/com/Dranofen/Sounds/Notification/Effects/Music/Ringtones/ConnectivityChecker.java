package com.Dranofen.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class ConnectivityChecker {

    private static Context appContext;

    private ConnectivityChecker() {
    }

    /**
     * Given once, by the cache service when it is created.
     */
    static void setContext(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * True when the device's active network is connected; false before a context is given.
     */
    static boolean isConnected() {
        if (appContext == null) {
            return false;
        }
        ConnectivityManager manager =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
