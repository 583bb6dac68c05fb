/*
 * Processes the server's response to a sent chat message. When the server reports delivery, the
 * message gets status 0 in its chat document and is removed from the unsent-message document.
 * Every parseable response is then passed to the registered callback, which one lazily created
 * instance holds.
 */
package com.allafen.app.SocketChat.listener;

import com.google.gson.Gson;
import com.allafen.app.SocketChat.AppController;
import com.allafen.app.SocketChat.ServerEvents;
import com.allafen.app.Utilities.Logger;

import io.socket.emitter.Emitter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessageNotifierListener implements Emitter.Listener, SocketResponse {

    private static final Logger LOGGER = Logger.getLogger(ChatMessageNotifierListener.class);
    private static ChatMessageNotifierListener instance;
    private SocketResponseCallback callback;

    public static ChatMessageNotifierListener instance() {
        if (instance == null) {
            instance = new ChatMessageNotifierListener();
        }
        return instance;
    }

    @Override
    public void call(Object... args) {
        Gson gson = new Gson();
        String json = gson.toJson(args);
        // The raw serialized payload is logged before parsing, so malformed events still show up
        // in the log.
        LOGGER.debug("call MessageRes >> " + json);


        final String id;
        final String docId;

        try {
            JSONObject jsonObj = new JSONArray(json).getJSONObject(0).getJSONObject("nameValuePairs");

            // Only a "deliver" value of 1 triggers the database writes. A missing or non-numeric
            // field throws JSONException, which also skips the callback.
            if (jsonObj.getInt("deliver") == 1) {
                id = jsonObj.getString("id");
                docId = jsonObj.getString("doc_id");
                // The status update and the removal are both keyed by the server's "id".
                AppController.getInstance().getDbController().updateMessageStatus(docId, id, 0);
                AppController.getInstance().getDbController().removeUnsentMessage(AppController.getInstance().getunsentMessageDocId(), id);
            }
            if (callback != null) {
                try {
                    callback.onHandleJSONObjectResponse(ServerEvents.getMessageResponseFromServer.value, jsonObj);
                } catch (Exception e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
        } catch (JSONException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    @Override
    public void iniSocketResponseCallback(SocketResponseCallback callback) {
        this.callback = callback;
    }
}
