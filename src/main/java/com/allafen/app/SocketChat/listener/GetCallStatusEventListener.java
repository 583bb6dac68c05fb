/*
 * Opens the incoming call screen with the application context each time the call-status event
 * fires.
 */
package com.allafen.app.SocketChat.listener;

import com.allafen.app.AudioVideoCall.CallingApis;
import com.allafen.app.SocketChat.AppController;
import com.allafen.app.Utilities.Logger;

import io.socket.emitter.Emitter;

public class GetCallStatusEventListener implements Emitter.Listener, SocketResponse
{
    private static final Logger LOGGER = Logger.getLogger(GetCallStatusEventListener.class);

    private static GetCallStatusEventListener instance;
    private SocketResponseCallback callback;

    public static GetCallStatusEventListener instance()
    {
        if(instance == null) instance = new GetCallStatusEventListener();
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
        // Expects at least one argument; its toString() form, which for a JSONObject is its JSON
        // text, is what CallingApis receives.
        CallingApis.openIncomingCallScreen(args[0].toString(), AppController.getInstance());
    }
}
