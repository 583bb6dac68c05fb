/*
 * Fetches the messages waiting for the current user from the chat-history endpoint and handles
 * each one as the live message listener does. It finds the sender's local chat document, records
 * the server document id for delivery receipts, acknowledges receipt over the socket and stores
 * the message if its id is new. doInBackground only queues a Volley POST and returns, so all of
 * this happens later in the response listener. A callback set through iniSocketResponseCallback is
 * told about each newly stored message under the chat-history event.
 */
package com.allafen.app.SocketChat.task;

import android.os.AsyncTask;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.allafen.app.SocketChat.AppController;
import com.allafen.app.SocketChat.ServerEvents;
import com.allafen.app.SocketChat.Utilities;
import com.allafen.app.SocketChat.listener.SocketResponse;
import com.allafen.app.SocketChat.listener.SocketResponseCallback;
import com.allafen.app.Utilities.Common;
import com.allafen.app.Utilities.Logger;
import com.allafen.app.Utilities.SessionManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responsible to retrieve message history from server and populates database
 */
public class ChatHistoryTask extends AsyncTask<Void, Void, Void> implements SocketResponse {

    private static final Logger LOGGER = Logger.getLogger(ChatHistoryTask.class);

    /**
     * Read only when the response arrives, so it only needs to be set before then; while it is
     * null, messages are still stored.
     */
    private SocketResponseCallback callback;

    @Override
    protected Void doInBackground(Void... voids) {

        // Tag under which the request is added to the app's request queue.
        String tag_string_req = "string_req";

        StringRequest strReq = new StringRequest(Request.Method.POST, Common.GET_CHATHISTORY,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        LOGGER.debug("getChatHistory :: " + response);

                        try {

                            JSONObject obj = new JSONObject(response);

                            // A response without a "data" key, or whose "data" is not an array,
                            // acknowledges and stores nothing.
                            if (obj.optJSONArray("data") != null) {

                                JSONArray messages = (JSONArray) obj.get("data");

                                int maxsize = messages.length();

                                for (int i = 0; i < maxsize; i++) {

                                    JSONObject store = messages.getJSONObject(i);

                                    String receiverUid;
                                    String messageType;
                                    String actualMessage;
                                    String timestamp;
                                    String id;
                                    String docIdForDoubleTickAck;
                                    String documentId;
                                    int dataSize;

                                    // Each message has its own try, so a message with a missing
                                    // field, or one that runs out of memory, is logged and the
                                    // loop moves on to the next.
                                    try {

                                        receiverUid = store.getString("from");

                                        messageType = store.getString("type");

                                        actualMessage = store.getString("payload").trim();

                                        timestamp = store.getString("timestamp");

                                        id = store.getString("id");

                                        // History entries use the key "docId" for the server
                                        // document id and keep their fields at the top level,
                                        // unlike the socket payload.
                                        docIdForDoubleTickAck = store.getString("docId");

                                        // This lookup runs before dataSize is read, so a type "1",
                                        // "2" or "5" entry without dataSize fails after this call
                                        // but before any acknowledgement.
                                        documentId = AppController.getInstance().findDocumentIdOfReceiver(receiverUid);

                                        dataSize = -1;

                                        // Only types "1", "2" and "5" are read with a size; all
                                        // other types keep -1.
                                        if (messageType.equals("1") || messageType.equals("2") || messageType.equals("5")) {

                                            dataSize = store.getInt("dataSize");

                                        }

                                        // An empty result means the first lookup found no
                                        // document, so the recent-chat search runs with the
                                        // message time converted from epoch to GMT.
                                        if (documentId.equals("")) {

                                            //searches in arraylist of recent chat history

                                            documentId = AppController.getInstance().searchReceiverUidInContacts(receiverUid,
                                                    Utilities.epochtoGmt(timestamp), 0);
                                        }


                                        //set documentId for double tick acknowledgement

                                        AppController.getInstance().getDbController().setDocumentIdOfReceiver(documentId, docIdForDoubleTickAck, receiverUid);

                                        JSONObject ack = new JSONObject();
                                        ack.put("from", AppController.getInstance().userIdSession);

                                        ack.put("msgIds", new JSONArray(Arrays.asList(new String[]{id})));

                                        ack.put("doc_id", docIdForDoubleTickAck);

                                        ack.put("to", receiverUid);

                                        ack.put("status", "2");

                                        // The receipt is sent for every parsed entry before the
                                        // duplicate check, including entries already stored.
                                        AppController.getInstance().emit(ServerEvents.messageAck.value, ack);

                                        if (!AppController.getInstance().getDbController().checkAlreadyExists(documentId, id)) {

                                            // Types "1" and "2" are stored with their trimmed
                                            // thumbnail, so an entry of those types without one is
                                            // acknowledged but not stored.
                                            if (messageType.equals("1") || messageType.equals("2")) {

                                                AppController.getInstance().putMessageInDb("", receiverUid, messageType, actualMessage, timestamp, id, documentId, store.getString("thumbnail").trim(), dataSize, false);
                                            } else {
                                                AppController.getInstance().putMessageInDb("", receiverUid, messageType, actualMessage, timestamp, id, documentId, null, dataSize, false);
                                            }

                                            if (callback != null) {
                                                try {
                                                    callback.onHandleJSONObjectResponse(ServerEvents.chatHistory.value, store);
                                                } catch (Exception e) {
                                                    LOGGER.error(e.getMessage(), e);
                                                }
                                            }
                                        }
                                    } catch (JSONException jsex) {
                                        LOGGER.error(jsex.getMessage(), jsex);
                                    } catch (OutOfMemoryError e) {

                                        LOGGER.error(e.getMessage(), e);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // Reached when the response body is not a JSON object; no message is
                            // processed.
                            LOGGER.error(e.getMessage(), e);
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request is only logged; no messages are processed.
                VolleyLog.d("ChatHistoryTask", "Error: " + error.getMessage());

            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Posting parameters to the messages url
                Map<String, String> params = new HashMap<>();
                // Volley calls getParams when it builds the request body, so the session's phone
                // number is read then, not when the task starts.
                params.put("msg_to", SessionManager.getInstance(AppController.getInstance()).getPhoneNumberOfCurrentUser());

                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
        // Returns as soon as the request is queued, so the end of the task does not mean history
        // has been stored.
        return null;
    }

    @Override
    public void iniSocketResponseCallback(SocketResponseCallback callback) {
        this.callback = callback;
    }
}
