/*
 * Relays call status events from the socket onto the app event bus, tagged so that bus subscribers
 * can tell them apart.
 */
package com.allafen.app.SocketChat.listener;

import com.allafen.app.SocketChat.AppController;
import com.allafen.app.Utilities.Logger;

import io.socket.emitter.Emitter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the call event payload, logs it and posts it to the app's bus as CallEvent2; the
 * registered callback is not invoked.
 */
public class CallEventStatusListener implements Emitter.Listener, SocketResponse {
    private static final Logger LOGGER = Logger.getLogger(CallEventStatusListener.class);
    private static CallEventStatusListener instance;
    private SocketResponseCallback callback;

    public static CallEventStatusListener instance() {
        if (instance == null) {
            instance = new CallEventStatusListener();
        }
        return instance;
    }

    @Override
    public void iniSocketResponseCallback(SocketResponseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void call(Object... args) {
        try {
            // The string form of the first argument is parsed directly, so the fields stay at the
            // top level and any further arguments are ignored.
            JSONObject object = new JSONObject(args[0].toString());
            LOGGER.debug("Emitter.Listener onCallEventStatus " + object.toString());
            // This overwrites any "eventName" value sent by the server.
            object.put("eventName", "CallEvent2");
            AppController.getBus().post(object);

        } catch (JSONException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }
}
