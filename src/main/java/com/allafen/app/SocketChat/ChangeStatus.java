/*
 * When the app's task is swiped away, this marks the session as killed and sends two socket events
 * through AppController, both carrying status "0" and the current user's phone number as "from".
 * The first goes to the changeSt event. The second goes to getHeartbeat and also carries the push
 * token, the device's ANDROID_ID and the platform string. The service then stops itself. Binding
 * is refused, and a start request does no work.
 */
package com.allafen.app.SocketChat;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;

import com.allafen.app.Utilities.Logger;
import com.allafen.app.Utilities.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service that reports the current user as offline over the socket when the app's task is removed.
 */
public class ChangeStatus extends Service {
    private static final Logger LOGGER = Logger.getLogger(ChangeStatus.class);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY keeps the system from restarting the service after it is killed. All
        // the work happens in onTaskRemoved, not here.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        LOGGER.debug("onTaskRemoved()");
        JSONObject offline = new JSONObject();
        // The killed flag is set before anything is emitted, so it is recorded even if building or
        // sending an event fails.
        SessionManager.getInstance(this).setApplicationIsKilled(true);
        try {
            offline.put("from", SessionManager.getInstance(this).getPhoneNumberOfCurrentUser());
            offline.put("status", "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The event is emitted even if a put threw. In that case the object holds only the fields
        // added before the failure.
        AppController.getInstance().emit(ServerEvents.changeSt.value, offline);


        JSONObject heartbeat = new JSONObject();
        try {
            heartbeat.put("pushtoken", AppController.getInstance().getPushToken());
            heartbeat.put("from", SessionManager.getInstance(this).getPhoneNumberOfCurrentUser());
            heartbeat.put("status", "0");
            heartbeat.put("deviceId",  Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID));
            heartbeat.put("device", "android");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppController.getInstance().emit(ServerEvents.getHeartbeat.value, heartbeat);

        // The service stops only after both emits have been handed to AppController.
        stopSelf();
    }
}
