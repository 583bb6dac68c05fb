/*
 * Runs a repeating timer that emits a heartbeat to the server whenever both a push token and the
 * current user's phone number are available. The heartbeat carries the token, the user, the device
 * id and fixed type and status values. Each start replaces the timer, START_STICKY asks the system
 * to recreate the service if it is killed, and destroying the service cancels the timer.
 */
package com.allafen.app.SocketChat.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;

import com.allafen.app.SocketChat.AppController;
import com.allafen.app.SocketChat.ServerEvents;
import com.allafen.app.Utilities.Logger;
import com.allafen.app.Utilities.SessionManager;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responsible to send HeartBeat timely to server
 */
public class HeartBeatService extends Service {

    private static final int DELAY = 0;

    /**
     * Milliseconds between heartbeats; with DELAY at 0, the first heartbeat goes out at once and
     * the next ones every 20 seconds.
     */
    private static final int PERIOD = 20000;

    private static final Logger LOGGER = Logger.getLogger(HeartBeatService.class);

    private Timer timer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A new start replaces the running timer, so one heartbeat runs at a time.
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {

                LOGGER.debug("HeartBeatService");
                String pushToken = AppController.getInstance().getPushToken();
                String mDeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                String mUserId = SessionManager.getInstance(AppController.getInstance()).getPhoneNumberOfCurrentUser();

                // When either value is missing, that tick sends nothing and the next tick checks
                // again.
                if (pushToken != null && mUserId != null) {

                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("pushtoken", pushToken);
                        obj.put("from", mUserId);
                        obj.put("heartType", 1);
                        obj.put("status", "1");
                        obj.put("DeviceId", mDeviceId);
                        obj.put("device", "android");

                    } catch (JSONException e) {
                        LOGGER.error(e.getMessage(), e);
                    }
                    // Emitted even if building the object threw, in which case it carries only the
                    // fields put before the failure.
                    AppController.getInstance().emit(ServerEvents.getHeartbeat.value, obj);
                }

            }
        }, DELAY, PERIOD);

        return Service.START_STICKY;

    }

    @Override
    public void onDestroy() {
        if (timer != null) timer.cancel();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null because the service is only started, never bound.
        return null;
    }

}
