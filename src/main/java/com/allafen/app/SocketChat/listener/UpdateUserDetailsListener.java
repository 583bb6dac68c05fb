/*
 * Applies profile updates pushed by the server. For each entry in the payload it updates the
 * stored contact's status and picture, the picture in the matching chat-list entry, and the
 * picture in the call list. After all entries are processed, the whole payload object goes to the
 * registered callback under the profile broadcast event.
 */
package com.allafen.app.SocketChat.listener;

import com.google.gson.Gson;
import com.allafen.app.SocketChat.AppController;
import com.allafen.app.SocketChat.ServerEvents;
import com.allafen.app.Utilities.Logger;

import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responsible to handle updates made with contacts (including status and profile picture)
 * from server when app is running in background and foreground.
 */
public class UpdateUserDetailsListener implements Emitter.Listener, SocketResponse {

    private static final Logger LOGGER = Logger.getLogger(UpdateUserDetailsListener.class);

    private static UpdateUserDetailsListener instance;

    private SocketResponseCallback callback;

    public static UpdateUserDetailsListener instance() {

        if (instance == null) {

            instance = new UpdateUserDetailsListener();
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
        String actualMessage;
        String profilepic;

        Gson gson = new Gson();
        String json = gson.toJson(args);
        JSONArray mainObject = null;
        try {
            mainObject = new JSONArray(json);

            JSONObject json_obj = mainObject.getJSONObject(0);
            // Entries are read from the "values" array of the first serialized argument, and each
            // entry's fields sit under "nameValuePairs".
            JSONArray profiles = json_obj.getJSONArray("values");
            for (int j = 0; j < profiles.length(); j++) {
                JSONObject profile = profiles.getJSONObject(j);
                profile = profile.getJSONObject("nameValuePairs");

                receiverUid = profile.getString("msidn");

                actualMessage = profile.getString("Status").trim();

                profilepic = profile.getString("ProfilePic");

                AppController.UpdateContact(receiverUid, actualMessage, profilepic);
                String chatid = null;
                // The chat details hold two parallel lists, where the doc id at index i belongs to
                // the uid at index i; the lookup below depends on that alignment.
                Map<String, Object> chatDetails = AppController.getInstance().getDbController().getAllChatDetails(AppController.getInstance().getChatDocId());
                if (chatDetails != null) {
                    ArrayList<String> receiverUidArray = (ArrayList<String>) chatDetails.get("receiverUidArray");
                    ArrayList<String> receiverDocIdArray = (ArrayList<String>) chatDetails.get("receiverDocIdArray");
                    // The loop does not stop at the first hit, so if a uid is listed twice, the
                    // doc id at its last position is used.
                    for (int i = 0; i < receiverUidArray.size(); i++) {
                        if (receiverUidArray.get(i).equals(receiverUid)) {
                            chatid = receiverDocIdArray.get(i);
                        }
                    }
                    // A contact with no chat in the list gets no chat-list picture update, but the
                    // call-list update below still runs.
                    if (chatid != null) {
                        AppController.getInstance().getDbController().updateProfilePic(chatid, profilepic);
                    }
                }
                AppController.getInstance().getDbController().updateCallListProfileImage(AppController.getInstance().getCallDocId(), profilepic, receiverUid);
            }


            if (callback != null) {
                try {
                    callback.onHandleJSONObjectResponse(ServerEvents.broadCastProfile.value, json_obj);
                } catch (Exception e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
        } catch (JSONException e) {
            // A missing field in any entry stops the loop there, so later entries are skipped and
            // the callback is not invoked.
            LOGGER.error(e.getMessage(), e);
        }

    }

}
