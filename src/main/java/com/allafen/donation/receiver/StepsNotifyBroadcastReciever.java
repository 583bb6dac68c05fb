/*
 * Turns a broadcast carrying a step count and an earned amount into a status notification that
 * opens MainActivity when tapped. Both values arrive as strings under "No_Of_Step" and "Amount",
 * the keys TimerTaskBroadcastReceiver writes. They are put into the step_notify_msg text in that
 * order.
 */
package com.allafen.donation.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.allafen.app.Home.MainActivity;
import com.allafen.app.R;

public class StepsNotifyBroadcastReciever extends BroadcastReceiver {
    private static final String TAG = StepsNotifyBroadcastReciever.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        String steps = bundle.getString("No_Of_Step");
        String amt = bundle.getString("Amount");

        Intent getGoldIntent = new Intent(context, MainActivity.class);
        // Marks the launched activity as coming from this notification, so MainActivity can read
        // the flag.
        getGoldIntent.putExtra("GetGoldNotif", true);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        // extras each time, so repeated notifications all open the same target with the latest
        // extras.
        PendingIntent pendingIntent =  PendingIntent.getActivity(context, 0, getGoldIntent,  PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.allafen_icon)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setAutoCancel(true)
                        .setContentText(String.format(context.getString(R.string.step_notify_msg), steps, amt))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(String.format(context.getString(R.string.step_notify_msg), steps, amt)))
                        .setContentIntent(pendingIntent);

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The id 1 lets a later notification replace this one.
        mNotificationManager.notify(1, mBuilder.build());
    }

}
