/*
 * Forwards a contact's online-status change from the socket to the registered callback without
 * storing anything. One lazily created instance holds the callback, and each
 * iniSocketResponseCallback call replaces it.
 */
package com.allafen.app.SocketChat.listener;

import com.google.gson.Gson;
import com.allafen.app.SocketChat.ServerEvents;
import com.allafen.app.Utilities.Logger;

import io.socket.emitter.Emitter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeOnlineStatusListener implements Emitter.Listener, SocketResponse {

    private static final Logger LOGGER = Logger.getLogger(ChangeOnlineStatusListener.class);
    private static ChangeOnlineStatusListener instance;
    private SocketResponseCallback callback;

    public static ChangeOnlineStatusListener instance() {
        if (instance == null) {
            instance = new ChangeOnlineStatusListener();
        }
        return instance;
    }

    @Override
    public void iniSocketResponseCallback(SocketResponseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void call(Object... args) {
        Gson gson = new Gson();
        String json = gson.toJson(args);

        try {
            // The fields are read from "nameValuePairs" of the first element of the
            // Gson-serialized args. A parse failure is logged and the callback is not called.
            JSONObject jsonObj =   new JSONArray(json).getJSONObject(0).getJSONObject("nameValuePairs");
            LOGGER.debug("changeOnlineStatus emiter");
            LOGGER.debug( "json :: " + jsonObj.toString());
            // With no callback registered, the event is only logged and then dropped.
            if (callback != null) {
                try {
                    callback.onHandleJSONObjectResponse(ServerEvents.changeOnlineStatus.value, jsonObj);
                } catch (Exception e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
        } catch (JSONException e) {
            LOGGER.error(e.getMessage(), e);
        }

    }
}
