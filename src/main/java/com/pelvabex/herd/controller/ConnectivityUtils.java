package com.pelvabex.herd.controller;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device has a connected network, and which kind, from ConnectivityManager.
 */
public class ConnectivityUtils {

    public static final int TYPE_NOT_CONNECTED = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;

    private ConnectivityUtils() {
    }

    /**
     * True when the active network is connected (or connecting, which counts as available).
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * TYPE_WIFI, TYPE_MOBILE or TYPE_NOT_CONNECTED for the active network. Any other connected
     * transport (ethernet, bluetooth, VPN) counts as wifi.
     */
    public static int getConnectivityStatus(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnectedOrConnecting()) {
            return TYPE_NOT_CONNECTED;
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return TYPE_MOBILE;
        }
        return TYPE_WIFI;
    }

    /**
     * The status as the text NetworkChangeReceiver shows in its toast.
     */
    public static String getConnectivityStatusString(Context context) {
        switch (getConnectivityStatus(context)) {
            case TYPE_WIFI:
                return "Wifi enabled";
            case TYPE_MOBILE:
                return "Mobile data enabled";
            default:
                return "Not connected to Internet";
        }
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
