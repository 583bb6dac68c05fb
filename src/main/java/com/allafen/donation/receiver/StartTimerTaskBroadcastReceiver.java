/*
 * Starts TimerTaskService whenever this receiver gets a broadcast, without reading the intent's
 * action or extras. If the service is already running, Android calls its onStartCommand again
 * rather than creating a new instance.
 */
package com.allafen.donation.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.allafen.donation.service.TimerTaskService;

public class StartTimerTaskBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = StartTimerTaskBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "START StartTimerTaskBroadcastReceiver");

        Intent serviceIntent = new Intent(context, TimerTaskService.class);
        context.startService(serviceIntent);
    }

}
