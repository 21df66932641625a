/*
 * Answers network and storage questions through static methods that all read the one stored
 * Context. Each call asks the system's ConnectivityManager afresh, so nothing is cached and a
 * change of network shows at the next call.
 */
package com.lorvivex.freekidssongsoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Network and cache storage checks. They take no Context: AudioCacheService stores the
 * application Context here when it is created, before any caller asks.
 */
final class ConnectivityUtils {

    static Context context;

    private ConnectivityUtils() {
    }

    private static NetworkInfo getActiveNetwork() {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated as no network, so every check below then
        // answers false.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /**
     * True when any network is connected.
     */
    static boolean isOnline() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    /**
     * True when the connected network is Wi-Fi.
     */
    static boolean isWifi() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * True when a mobile data connection is up, whether or not it is the active network.
     */
    static boolean isMobileConnected() {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Asks for the mobile network by type rather than for the active one, so it also sees
        // mobile data that is up while Wi-Fi is active.
        NetworkInfo info = manager != null ? manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) : null;
        return info != null && info.isConnected();
    }

    /**
     * True when downloads can only go over Wi-Fi: Wi-Fi is connected and mobile data is not.
     */
    static boolean isWifiOnly() {
        // Example: Wi-Fi connected with mobile data also up gives false, Wi-Fi alone gives true,
        // and no Wi-Fi gives false whatever mobile data does.
        return isWifi() && !isMobileConnected();
    }

    /**
     * True when the folder of the cached files can be read.
     */
    static boolean isCacheReadable() {
        return new File(context.getFilesDir(), AudioCacheMap.DIRECTORY).canRead();
    }
}
