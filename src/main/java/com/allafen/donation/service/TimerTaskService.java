/*
 * A started service that, on each start, registers a wake-up alarm repeating every day and firing
 * TimerTaskBroadcastReceiver. It then returns START_STICKY, so the system may recreate it after
 * killing it. It offers no binding.
 */
package com.allafen.donation.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.allafen.donation.receiver.TimerTaskBroadcastReceiver;

import java.util.Calendar;

/**
 * Schedules TimerTaskBroadcastReceiver once a day, at 23:59, so the day's steps are saved under
 * that day's date.
 */
public class TimerTaskService extends Service {
    private static final String TAG = TimerTaskService.class.getSimpleName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand TimerTaskService");

        // Only the hour, minute and second are set, so the trigger is today at 23:59. Milliseconds
        // are left as they were, so the alarm lands within the first second of that minute.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 0);

        // Request code 0 with FLAG_UPDATE_CURRENT: starting the service again replaces the alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
                new Intent(this, TimerTaskBroadcastReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);

        // RTC_WAKEUP uses wall-clock time and wakes the device, so the daily run happens even
        // while it sleeps.
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pendingIntent);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
