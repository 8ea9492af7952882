/*
 * Reports whether an active network is connected. It depends on MusicApplication.onCreate having
 * stored the context first.
 */
package com.jalranex.mkiapp.music;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils {
    private NetworkUtils() {
    }

    @SuppressWarnings("deprecation")
    static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) MusicApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network this is null, which counts as unavailable.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
