/*
 * Sends Volley requests to the chat server for private contacts, the friends linked to the user's
 * QR value. It can update the user's profile, fetch the friend list, and mark a friend as deleted.
 * Every request uses a 60-second timeout with one retry and is queued under the tag "QR". Fetched
 * friends become maps with the same keys as local contacts, flagged with isPrivate "true". One
 * loadPrivateContact overload hands that list to a callback. The other stores only unseen friends
 * in the local database and broadcasts "CONTACT_STATUS_UPDATED". deletePrivateContact takes the
 * friend's server user id from the local record, or else from a fresh fetch, before posting the
 * deletion.
 */
package com.allafen.app.ContactSync;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.allafen.app.Database.CouchDbController;
import com.allafen.app.R;
import com.allafen.app.SocketChat.AppController;
import com.allafen.app.Utilities.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactSyncHelper {

    /**
     * Posts the nickname, number and status as a profile update. The server's response and any
     * error go directly to the caller's listeners.
     */
    public static void getQRCode(final String nickName, final Context context, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // Computed once when the method is called and captured for getParams. An empty saved
        // status is replaced by a string resource.
        final String status = !SessionManager.getInstance(context).getCurrentUserStatus().isEmpty() ? SessionManager.getInstance(context).getCurrentUserStatus() : context.getResources().getString(R.string.abaiableonsub);

        StringRequest updateProfileReq = new StringRequest(Request.Method.POST, "http://203.0.113.10:9000/api/chat/updateProfile", listener, errorListener) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls getParams when building the form body, so the phone number is read
                // at send time.
                Map<String, String> params = new HashMap<String, String>();

                SessionManager mgr = SessionManager.getInstance(context);
                params.put("Nickname", nickName);
                // The number is sent without "+", so "+4915512345" becomes "4915512345".
                params.put("Mobile", mgr.getPhoneNumberOfCurrentUser().replace("+", ""));
                params.put("Status", status);

                return params;
            }
        };
        // 60000 ms socket timeout, one retry, and a backoff multiplier of 1.0, so the retry also
        // waits up to 60 seconds.
        updateProfileReq.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 1, 1.0f));
        AppController.getInstance().addToRequestQueue(updateProfileReq, "QR");
    }


    public static void loadPrivateContact(final Context con, final OnPrivateContact listener) {

        // The friend list is addressed by the current user's QR value from the session.
        JsonObjectRequest privateContactReq = new JsonObjectRequest(Request.Method.GET, "http://203.0.113.10:9000/api/chat/getFriends/" + SessionManager.getInstance(con).getCurrentUserQr(), null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {


                        List<Map<String, String>> contacts_list = new ArrayList<Map<String, String>>();

                        try {
                            // Expects a "_myFriends" array in which every entry has Nickname,
                            // Mobile, Status and userID. Any missing key throws and ends up in the
                            // catch below.
                            JSONArray list = response.getJSONArray("_myFriends");

                            for (int i = 0; i < list.length(); i++) {

                                JSONObject contact = list.getJSONObject(i);
                                String nickName = contact.getString("Nickname");
                                String mobile = contact.getString("Mobile");
                                String status = contact.getString("Status");
                                String uid = contact.getString("userID");
                                Map<String, String> map = new HashMap<>();
                                map.put("contactName", nickName);
                                // The "+" is restored so contactUid matches the local contact id
                                // format. CountryCode is simply the first two digits, for example
                                // "49" from "4915512345".
                                map.put("contactUid", "+" + mobile);
                                map.put("CountryCode", mobile.substring(0, 2));
                                map.put("contactPicUrl", "");
                                map.put("contactStatus", status);
                                map.put("isPrivate", "true");
                                map.put("privateUserId", uid);
                                contacts_list.add(map);
                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                            // A parse failure gives null, just like a network error, while an
                            // empty but valid array gives an empty list. Callers can tell "no
                            // friends" apart from "failed" only by checking for null.
                            contacts_list = null;
                        }

                        listener.onPrivateContact(contacts_list);

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                listener.onPrivateContact(null);
            }
        });
        privateContactReq.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 1, 1.0f));
        AppController.getInstance().addToRequestQueue(privateContactReq, "QR");
    }

    public static void loadPrivateContact(final Context context) {

        JsonObjectRequest privateContactReq = new JsonObjectRequest(Request.Method.GET, "http://203.0.113.10:9000/api/chat/getFriends/" + SessionManager.getInstance(context).getCurrentUserQr(), null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        String currentUserDocId = AppController.getInstance().getContactsDocId();
                        CouchDbController db = AppController.getInstance().getDbController();
                        // Loads the locally stored contacts so that friends already saved are not
                        // added twice.
                        List<Map<String, String>> savedContacts = db.getContactsInfo(currentUserDocId);

                        try {
                            JSONArray list = response.getJSONArray("_myFriends");
                            List<Map<String, String>> contacts_list = new ArrayList<Map<String, String>>();
                            for (int i = 0; i < list.length(); i++) {
                                boolean isNew = true;
                                JSONObject contact = list.getJSONObject(i);
                                String nickName = contact.getString("Nickname");
                                String mobile = contact.getString("Mobile");
                                String status = contact.getString("Status");
                                String uid = contact.getString("userID");

                                // A friend is treated as known if any saved contact has the same
                                // contactUid. The loop has no break, so every saved entry is
                                // compared.
                                if (savedContacts != null) {
                                    for (int j = 0; j < savedContacts.size(); j++) {
                                        if (savedContacts.get(j).get("contactUid").equals("+" + mobile)) {
                                            isNew = false;

                                        }
                                    }
                                }
                                if (isNew) {
                                    Map<String, String> map = new HashMap<>();
                                    map.put("contactName", nickName);
                                    map.put("contactUid", "+" + mobile);
                                    map.put("CountryCode", mobile.substring(0, 2));
                                    map.put("contactPicUrl", "");
                                    map.put("contactStatus", status);
                                    map.put("isPrivate", "true");
                                    map.put("privateUserId", uid);
                                    contacts_list.add(map);
                                }

                            }
                            // Only unseen friends are passed in. The call still happens when the
                            // list is empty.
                            AppController.getInstance().getDbController().addNewFriend(AppController.getInstance().getContactsDocId(), contacts_list);
                            // The broadcast is sent only when parsing and saving finish without an
                            // exception.
                            Intent statusUpdated = new Intent("CONTACT_STATUS_UPDATED");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(statusUpdated);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {

            // Failures are ignored here, so neither the database nor any listener is notified.
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });
        privateContactReq.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 1, 1.0f));
        AppController.getInstance().addToRequestQueue(privateContactReq, "QR");
    }

    public static void deletePrivateContact(final Context context, final String contact, final Response.Listener<String> listener, final Response.ErrorListener errorListener) {
        CouchDbController db = AppController.getInstance().getDbController();
        // Looks up the local record for the contact's number. A non-empty privateUserId lets the
        // deletion skip the fetch.
        Map<String, String> data = db.userNameWithNumber(AppController.getInstance().getContactsDocId(), contact);
        if (data.get("privateUserId") != null && !data.get("privateUserId").equalsIgnoreCase("")) {
            deleteContact(context, data.get("privateUserId"), listener, errorListener);

        } else {
            // Falls back to fetching the friend list and deletes the first entry whose contactUid
            // matches, ignoring case. If no entry matches, or the list is empty, neither listener
            // is ever called.
            loadPrivateContact(context, new OnPrivateContact() {
                @Override
                public void onPrivateContact(List<Map<String, String>> list) {
                    if (list != null && list.size() > 0) {
                        for (Map<String, String> pv : list) {
                            if (pv.get("contactUid").equalsIgnoreCase(contact)) {
                                deleteContact(context, pv.get("privateUserId"), listener, errorListener);
                                break;
                            }
                        }

                    } else if (list == null) {
                        // A failed fetch, whether from the network or parsing, is reported to the
                        // caller as a VolleyError.
                        errorListener.onErrorResponse(new VolleyError("Friends request failed"));
                    }
                }
            });
        }
    }

    /**
     * Marks the friend as deleted on the server by posting the user's QR value, the friend's
     * userID and isDeleted "true". The response goes to the caller's listeners.
     */
    private static void deleteContact(final Context context, final String pid, final Response.Listener<String> listener, final Response.ErrorListener errorListener) {
        StringRequest deleteReq = new StringRequest(Request.Method.POST, "http://203.0.113.10:9000/api/chat/updateFriendsWithID", listener, errorListener) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("qr", SessionManager.getInstance(context).getCurrentUserQr());
                params.put("userID", pid);
                params.put("isDeleted", "true");
                return params;

            }
        };

        deleteReq.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 1, 1.0f));
        AppController.getInstance().addToRequestQueue(deleteReq, "QR");
    }

    /**
     * Receives the mapped friend list, an empty list when the server has none, or null on any
     * failure.
     */
    public interface OnPrivateContact {
        void onPrivateContact(List<Map<String, String>> list);
    }
}
