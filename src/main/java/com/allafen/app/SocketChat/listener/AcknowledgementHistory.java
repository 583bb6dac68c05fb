/*
 * Handles a delivery or read acknowledgement arriving on the socket. It reads the recipient, chat
 * document id, status code and message id, echoes codes "1" to "3" back to the server as a
 * doubleTick event, records the tick in the local database, and then passes the parsed fields to
 * the registered callback. One lazily created instance holds that callback.
 */
package com.allafen.app.SocketChat.listener;

import com.google.gson.Gson;
import com.allafen.app.Database.CouchDbController;
import com.allafen.app.SocketChat.AppController;
import com.allafen.app.SocketChat.ServerEvents;
import com.allafen.app.Utilities.Logger;
import com.allafen.app.Utilities.SessionManager;

import io.socket.emitter.Emitter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AcknowledgementHistory implements Emitter.Listener, SocketResponse {

    private static final Logger LOGGER = Logger.getLogger(AcknowledgementHistory.class);
    private static AcknowledgementHistory instance;
    private SocketResponseCallback callback;

    public static AcknowledgementHistory instance() {
        if (instance == null) {
            instance = new AcknowledgementHistory();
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
        // Gson turns the args array into a JSON array. The parse below expects the payload fields
        // under "nameValuePairs" of its first element. Any missing key throws JSONException, which
        // is logged and ends all further handling.
        String json = gson.toJson(args);

        CouchDbController db = AppController.getInstance().getDbController();
        try {
            JSONObject json_obj = new JSONArray(json).getJSONObject(0).getJSONObject("nameValuePairs");
            String sender = json_obj.getString("to");
            String document_id_DoubleTick = json_obj.getString("doc_id");
            String status = json_obj.getString("status");
            String id = json_obj.getString("msgId");
            String mUserId = SessionManager.getInstance(AppController.getInstance()).getPhoneNumberOfCurrentUser();

            // Codes outside "1" to "3" are neither echoed nor stored, but they still reach the
            // callback. In the echo, the current user's phone number goes out as "from" and the
            // incoming "to" goes back as "to".
            if (status.equals("1") || status.equals("2") || status.equals("3")) {
                JSONObject obj = new JSONObject();
                obj.put("from", mUserId);
                obj.put("msgId", id);
                obj.put("status", status);
                obj.put("to", sender);
                AppController.getInstance().emit(ServerEvents.doubleTick.value, obj);
            }

            if (status.equals("1")) {
                //Update database about the last single tick
                if (!db.updateMessageStatus(document_id_DoubleTick, id, 0)) {
                    db.updateMessageStatus(db.getDocumentIdOfReceiverChatlistScreen(AppController.getInstance().getChatDocId(), sender), id, 0);
                }
            } else if (status.equals("2")) {
                //Update database about the last double tick
                if (!db.updateMessageStatus(document_id_DoubleTick, id, 1)) {
                    db.updateMessageStatus(db.getDocumentIdOfReceiverChatlistScreen(AppController.getInstance().getChatDocId(), sender), id, 1);
                }
            } else if (status.equals("3")) {
                // Status "3" marks every message up to this one rather than a single message, with
                // the same fallback lookup.
                if (!db.drawBlueTickUptoThisMessage(document_id_DoubleTick, id)) {
                    db.drawBlueTickUptoThisMessage(db.getDocumentIdOfReceiverChatlistScreen(AppController.getInstance().getChatDocId(), sender), id);
                }
            }

            if (callback != null) {
                try {
                    // Callback failures are caught separately, so they are logged without escaping
                    // the listener.
                    callback.onHandleJSONObjectResponse(ServerEvents.acknowledgementHistory.value, json_obj);
                } catch (Exception e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
        } catch (JSONException e) {
            LOGGER.error(e.getMessage(), e);
        }

    }
}
