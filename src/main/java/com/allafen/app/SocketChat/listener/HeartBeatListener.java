/*
 * Watches heartbeat replies for an err value of 2. When that value arrives, it logs the user out
 * locally: it unregisters itself from the heartbeat event, clears the logged-in, profile and
 * verification flags, deletes the chat list and opens WelcomeScreen. Any other err value leaves
 * everything unchanged.
 */
package com.allafen.app.SocketChat.listener;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.allafen.app.Database.CouchDbController;
import com.allafen.app.Signup.WelcomeScreen;
import com.allafen.app.SocketChat.AppController;
import com.allafen.app.SocketChat.ServerEvents;
import com.allafen.app.Utilities.Logger;
import com.allafen.app.Utilities.SessionManager;

import io.socket.emitter.Emitter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeartBeatListener implements Emitter.Listener, SocketResponse
{
    private static final Logger LOGGER = Logger.getLogger(HeartBeatListener.class);

    private static HeartBeatListener instance;
    private SocketResponseCallback callback;

    public static HeartBeatListener instance()
    {
        if(instance == null) instance = new HeartBeatListener();
        return instance;
    }

    @Override
    public void iniSocketResponseCallback(SocketResponseCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void call(Object... args)
    {

        Gson gson = new Gson();
        String json = gson.toJson(args);
        Context mContext = AppController.getInstance();
        SessionManager sessionManager = SessionManager.getInstance(mContext);
        CouchDbController db = AppController.getInstance().getDbController();

        try
        {
            LOGGER.debug("Emitter.Listener getHeartbeat :: " + json);

            // A payload without an integer err field throws JSONException, which is only logged.
            JSONObject json_obj = new JSONArray(json).getJSONObject(0).getJSONObject("nameValuePairs");
            int loggedInInformation = json_obj.getInt("err");

            LOGGER.debug("loggedInInformation :: " + loggedInInformation);

            if (loggedInInformation == 2)
            {
                // Unregistering first stops further heartbeat replies from repeating the logout
                // while the session is being reset.
                AppController.getInstance().socketOff(ServerEvents.getHeartbeat.value, this);
                sessionManager.setLoggedIn(false);
                sessionManager.setProfileUpdate(false);
                sessionManager.setNumberVerified(false);
                // The chat list document id is read from AppController at this point, after the
                // session flags have already been cleared.
                db.deleteChatList(AppController.getInstance().getChatDocId());
                Intent intent = new Intent();
                intent.setClass(AppController.getInstance(),
                        WelcomeScreen.class);
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
                // application context rather than from an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppController.getInstance().startActivity(intent);
            }
        }
        catch (JSONException e)
        {
            LOGGER.error(e.getMessage(), e);
        }
    }
}
