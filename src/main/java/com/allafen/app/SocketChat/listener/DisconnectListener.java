/*
 * Handles socket disconnection: it notifies the callback, tells contacts the status is now "0",
 * and starts the internet-checking service that ConnectListener stops on connect.
 */
package com.allafen.app.SocketChat.listener;

import com.allafen.app.SocketChat.AppController;
import com.allafen.app.SocketChat.ServerEvents;
import com.allafen.app.Utilities.Logger;

import io.socket.emitter.Emitter;

import org.json.JSONObject;

public class DisconnectListener implements Emitter.Listener, SocketResponse
{
    private static final Logger LOGGER = Logger.getLogger(DisconnectListener.class);

    private static DisconnectListener instance;
    private SocketResponseCallback callback;

    public static DisconnectListener instance()
    {
        if(instance == null) instance = new DisconnectListener();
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
        // The "0" status broadcast sits inside the callback check, so it only happens when a
        // callback is registered and the callback does not throw.
        if(callback != null)
        {
            try
            {
                callback.onHandleJSONObjectResponse(ServerEvents.disconnect.value, new JSONObject());

                // informing all of my contacts that i am offline
                AppController.getInstance().informContactsOfChangingStatus("0");
            }
            catch (Exception e)
            {
                LOGGER.error(e.getMessage(), e);
            }
        }

        // Runs whether or not a callback is set, so the checking service always restarts after a
        // disconnect.
        AppController.getInstance().startInternetCheckingService();
    }
}
