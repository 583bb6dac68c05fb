/*
 * Processes a doubleTick event for a message. It passes the payload to the callback, echoes the
 * tick back to the original sender over the socket, and then updates local message state through
 * CouchDbController. The status value decides whether a single message gets status 1 or ticks are
 * drawn up to this message. When the update fails on the payload's document id, the receiver's
 * document is looked up from the chat list and the update is tried once more.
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

public class DoubleTicktListener implements Emitter.Listener, SocketResponse
{
    private static final Logger LOGGER = Logger.getLogger(DoubleTicktListener.class);

    private static DoubleTicktListener instance;
    private SocketResponseCallback callback;

    public static DoubleTicktListener instance()
    {
        if(instance == null) instance = new DoubleTicktListener();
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
        CouchDbController db = AppController.getInstance().getDbController();
        String mUserId = SessionManager.getInstance(AppController.getInstance()).getPhoneNumberOfCurrentUser();

        try
        {
            // The payload is unwrapped from Gson's view of the Android JSONObject (nameValuePairs)
            // and JSONArray (values); only the first id in msgIds is used, and a missing field
            // ends the whole handler through the JSONException catch.
            JSONObject json_obj = new JSONArray(json).getJSONObject(0).getJSONObject("nameValuePairs");

            String sender = json_obj.getString("from");
            String document_id_DoubleTick = json_obj.getString("doc_id");
            String status = json_obj.getString("status");
            String id = json_obj.getJSONObject("msgIds").getJSONArray("values").getString(0);


            if(callback != null)
            {
                try
                {
                    callback.onHandleJSONObjectResponse(ServerEvents.doubleTick.value, json_obj);
                }
                catch (Exception e)
                {
                    LOGGER.error(e.getMessage(), e);
                }
            }

            JSONObject obj = new JSONObject();

            // The echoed object swaps roles: the current user becomes from and the original sender
            // becomes to, while msgId, doc_id and status pass through unchanged; it is sent before
            // any local update.
            obj.put("from", mUserId);
            obj.put("msgId", id);
            obj.put("doc_id", document_id_DoubleTick);
            obj.put("status", status);
            obj.put("to", sender);

            // send the tick back to the sender
            AppController.getInstance().emit(ServerEvents.doubleTick.value, obj);

            if (status.equals("2"))
            {
                boolean updated = db.updateMessageStatus(document_id_DoubleTick, id, 1);

                // A false result means the given document was not updated, so the sender's
                // document is resolved through the current chat list document and updated instead,
                // and the second result is not checked.
                if (!updated)
                {
                    String docID = db.getDocumentIdOfReceiverChatlistScreen(AppController
                            .getInstance().getChatDocId(), sender);

                    db.updateMessageStatus(docID, id, 1);
                }

            }
            else
            {
                boolean updated = db.drawBlueTickUptoThisMessage(document_id_DoubleTick, id);

                if (!updated)
                {
                    String docID = db.getDocumentIdOfReceiverChatlistScreen(AppController
                            .getInstance().getChatDocId(), sender);

                    db.drawBlueTickUptoThisMessage(docID, id);
                }

            }

        }
        catch (JSONException e)
        {
            LOGGER.error(e.getMessage(), e);
        }

    }
}
