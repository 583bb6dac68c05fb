/*
 * Asks the server for the current details of the user's contacts by emitting the
 * updated-user-details event with a "from" array of contact uids. It is skipped while the
 * session's first-time-login flag reads "true".
 */
package com.allafen.app.SocketChat.task;

import android.content.Context;
import android.os.AsyncTask;

import com.allafen.app.SocketChat.AppController;
import com.allafen.app.SocketChat.ServerEvents;
import com.allafen.app.Utilities.Logger;
import com.allafen.app.Utilities.SessionManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LatestStatusBack extends AsyncTask<Void, Void, Void> {

    private static final Logger LOGGER = Logger.getLogger(LatestStatusBack.class);

    private Context mContext;

    @Override
    protected Void doInBackground(Void... voids) {

        ArrayList<String> updates = new ArrayList<>();
        mContext = AppController.getInstance();
        SessionManager sessionManager = SessionManager.getInstance(mContext);
        if (!sessionManager.getIsLoggedInFirstTime().equals("true")) {
            List<Map<String, String>> contacts_list = AppController.getInstance().getDbController().getContactsInfo(AppController.getInstance().getContactsDocId());

        /*
        * if array of contactlist  is not null then put all the contactlist
        * into a hashset and then add them to contact list once again this
        * is to remove duplicate entries */
            if (contacts_list != null) {

                // A HashSet compares maps by their entries, so only contacts whose maps are fully
                // equal collapse, and the original order is lost. For example, three maps where
                // two are identical leave two uids.
                Set<Map<String, String>> hs = new HashSet<>();
                hs.addAll(contacts_list);
                contacts_list.clear();
                contacts_list.addAll(hs);
                for (int i = 0; i < contacts_list.size(); i++) {

                    updates.add(contacts_list.get(i).get("contactUid"));
                }
            }
            JSONObject obj = new JSONObject();
            try {
                obj.put("from", new JSONArray(updates));
            } catch (JSONException e) {
                LOGGER.error(e.getMessage(), e);
            }
            // Without a stored contact list, the event still goes out with an empty "from" array.
            AppController.getInstance().emit(ServerEvents.updatedUserDetails.value, obj);
        }
        return null;
    }
}
