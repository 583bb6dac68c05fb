/*
 * Starts StepService on any broadcast it receives and ignores the intent's contents. A repeat
 * start while the service runs calls its onStartCommand again, which registers the sensor listener
 * once more.
 */
package com.allafen.donation.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.allafen.donation.service.StepService;

public class StepCountBroadcastReceiver  extends BroadcastReceiver {
    private static final String TAG = StepCountBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "START StepCountBroadcastReceiver ");

        Intent serviceIntent = new Intent(context, StepService.class);
        context.startService(serviceIntent);
    }
}
