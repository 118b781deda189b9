/*
 * On each connectivity broadcast, asks ConnectivityManager for the active network and, when none
 * is connected while ConfigSingleton reports playback, calls stopMedia, which releases the player
 * and tells the stop listener.
 */
package com.melnetor.mc0bd0316a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Stops playback when the device has no connected network.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        ConfigSingleton config = ConfigSingleton.getInstance();
        // A null NetworkInfo means no active network at all. A stream still buffering has
        // isPlaying false, so it is left alone here.
        if ((networkInfo == null || !networkInfo.isConnected()) && config.getIsMusicPlaying()) {
            config.stopMedia();
        }
    }
}
