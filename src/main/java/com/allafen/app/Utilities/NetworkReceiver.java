/*
 * Broadcast receiver that, on each broadcast it gets, checks connectivity through NetworkUtil and
 * stores the object returned by AppController.getInstance() in a field only when a network is
 * available.
 */
package com.allafen.app.Utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.allafen.app.SocketChat.AppController;

public class NetworkReceiver extends BroadcastReceiver
{
    private static final Logger LOGGER = Logger.getLogger(NetworkReceiver.class);
    private AppController mAppController;

    @Override
    public void onReceive(Context mContext, Intent intent) {
        if (NetworkUtil.isNetworkAvailable(mContext)) {
            mAppController =AppController.getInstance();
        }
    }
}
