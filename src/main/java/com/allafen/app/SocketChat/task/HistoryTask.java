/*
 * Fetches pending delivery and read receipts for the current user from the acknowledgement
 * endpoint and applies them. For each receipt with status "1", "2" or "3", it echoes a double-tick
 * event back over the socket and then updates the matching stored message. Status "1" and "2" set
 * a message status of 0 and 1, and "3" draws read ticks up to that message id. doInBackground only
 * queues the POST; the work runs later in the response listener.
 */
package com.allafen.app.SocketChat.task;

import android.content.Context;
import android.os.AsyncTask;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.allafen.app.Database.CouchDbController;
import com.allafen.app.SocketChat.AppController;
import com.allafen.app.SocketChat.ServerEvents;
import com.allafen.app.Utilities.Common;
import com.allafen.app.Utilities.Logger;
import com.allafen.app.Utilities.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryTask extends AsyncTask<Void, Void, Void> {

    private static final Logger LOGGER = Logger.getLogger(HistoryTask.class);

    /**
     * Set in doInBackground before the request is queued, so it is already assigned when Volley
     * calls getParams.
     */
    private Context mContext;

    @Override
    protected Void doInBackground(Void... voids) {
        mContext = AppController.getInstance();
        // Held in a final local so the response listener can use it.
        final CouchDbController db = AppController.getInstance().getDbController();
        String tag_string_req = "string_req";


        StringRequest strReq = new StringRequest(Request.Method.POST, Common.GET_ACKNOWLEDGEMENT,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        try {

                            JSONObject obj = new JSONObject(response);

                            // Without a "data" array, the response is ignored.
                            if (obj.optJSONArray("data") != null) {

                                JSONArray acks = (JSONArray) obj.get("data");

                                int maxsize = acks.length();

                                for (int i = 0; i < maxsize; i++) {

                                    JSONObject store = acks.getJSONObject(i);

                                    // Each receipt has its own try, so a receipt missing any of
                                    // its four fields is logged and skipped, and the remaining
                                    // receipts are still applied.
                                    try {

                                        String sender = store.getString("to");
                                        String document_id_DoubleTick = store.getString("doc_id");
                                        String status = store.getString("status");
                                        String id = store.getString("msgId");

                                        // A receipt with any other status is neither echoed nor
                                        // applied.
                                        if (status.equals("1") || status.equals("2") || status.equals("3")) {

                                            JSONObject tick = new JSONObject();
                                            tick.put("from", AppController.getInstance().userIdSession);
                                            tick.put("msgId", id);
                                            tick.put("status", status);
                                            tick.put("to", sender);

                                            AppController.getInstance().emit(ServerEvents.doubleTick.value, tick);

                                        }

                                        if (status.equals("1")) {

                                            // The update is first tried on the document id sent
                                            // with the receipt; if that returns false, it is
                                            // retried on the document the chat list maps to this
                                            // sender. For example, status "2" for message m tries
                                            // updateMessageStatus(doc_id, m, 1) and, on false,
                                            // repeats the call with the chat-list document.
                                            if (!db.updateMessageStatus(document_id_DoubleTick, id, 0)) {

                                                db.updateMessageStatus(db.getDocumentIdOfReceiverChatlistScreen(AppController.getInstance().getChatDocId(), sender), id, 0);
                                            }

                                        } else if (status.equals("2")) {

                                            if (!db.updateMessageStatus(document_id_DoubleTick, id, 1)) {

                                                db.updateMessageStatus(db.getDocumentIdOfReceiverChatlistScreen(AppController.getInstance().getChatDocId(), sender), id, 1);

                                            }

                                        } else if (status.equals("3")) {

                                            // Read receipts use the same fallback: the chat-list
                                            // document is tried only when the call on the
                                            // receipt's document returns false.
                                            if (!db.drawBlueTickUptoThisMessage(document_id_DoubleTick, id)) {

                                                db.drawBlueTickUptoThisMessage(db.getDocumentIdOfReceiverChatlistScreen(AppController.getInstance().getChatDocId(), sender), id);

                                            }
                                        }

                                    } catch (JSONException e) {
                                        LOGGER.error(e.getMessage(), e);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            LOGGER.error(e.getMessage(), e);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("VolleyError", "Error: " + error.getMessage());
                // Errors are written to both Volley's log and the app logger, and no receipts are
                // applied.
                LOGGER.error(error.getMessage(), error);
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Posting parameters to the acknowledgements url
                Map<String, String> params = new HashMap<>();
                params.put("from", SessionManager.getInstance(mContext).getPhoneNumberOfCurrentUser());
                return params;
            }
        };
        // Queued under the same tag string as the chat history request.
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);

        return null;
    }
}
