/*
 * Shows the current connectivity status text from ConnectivityUtils as a long toast each time the
 * receiver gets a broadcast, whatever the intent's action.
 */
package com.pelvabex.herd.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {

        String status = ConnectivityUtils.getConnectivityStatusString(context);
        Toast.makeText(context, status, Toast.LENGTH_LONG).show();
    }
}
