/*
 * Relays messageAck socket payloads to the registered callback after unwrapping them into a
 * JSONObject, and logs the raw JSON first.
 */
package com.allafen.app.SocketChat.listener;

import com.google.gson.Gson;
import com.allafen.app.SocketChat.ServerEvents;
import com.allafen.app.Utilities.Logger;

import io.socket.emitter.Emitter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageAckListener implements Emitter.Listener, SocketResponse
{
    private static final Logger LOGGER = Logger.getLogger(MessageAckListener.class);

    private static MessageAckListener instance;
    private SocketResponseCallback callback;

    public static MessageAckListener instance()
    {
        if(instance == null) instance = new MessageAckListener();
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

        LOGGER.debug("messageAck :: " + json);

        try
        {
            // Gson's serialisation of the argument array places the Android JSONObject's entries
            // under nameValuePairs, so that nested object is what the callback receives.
            JSONObject json_obj = new JSONArray(json).getJSONObject(0).getJSONObject("nameValuePairs");
            // With no callback the ack is only logged; callback exceptions and parse errors are
            // logged and never propagate to the socket library.
            if(callback != null)
            {
                try
                {
                    callback.onHandleJSONObjectResponse(ServerEvents.messageAck.value, json_obj);
                }
                catch (Exception e)
                {
                    LOGGER.error(e.getMessage(), e);
                }
            }
        }
        catch (JSONException e)
        {
            LOGGER.error(e.getMessage(), e);
        }

    }
}
