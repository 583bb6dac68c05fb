/*
 * Relays typing notifications from the socket to a registered callback. The first argument's
 * fields are taken from under "nameValuePairs" and passed on unchanged under the typing event
 * name. Nothing else is done with them, so without a callback the event is only logged.
 */
package com.allafen.app.SocketChat.listener;

import com.google.gson.Gson;
import com.allafen.app.SocketChat.ServerEvents;
import com.allafen.app.Utilities.Logger;

import io.socket.emitter.Emitter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responsible to handle typing messages from server when app is running in
 * background and foreground.
 */
public class TypingMessageListener implements Emitter.Listener, SocketResponse {

    private static final Logger LOGGER = Logger.getLogger(TypingMessageListener.class);

    private static TypingMessageListener instance;

    private SocketResponseCallback callback;

    public static TypingMessageListener instance() {

        if (instance == null) {

            instance = new TypingMessageListener();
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
        LOGGER.debug("### " + json);
        JSONArray mainObject = null;
        try {
            mainObject = new JSONArray(json);

            JSONObject json_obj = mainObject.getJSONObject(0);
            json_obj = json_obj.getJSONObject("nameValuePairs");
            // Exceptions thrown by the callback are caught and logged so they stay inside this
            // listener.
            if (callback != null) {
                try {
                    callback.onHandleJSONObjectResponse(ServerEvents.typing.value, json_obj);
                } catch (Exception e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
        } catch (JSONException e) {
            // A payload without an object at index 0, or without "nameValuePairs", is logged and
            // dropped.
            LOGGER.error(e.getMessage(), e);
        }
    }
}
