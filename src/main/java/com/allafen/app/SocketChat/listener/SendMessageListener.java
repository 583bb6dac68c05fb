/*
 * Handles an incoming chat message from the socket: it parses the payload, finds the local chat
 * document the sender belongs to, records the server document id for delivery receipts,
 * acknowledges receipt to the server and stores the message once. A shared instance comes from
 * instance(). An optional callback, set through iniSocketResponseCallback, is told about each
 * newly stored message.
 */
package com.allafen.app.SocketChat.listener;

import com.google.gson.Gson;
import com.allafen.app.SocketChat.AppController;
import com.allafen.app.SocketChat.ServerEvents;
import com.allafen.app.SocketChat.Utilities;
import com.allafen.app.Utilities.Logger;

import io.socket.emitter.Emitter;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responsible to handle recieved messages from server when app is running in
 * background and foreground.
 */
public class SendMessageListener implements Emitter.Listener, SocketResponse {

    private static final Logger LOGGER = Logger.getLogger(SendMessageListener.class);

    private static SendMessageListener instance;

    /**
     * Optional receiver of newly stored messages; while it is null, messages are still
     * acknowledged and stored, just not reported.
     */
    private SocketResponseCallback callback;

    /**
     * Creates the shared instance on the first call and returns that same object on later calls.
     */
    public static SendMessageListener instance() {

        if (instance == null) {

            instance = new SendMessageListener();
        }
        return instance;
    }

    @Override
    public void iniSocketResponseCallback(SocketResponseCallback callback) {

        this.callback = callback;
    }

    @Override
    public void call(Object... args) {

        String receiverUid;
        String messageType;
        String actualMessage;
        String timestamp;
        String id;
        String docIdForDoubleTickAck;
        int dataSize;
        String documentId;

        Gson gson = new Gson();

        // Gson turns the varargs array into a JSON array, so the first argument becomes element 0
        // and its fields are read from under its "nameValuePairs" key below.
        String json = gson.toJson(args);

        LOGGER.debug("sendMessage :: " + json);

        JSONArray mainObject = null;

        try {
            mainObject = new JSONArray(json);

            JSONObject json_obj = mainObject.getJSONObject(0);

            json_obj = json_obj.getJSONObject("nameValuePairs");

            receiverUid = json_obj.getString("from");

            messageType = json_obj.getString("type");

            actualMessage = json_obj.getString("payload").trim();

            timestamp = json_obj.getString("timestamp");

            id = json_obj.getString("id");

            docIdForDoubleTickAck = json_obj.getString("doc_id");

            // -1 marks "no size" for every type other than "1", "2" and "5", the only ones read
            // with a dataSize field.
            dataSize = -1;


            if (messageType.equals("1") || messageType.equals("2") || messageType.equals("5")) {

                dataSize = json_obj.getInt("dataSize");
            }

        /*
        * searches receiver document id in arraylist of a particular contact
        * */
            documentId = AppController.getInstance().findDocumentIdOfReceiver(receiverUid);

            // An empty string means the first lookup did not find the sender, so the recent-chat
            // search runs with the message time converted from epoch to GMT.
            if (documentId.equals("")) {

                //searches in arraylist of recent chat history

                documentId = AppController.getInstance().searchReceiverUidInContacts(receiverUid,
                        Utilities.epochtoGmt(timestamp), 0);
            }


            //set documentId for double tick acknowledgement
            AppController.getInstance().getDbController().setDocumentIdOfReceiver(documentId, docIdForDoubleTickAck, receiverUid);

            JSONObject obj = new JSONObject();

            obj.put("from", AppController.getInstance().userIdSession);

            obj.put("msgIds", new JSONArray(Arrays.asList(new String[]{id})));

            obj.put("doc_id", docIdForDoubleTickAck);

            obj.put("to", receiverUid);

            obj.put("status", "2");

            // The status "2" receipt for this single message id is sent before the duplicate
            // check, so a message the server sends again is acknowledged again even though it is
            // not stored twice.
            AppController.getInstance().emit(ServerEvents.messageAck.value, obj);

            if (!AppController.getInstance().getDbController().checkAlreadyExists(documentId, id)) {

        /*
          message types 1 and 2 are stored together with their thumbnail,
          all other types are stored without one*/
                if (messageType.equals("1") || messageType.equals("2")) {

                    AppController.getInstance().putMessageInDb("", receiverUid, messageType, actualMessage, timestamp, id, documentId, json_obj.getString("thumbnail").trim(), dataSize, false);

                } else {
                    AppController.getInstance().putMessageInDb("", receiverUid, messageType, actualMessage, timestamp, id, documentId, null, dataSize, false);
                }

                // Exceptions from the callback are caught and logged so they do not escape into
                // the socket emitter.
                if (callback != null) {
                    try {
                        callback.onHandleJSONObjectResponse(ServerEvents.sendMessageToServer.value, json_obj);
                    } catch (Exception e) {
                        LOGGER.error(e.getMessage(), e);
                    }
                }
            }
        } catch (JSONException e) {
            // A missing or mistyped field ends handling at that point: a type "1" message without
            // dataSize is neither acknowledged nor stored, while one without a thumbnail is
            // acknowledged but not stored.
            LOGGER.error(e.getMessage(), e);
        }

    }

}
