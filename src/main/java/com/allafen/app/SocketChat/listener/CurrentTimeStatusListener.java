/*
 * Forwards the getCurrentTimeStatus socket payload to the registered callback as a JSONObject.
 */
package com.allafen.app.SocketChat.listener;

import com.google.gson.Gson;
import com.allafen.app.SocketChat.ServerEvents;
import com.allafen.app.Utilities.Logger;

import io.socket.emitter.Emitter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurrentTimeStatusListener implements Emitter.Listener, SocketResponse
{
    private static final Logger LOGGER = Logger.getLogger(CurrentTimeStatusListener.class);

    private static CurrentTimeStatusListener instance;
    private SocketResponseCallback callback;

    public static CurrentTimeStatusListener instance()
    {
        if(instance == null) instance = new CurrentTimeStatusListener();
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
        // Gson serialises the argument array by reflection, so an Android JSONObject argument
        // appears with its entries under its internal nameValuePairs field; the first element is
        // unwrapped from there.
        String json = gson.toJson(args);

        try
        {
            JSONObject jsonObj = new JSONArray(json).getJSONObject(0).getJSONObject("nameValuePairs");
            // Without a callback the parsed object is dropped; callback exceptions and malformed
            // payloads are only logged.
            if(callback != null)
            {
                try
                {
                    callback.onHandleJSONObjectResponse(ServerEvents.getCurrentTimeStatus.value, jsonObj);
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
