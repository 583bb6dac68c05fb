/*
 * Receives the chat history event but only writes an empty debug line. The payload is discarded
 * and the stored callback is never invoked.
 */
package com.allafen.app.SocketChat.listener;

import com.allafen.app.Utilities.Logger;

import io.socket.emitter.Emitter;

public class ChatHistoryListener implements Emitter.Listener, SocketResponse {

    private static final Logger LOGGER = Logger.getLogger(ChatHistoryListener.class);
    private static ChatHistoryListener instance;
    private SocketResponseCallback callback;

    public static ChatHistoryListener instance() {
        if (instance == null) {
            instance = new ChatHistoryListener();
        }
        return instance;
    }

    @Override
    public void iniSocketResponseCallback(SocketResponseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void call(Object... args) {
        // The arguments are not read here.
        LOGGER.debug("");
    }
}
