/*
 * Applies a contact's broadcast profile change. It takes the phone number ("msidn"), status text
 * and picture from the first profile in the payload, updates the contact through AppController,
 * writes the picture into the matching chat entry and the call list, and then forwards the profile
 * object to the registered callback. One lazily created instance holds that callback.
 */
package com.allafen.app.SocketChat.listener;

import com.google.gson.Gson;
import com.allafen.app.Database.CouchDbController;
import com.allafen.app.SocketChat.AppController;
import com.allafen.app.SocketChat.ServerEvents;
import com.allafen.app.Utilities.Logger;

import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BroadcastProfileListener implements Emitter.Listener, SocketResponse {
    private static final Logger LOGGER = Logger.getLogger(BroadcastProfileListener.class);
    private static BroadcastProfileListener instance;
    private SocketResponseCallback callback;

    public static BroadcastProfileListener instance() {
        if (instance == null) {
            instance = new BroadcastProfileListener();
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
        String json = gson.toJson(args);


        String receiverUid;


        JSONObject profile;
        CouchDbController db = AppController.getInstance().getDbController();


        try {


            JSONArray mainObject = new JSONArray(json);
            JSONObject json_obj = mainObject.getJSONObject(0);
            // Only the first element of the "values" array is read, so any further profiles in the
            // same event are ignored.
            JSONArray profiles = json_obj.getJSONArray("values");
            JSONObject wrapped = profiles.getJSONObject(0);
            profile = wrapped.getJSONObject("nameValuePairs");
            receiverUid = profile.getString("msidn");


            // The status is trimmed before use. A missing "Status" or "ProfilePic" key throws
            // JSONException and skips every update below.
            String actualMessage = profile.getString("Status").trim();
            String profilepic = profile.getString("ProfilePic");

            AppController.UpdateContact(receiverUid, actualMessage, profilepic);


            Map<String, Object> chatDetails = db.getAllChatDetails(AppController.getInstance().getChatDocId());
            if (chatDetails != null) {
                ArrayList<String> receiverUidArray = (ArrayList<String>) chatDetails.get("receiverUidArray");
                ArrayList<String> receiverDocIdArray = (ArrayList<String>) chatDetails.get("receiverDocIdArray");

                String chatid = null;
                // The loop relies on the two lists sharing indexes, so the uid at i pairs with the
                // document id at i. It does not stop at a match, so if a uid appears twice, the
                // last matching id wins.
                for (int i = 0; i < receiverUidArray.size(); i++) {
                    if (receiverUidArray.get(i).equals(receiverUid)) {
                        chatid = receiverDocIdArray.get(i);
                    }
                }
                if (chatid != null) {
                    AppController.getInstance().getDbController().updateProfilePic(chatid, profilepic);
                }
            }

            // The call list picture is updated even when no chat entry matched or chatDetails was
            // null.
            AppController.getInstance().getDbController().updateCallListProfileImage(AppController.getInstance().getCallDocId(), profilepic, receiverUid);

            if (callback != null) {
                try {
                    callback.onHandleJSONObjectResponse(ServerEvents.broadCastProfile.value, profile);
                } catch (Exception e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
        } catch (JSONException e) {
            LOGGER.error(e.getMessage(), e);
        }

    }
}
