/*
 * Handles group events that arrive on the socket. The first argument is unwrapped and dispatched
 * on its groupType. Most branches rebuild the group's stored record (admins and members) and store
 * a Base64-encoded system text in the group's chat. They then forward a JSON object to the single
 * registered callback and often emit a follow-up groupType 11 or 12 request through AppController.
 * System texts mark phone numbers as @number*, and each branch rewrites these into contact names,
 * You, or the bare number. The listener instance, its callback and the static contact-lookup field
 * are shared by every call, so a callback must be registered through iniSocketResponseCallback
 * before events are forwarded anywhere.
 */
package com.allafen.app.SocketChat.listener;

import android.util.Base64;

import com.google.gson.Gson;
import com.allafen.app.Database.CouchDbController;
import com.allafen.app.GroupChat.Admin;
import com.allafen.app.GroupChat.GroupMembers;
import com.allafen.app.GroupChat.NewGroupMember;
import com.allafen.app.SocketChat.AppController;
import com.allafen.app.SocketChat.ServerEvents;
import com.allafen.app.SocketChat.Utilities;
import com.allafen.app.Utilities.Logger;
import com.allafen.app.Utilities.SessionManager;

import io.socket.emitter.Emitter;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the socket library's Emitter.Listener so one object can be registered for the group
 * event; SocketResponse contributes the callback-registration method. The shared instance carries
 * the callback from one event to the next.
 */
public class GroupListener implements Emitter.Listener, SocketResponse {

    private static final Logger LOGGER = Logger.getLogger(GroupListener.class);
    /**
     * Holds the latest contact lookup made by any branch. It is static and is reassigned only when
     * the contacts document id is non-null. When that id is null, a result left from an earlier
     * number or an earlier event stays here and is applied to the next number.
     */
    private static Map<String, String> myUserDetail;
    /**
     * Single shared listener, created on the first call to instance().
     */
    private static GroupListener instance;
    /**
     * Receiver of forwarded results. While null, events are still written to the database, but
     * nothing is forwarded.
     */
    private SocketResponseCallback callback;

    /**
     * Returns the shared listener, constructing it on the first call. Later calls return the same
     * object, so a callback registered on it persists across events.
     */
    public static GroupListener instance() {
        if (instance == null)
            instance = new GroupListener();
        return instance;
    }

    @Override
    public void iniSocketResponseCallback(SocketResponseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void call(Object... args) {
        Gson gson = new Gson();
        // Gson serializes the argument array reflectively. An org.json object inside it is written
        // through its internal fields, which is why the payload is read back under nameValuePairs
        // and nested arrays under values.
        String json = gson.toJson(args);
        int grouptype = 0;
        JSONArray mainobj;
        JSONObject json_obj;
        JSONObject jsonChildObject = null;
        String ReceiverUid;

        // The controller, its database and the session are fetched once per event and used by
        // every branch below.
        AppController app = AppController.getInstance();
        CouchDbController db = app.getDbController();
        SessionManager sessionManager = SessionManager.getInstance(app);
        try {
            // Example: an argument {groupType:6, groupId:g} becomes
            // [{"nameValuePairs":{"groupType":6,"groupId":"g"}}]. json_obj is the wrapper and
            // jsonChildObject holds the real fields. Most MessageFromServer callbacks receive the
            // wrapper with servermessage added next to nameValuePairs.
            mainobj = new JSONArray(json);
            json_obj = mainobj.getJSONObject(0);
            jsonChildObject = json_obj.getJSONObject("nameValuePairs");
            if (jsonChildObject.has("groupType")) {
                grouptype = jsonChildObject.getInt("groupType");
            }
            // Name and group id are read before the inner try, so a missing field goes straight to
            // the outer JSONException handler and nothing is stored.
            if (grouptype == 6) { //// group subject changed
                String receiverName = jsonChildObject.getString("groupName");
                ReceiverUid = jsonChildObject.getString("groupId");
                try {
                    // mess is a system text in which phone numbers are marked as @number*. The
                    // loop below collects those numbers so they can be swapped for readable names.
                    String s = jsonChildObject.getString("mess");
                    ArrayList<String> NumberInTheMessage = new ArrayList<String>();
                    if (s.contains("@")) {
                        // Example: '@111* changed the subject' splits on @ into ['', '111* changed
                        // the subject']. The loop reads only the piece after each @ (index i+1),
                        // so any text before the first @ is never parsed as a number.
                        String st[] = s.split("\\@");
                        for (int i = 0; i < st.length - 1; i++) {
                            String num = "";
                            // A piece without * leaves num empty, which is then skipped. For '111*
                            // changed the subject', indexOf returns 3 and num becomes '111'.
                            if (!st[i + 1].isEmpty() && !st[i + 1].equals("") && st[i + 1].contains("*"))
                                num = st[i + 1].substring(0, st[i + 1].indexOf("*"));
                            if (num.contains("@"))
                                num = num.replace("@", "");
                            if (num.contains("*"))
                                num = num.replace("*", "");
                            if (!num.isEmpty())
                                NumberInTheMessage.add(num);
                        }
                    }
                    // Markers are stripped from the whole text before substitution. For example,
                    // '@111* changed the subject' becomes '111 changed the subject', and the
                    // number can then be found as plain text.
                    s = s.replace("@", "");
                    s = s.replace("*", "");
                    // Each collected number is replaced everywhere in the text. It becomes its
                    // contact name when the lookup gives one, You when it equals the current
                    // user's phone number, and otherwise itself padded with spaces. Example: with
                    // 111 saved as Ann, '111 changed' becomes ' Ann  changed', which is trimmed to
                    // 'Ann  changed' before storage.
                    for (int j = 0; j < NumberInTheMessage.size(); j++) {
                        // Without a contacts document the lookup is skipped, and myUserDetail
                        // keeps whatever an earlier lookup left in it.
                        if (AppController.getInstance().getContactsDocId() != null)
                            myUserDetail = db.userNameWithNumber(AppController.getInstance().getContactsDocId(), NumberInTheMessage.get(j));
                        if (myUserDetail != null) {
                            if (myUserDetail.get("contactName") != null) {
                                s = s.replace(NumberInTheMessage.get(j), " " + myUserDetail.get("contactName") + " ");
                            } else {
                                // A lookup result without contactName falls back to the same
                                // You-or-number rule used when there is no result at all.
                                if (NumberInTheMessage.get(j).equals(sessionManager.getPhoneNumberOfCurrentUser())) {
                                    s = s.replace(NumberInTheMessage.get(j), " You ");
                                } else {
                                    s = s.replace(NumberInTheMessage.get(j), " " + NumberInTheMessage.get(j) + " ");
                                }
                            }
                        } else if (NumberInTheMessage.get(j).equals(sessionManager.getPhoneNumberOfCurrentUser())) {
                            s = s.replace(NumberInTheMessage.get(j), " You ");
                        } else {
                            s = s.replace(NumberInTheMessage.get(j), " " + NumberInTheMessage.get(j) + " ");
                        }
                    }
                    // Android's Base64.DEFAULT ends its output with a newline, which the outer
                    // trim removes. The inner trim drops the padding spaces left around a
                    // substituted first or last name.
                    String message = Base64.encodeToString(s.trim().getBytes("UTF-8"), Base64.DEFAULT).trim();
                    // System texts are stored with type "0" and size -1, the same pair every
                    // generated text in this listener uses.
                    int dataSize = -1;
                    String messageType = "0";
                    // Resolves the local chat document for the group from its id alone.
                    String documentId = AppController.getInstance().findDocumentIdOfReceiver(ReceiverUid);
                    String timestamp = jsonChildObject.getString("timeStamp");
                    // The server timestamp is passed as both the time and the message id to
                    // putMessageInDb. Checking it against the chat document therefore stops a
                    // repeated event from storing the same system text twice.
                    if (!AppController.getInstance().getDbController().checkAlreadyExists(documentId, timestamp)) {
                        // Generated texts pass an empty sender, no thumbnail and true as the last
                        // argument. Live messages further down pass the real sender and false.
                        AppController.getInstance().putMessageInDb("", ReceiverUid, messageType, message, timestamp, timestamp, documentId,null, dataSize, true);
                    }

                    // The chat list keeps two parallel lists: receiverUidArray[k] is a
                    // conversation id and receiverDocIdArray[k] is its document. The loop keeps
                    // the last index whose id equals the group id. With no match, chatid stays
                    // null and nothing is renamed.
                    Map<String, Object> props = db.getAllChatDetails(AppController.getInstance().getChatDocId());
                    if (props != null) {
                        // Both casts assume the stored values are string lists. If either list is
                        // missing, the loop throws NullPointerException into the outer handler,
                        // after the message above was already stored.
                        ArrayList<String> receiverUidArray = (ArrayList<String>) props.get("receiverUidArray");
                        ArrayList<String> receiverDocIdArray = (ArrayList<String>) props.get("receiverDocIdArray");
                        String chatid = null;
                        for (int j = 0; j < receiverUidArray.size(); j++) {
                            if (receiverUidArray.get(j).equals(ReceiverUid))
                                chatid = receiverDocIdArray.get(j);
                        }
                        if (chatid != null)
                            AppController.getInstance().getDbController().updateName(chatid, receiverName);
                    }
                    // servermessage carries the readable text, with names substituted and not
                    // Base64, for whoever receives the callback.
                    json_obj.put("servermessage", s);
                    // err chooses the callback event: 0 forwards the wrapper as MessageFromServer,
                    // and 1 forwards it as updateSubject. Any other value forwards nothing,
                    // although the message and rename have already been saved.
                    if (jsonChildObject.getInt("err") == 0) {
                        if (callback != null) {
                            // Exceptions thrown by the callback are logged here, so they cannot
                            // stop the follow-up request below.
                            try {
                                callback.onHandleJSONObjectResponse("MessageFromServer", json_obj);
                            } catch (Exception e) {
                                LOGGER.error(e.getMessage(), e);
                            }
                        }
                    } else if (jsonChildObject.getInt("err") == 1) {
                        if (callback != null) {
                            try {
                                callback.onHandleJSONObjectResponse("updateSubject", json_obj);
                            } catch (Exception e) {
                                LOGGER.error(e.getMessage(), e);
                            }
                        }
                    }
                    // For every err value, a groupType 11 request carrying getName 1 and this
                    // group id is emitted on the group event.
                    JSONObject js = new JSONObject();
                    try {
                        js.put("groupType", 11);
                        js.put("from", AppController.getInstance().userIdSession);
                        js.put("groupId", ReceiverUid);
                        js.put("getName", 1);
                    } catch (JSONException e) {
                        LOGGER.error(e.getMessage(), e);
                    }
                    AppController.getInstance().emit(ServerEvents.group.value, js);
                } catch (UnsupportedEncodingException e) {
                    LOGGER.error(e.getMessage(), e);
                }
            } else if (grouptype == 10) { ////// onGroupCreation
                // admin arrives as the object Gson produced for a JSONArray, so its items sit
                // under values. Each item is stored through toString.
                JSONObject wrapper = jsonChildObject.getJSONObject("admin");
                JSONArray adminArray = wrapper.getJSONArray("values");
                ArrayList<String> admins = new ArrayList<String>();
                if (adminArray != null) {
                    int len = adminArray.length();
                    for (int i = 0; i < len; i++) {
                        admins.add(adminArray.get(i).toString());
                    }
                }
                wrapper = jsonChildObject.getJSONObject("groupMembers");
                JSONArray memberArray = wrapper.getJSONArray("values");
                ArrayList<String> members = new ArrayList<String>();
                if (memberArray != null) {
                    int len = memberArray.length();
                    for (int i = 0; i < len; i++) {
                        members.add(memberArray.get(i).toString());
                    }
                }
                // Removes from members every entry equal to any admin. The c-- after remove keeps
                // the index on the element that slid into the freed slot. Example: admins [A],
                // members [A, A, B]. At c=0 the first A is removed and c returns to 0. The second
                // A is then removed, and B at index 0 stays.
                for (int i = 0; i < admins.size(); i++) {
                    for (int c = 0; c < members.size(); c++) {
                        if (admins.get(i).equals(members.get(c))) {
                            members.remove(c--);
                        }
                    }
                }
                // Builds the request sent back to the server. It carries the group id and name,
                // the current user's phone number as from, the original admin array, the filtered
                // member list, the timestamp, groupType 10, and err and createdBy copied as
                // strings.
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("groupId", jsonChildObject.getString("groupId"));
                jsonObj.put("groupName", jsonChildObject.getString("groupName"));
                jsonObj.put("from", sessionManager.getPhoneNumberOfCurrentUser());
                jsonObj.put("admin", adminArray);
                jsonObj.put("groupMembers", new JSONArray(members));
                jsonObj.put("timeStamp", jsonChildObject.getString("timeStamp"));
                jsonObj.put("groupType", 10);
                jsonObj.put("err", jsonChildObject.getString("err"));
                jsonObj.put("createdBy", jsonChildObject.getString("createdBy"));
                AppController.getInstance().emit(ServerEvents.group.value, jsonObj);
                // profilePic defaults to empty when the payload has none. It is put on jsonObj
                // only after the emit call.
                String profilePic = "";
                if (jsonChildObject.has("profilePic"))
                    profilePic = jsonChildObject.getString("profilePic");
                jsonObj.put("profilePic", profilePic);
                // Static five-argument overload. It receives the group id, the creation time
                // converted by Utilities.epochtoGmt, the group name, the picture and the value 1.
                AppController.findDocumentIdOfReceiver(jsonChildObject.getString("groupId"), Utilities.epochtoGmt(jsonChildObject.getString("timeStamp")), jsonChildObject.getString("groupName"), profilePic, 1);
                // Records the group's timeStamp in the session as the last group created. The same
                // value is written again just before the record is saved.
                sessionManager.setLastGroupCreated(jsonChildObject.getString("timeStamp"));
                // The payload is mapped onto NewGroupMember by Gson. Its admin and member lists
                // are then replaced with the parsed lists, so the stored members never include an
                // admin.
                NewGroupMember pojoClass = gson.fromJson(jsonChildObject.toString(), NewGroupMember.class);
                Admin adminValues = new Admin();
                adminValues.setValues(admins);
                pojoClass.setAdmin(adminValues);
                GroupMembers groupMembers = new GroupMembers();
                groupMembers.setValues(members);
                pojoClass.setGroupMembers(groupMembers);
                // The group record is stored under the key pojoClass in the group chat document.
                // The update branches below read it back under the same key.
                Map<String, Object> groupNode = new HashMap<>();
                groupNode.put("pojoClass", pojoClass);
                sessionManager.setLastGroupCreated(jsonChildObject.getString("timeStamp"));
                db.AddNewGroupChat(AppController.getInstance().getGroupChatDocId(), groupNode);
            } else if (grouptype == 1) {  ////// onGroupCreation
                // Here the payload is deserialized directly, so groupMembers and admin must be
                // present with values lists. A missing list throws into the outer handler after
                // the chat lookup below has already run.
                NewGroupMember pojoClass = gson.fromJson(jsonChildObject.toString(), NewGroupMember.class);
                String receiverName = jsonChildObject.getString("groupName");
                ReceiverUid = jsonChildObject.getString("groupId");
                // profilePic is required in this branch, because getString throws when it is
                // absent. The previous branch defaults it to empty instead.
                AppController.findDocumentIdOfReceiver(ReceiverUid, Utilities.epochtoGmt(jsonChildObject.getString("timeStamp")), receiverName, jsonChildObject.getString("profilePic"), 1);
                ArrayList<String> ListMember = pojoClass.getGroupMembers().getValues();
                ArrayList<String> ListAdmin = pojoClass.getAdmin().getValues();
                // Both lists are deduplicated through a HashSet, which also drops their order.
                // Admins are then removed from members. Example: members [B, A, B] and admins [A,
                // A] become members [B] and admins [A].
                HashSet<String> hashSet = new HashSet<String>();
                hashSet.addAll(ListMember);
                ListMember.clear();
                ListMember.addAll(hashSet);
                hashSet.clear();
                hashSet.addAll(ListAdmin);
                ListAdmin.clear();
                ListAdmin.addAll(hashSet);//////// to avoid duplicate entry
                ListMember.removeAll(ListAdmin);
                Admin adminList = new Admin();
                adminList.setValues(ListAdmin);
                pojoClass.setAdmin(adminList);
                GroupMembers groupMemberClass = new GroupMembers();
                groupMemberClass.setValues(ListMember);
                pojoClass.setGroupMembers(groupMemberClass);
                Map<String, Object> groupNode = new HashMap<>();
                groupNode.put("pojoClass", pojoClass);
                // Records this group's timeStamp in the session before the record is written.
                sessionManager.setLastGroupCreated(jsonChildObject.getString("timeStamp"));
                db.AddNewGroupChat(AppController.getInstance().getGroupChatDocId(), groupNode);
                // Same parallel-list search as the subject branch, but the matching chat entry
                // gets the payload's picture instead of a new name.
                Map<String, Object> props = db.getAllChatDetails(AppController.getInstance().getChatDocId());
                if (props != null) {
                    ArrayList<String> receiverUidArray = (ArrayList<String>) props.get("receiverUidArray");
                    ArrayList<String> receiverDocIdArray = (ArrayList<String>) props.get("receiverDocIdArray");
                    String chatid = null;
                    for (int j = 0; j < receiverUidArray.size(); j++) {
                        if (receiverUidArray.get(j).equals(ReceiverUid))
                            chatid = receiverDocIdArray.get(j);
                    }
                    if (chatid != null)
                        AppController.getInstance().getDbController().updateProfilePic(chatid, jsonChildObject.getString("profilePic"));
                }
                try {
                    // Same mention rewriting as the subject branch. A piece after @ with no *
                    // yields an empty number and is skipped.
                    String s = jsonChildObject.getString("mess");
                    ArrayList<String> NumberInTheMessage = new ArrayList<String>();
                    if (s.contains("@")) {
                        String st[] = s.split("\\@");
                        for (int i = 0; i < st.length - 1; i++) {
                            String num = "";
                            if (!st[i + 1].isEmpty() && !st[i + 1].equals("") && st[i + 1].contains("*"))
                                num = st[i + 1].substring(0, st[i + 1].indexOf("*"));
                            if (num.contains("@"))
                                num = num.replace("@", "");
                            if (num.contains("*"))
                                num = num.replace("*", "");
                            if (!num.isEmpty())
                                NumberInTheMessage.add(num);
                        }
                    }
                    s = s.replace("@", "");
                    s = s.replace("*", "");
                    for (int j = 0; j < NumberInTheMessage.size(); j++) {
                        if (AppController.getInstance().getContactsDocId() != null)
                            myUserDetail = db.userNameWithNumber(AppController.getInstance().getContactsDocId(), NumberInTheMessage.get(j));
                        if (myUserDetail != null) {
                            if (myUserDetail.get("contactName") != null) {
                                s = s.replace(NumberInTheMessage.get(j), " " + myUserDetail.get("contactName") + " ");
                            } else {
                                if (NumberInTheMessage.get(j).equals(sessionManager.getPhoneNumberOfCurrentUser())) {
                                    s = s.replace(NumberInTheMessage.get(j), " You ");
                                } else {
                                    s = s.replace(NumberInTheMessage.get(j), " " + NumberInTheMessage.get(j) + " ");
                                }
                            }
                        } else if (NumberInTheMessage.get(j).equals(sessionManager.getPhoneNumberOfCurrentUser())) {
                            s = s.replace(NumberInTheMessage.get(j), " You ");
                        } else {
                            s = s.replace(NumberInTheMessage.get(j), " " + NumberInTheMessage.get(j) + " ");
                        }
                    }
                    String message = Base64.encodeToString(s.trim().getBytes("UTF-8"), Base64.DEFAULT).trim();
                    int dataSize = -1;
                    String messageType = "0";
                    String documentId = AppController.getInstance().findDocumentIdOfReceiver(ReceiverUid);
                    // servermessage is set on both objects because the err 1 callback receives the
                    // inner object and the err 0 callback receives the wrapper.
                    json_obj.put("servermessage", s);
                    jsonChildObject.put("servermessage", s);
                    String timestamp = jsonChildObject.getString("timeStamp");
                    // The timestamp again serves as the message id, so a repeated creation event
                    // adds no second text.
                    if (!AppController.getInstance().getDbController().checkAlreadyExists(documentId, timestamp))
                        AppController.getInstance().putMessageInDb("", ReceiverUid, messageType, message, timestamp, timestamp, documentId,null, dataSize, true);
                } catch (UnsupportedEncodingException e) {
                    LOGGER.error(e.getMessage(), e);
                }
                // err 1 forwards the inner object as responseCame, and err 0 forwards the wrapper
                // as MessageFromServer. Other values forward nothing.
                if (jsonChildObject.getInt("err") == 1) {
                    if (callback != null) {
                        try {
                            callback.onHandleJSONObjectResponse("responseCame", jsonChildObject);
                        } catch (Exception e) {
                            LOGGER.error(e.getMessage(), e);
                        }
                    }
                } else if (jsonChildObject.getInt("err") == 0) {
                    if (callback != null) {
                        try {
                            callback.onHandleJSONObjectResponse("MessageFromServer", json_obj);
                        } catch (Exception e) {
                            LOGGER.error(e.getMessage(), e);
                        }
                    }
                }
            } else if (grouptype == 16) {
                // This branch rebuilds the stored record with the current user's phone number
                // added to members, stores a system text dated by timeStamp2, and sends a
                // getDelGrp request.
                ReceiverUid = jsonChildObject.getString("groupId");
                Map<String, Object> savedItem;
                String s = jsonChildObject.getString("mess");
                ArrayList<String> NumberInTheMessage = new ArrayList<String>();
                // Here a piece after @ that has no * is skipped with continue instead of producing
                // an empty number. Otherwise the number is everything up to the first *.
                if (s.contains("@")) {
                    String st[] = s.split("\\@");
                    for (int i = 0; i < st.length - 1; i++) {
                        int end = st[i + 1].indexOf("*");
                        if (end < 0)
                            continue;
                        String num = st[i + 1].substring(0, end);
                        if (num.contains("@"))
                            num = num.replace("@", "");
                        if (num.contains("*"))
                            num = num.replace("*", "");
                        NumberInTheMessage.add(num);
                    }
                }
                s = s.replace("@", "");
                s = s.replace("*", "");
                for (int j = 0; j < NumberInTheMessage.size(); j++) {
                    if (AppController.getInstance().getContactsDocId() != null)
                        myUserDetail = db.userNameWithNumber(AppController.getInstance().getContactsDocId(), NumberInTheMessage.get(j));
                    if (myUserDetail != null) {
                        if (myUserDetail.get("contactName") != null) {
                            s = s.replace(NumberInTheMessage.get(j), " " + myUserDetail.get("contactName") + " ");
                        } else {
                            if (NumberInTheMessage.get(j).equals(sessionManager.getPhoneNumberOfCurrentUser())) {
                                s = s.replace(NumberInTheMessage.get(j), " You ");
                            } else {
                                // With a lookup result but no name, only number-plus-space is
                                // replaced by space-number-space. A number at the very end of the
                                // text therefore stays unchanged. Example: in '111 added 222',
                                // '111 ' becomes ' 111 ' and '222' is left as it was.
                                s = s.replace(NumberInTheMessage.get(j) + " ", " " + NumberInTheMessage.get(j) + " ");
                            }
                        }
                    } else if (NumberInTheMessage.get(j).equals(sessionManager.getPhoneNumberOfCurrentUser())) {
                        s = s.replace(NumberInTheMessage.get(j), " You ");
                    } else {
                        s = s.replace(NumberInTheMessage.get(j) + " ", " " + NumberInTheMessage.get(j) + " ");
                    }
                }
                String savedJson = null;
                try {
                    // Read, delete, then rewrite: the stored record is fetched and removed here
                    // and re-added after editing. If there is no record, savedItem.get throws
                    // after the delete has run. That NullPointerException is logged and the branch
                    // continues with savedJson null.
                    savedItem = db.GetSpecificGroupChat(AppController.getInstance().getGroupChatDocId(), ReceiverUid);
                    db.deleteGroupChat(AppController.getInstance().getGroupChatDocId(), ReceiverUid);
                    // The Gson round trip turns the stored pojoClass value back into a
                    // NewGroupMember, whose lists can then be edited.
                    savedJson = gson.toJson(savedItem.get("pojoClass"));
                } catch (NullPointerException e) {
                    LOGGER.error(e.getMessage(), e);
                }
                NewGroupMember pojoClass = null;
                if (savedJson != null)
                    pojoClass = gson.fromJson(savedJson, NewGroupMember.class);
                ArrayList<String> ListMember;
                ArrayList<String> listOfAdmin;
                // With no stored record, pojoClass is null and the NullPointerException here gives
                // two empty lists. The rebuilt record then holds only what this event adds.
                try {
                    ListMember = pojoClass.getGroupMembers().getValues();
                    listOfAdmin = pojoClass.getAdmin().getValues();
                } catch (NullPointerException e) {
                    LOGGER.error(e.getMessage(), e);
                    listOfAdmin = new ArrayList<String>();
                    ListMember = new ArrayList<String>();
                }
                if (pojoClass == null)
                    pojoClass = new NewGroupMember();
                // Adds the current user's own phone number to members once. A number already
                // present is not added again.
                String addedMem = sessionManager.getPhoneNumberOfCurrentUser();
                if (!ListMember.contains(addedMem))
                    ListMember.add(addedMem);
                Admin adminList = new Admin();
                adminList.setValues(listOfAdmin);
                pojoClass.setAdmin(adminList);
                GroupMembers groupMemberClass = new GroupMembers();
                groupMemberClass.setValues(ListMember);
                pojoClass.setGroupMembers(groupMemberClass);
                String profilePic = "";
                // The stored picture changes only when the payload includes profilePic. Otherwise
                // the saved record keeps its old value.
                if (jsonChildObject.has("profilePic")) {
                    profilePic = jsonChildObject.getString("profilePic");
                    pojoClass.setProfilePic(profilePic);
                }
                Map<String, Object> groupNode = new HashMap<>();
                groupNode.put("pojoClass", pojoClass);
                // Re-adds the edited record under pojoClass, completing the read-delete-rewrite
                // cycle.
                db.AddNewGroupChat(AppController.getInstance().getGroupChatDocId(), groupNode);
                int dataSize = -1;
                String messageType = "0";
                String documentId = "";
                try {
                    json_obj.put("servermessage", s);
                    // This branch takes its time from timeStamp2 and resolves the chat through the
                    // five-argument overload. That call returns the document id used for storing
                    // the text.
                    documentId = AppController.findDocumentIdOfReceiver(ReceiverUid, Utilities.epochtoGmt(jsonChildObject.getString("timeStamp2")), jsonChildObject.getString("groupName"), profilePic, 1);
                    // An empty or blank rewritten text stores no message, but the callback and
                    // follow-up request below still run.
                    if (!s.trim().equals("")) {
                        String message = Base64.encodeToString(s.trim().getBytes("UTF-8"), Base64.DEFAULT).trim();
                        String timestamp = jsonChildObject.getString("timeStamp2");
                        if (!AppController.getInstance().getDbController().checkAlreadyExists(documentId, timestamp))
                            AppController.getInstance().putMessageInDb("", ReceiverUid, messageType, message, timestamp, timestamp, documentId,null, dataSize, true);
                    }
                } catch (UnsupportedEncodingException e) {
                    LOGGER.error(e.getMessage(), e);
                }
                // err 1 forwards the inner object as addnewmember, and err 0 forwards the wrapper
                // as MessageFromServer.
                if (jsonChildObject.getInt("err") == 1) {
                    if (callback != null) {
                        try {
                            callback.onHandleJSONObjectResponse("addnewmember", jsonChildObject);
                        } catch (Exception e) {
                            LOGGER.error(e.getMessage(), e);
                        }
                    }
                } else if (jsonChildObject.getInt("err") == 0) {
                    if (callback != null) {
                        try {
                            callback.onHandleJSONObjectResponse("MessageFromServer", json_obj);
                        } catch (Exception e) {
                            LOGGER.error(e.getMessage(), e);
                        }
                    }
                }
                // Sent for every err value: a groupType 11 request with getDelGrp 1 for this
                // group.
                JSONObject js = new JSONObject();
                try {
                    js.put("groupType", 11);
                    js.put("from", AppController.getInstance().userIdSession);
                    js.put("groupId", ReceiverUid);
                    js.put("getDelGrp", 1);
                } catch (JSONException e) {
                    LOGGER.error(e.getMessage(), e);
                }
                AppController.getInstance().emit(ServerEvents.group.value, js);
            } else if (grouptype == 2) {
                // This branch rewrites the mention text, stores it when non-empty, updates the
                // chat entry's picture, forwards, and then requests getPpic.
                ReceiverUid = jsonChildObject.getString("groupId");
                int dataSize = -1;
                String messageType = "0";
                try {
                    String s = jsonChildObject.getString("mess");
                    ArrayList<String> NumberInTheMessage = new ArrayList<String>();
                    if (s.contains("@")) {
                        String st[] = s.split("\\@");
                        for (int i = 0; i < st.length - 1; i++) {
                            int end = st[i + 1].indexOf("*");
                            if (end < 0)
                                continue;
                            String num = st[i + 1].substring(0, end);
                            if (num.contains("@"))
                                num = num.replace("@", "");
                            if (num.contains("*"))
                                num = num.replace("*", "");
                            NumberInTheMessage.add(num);
                        }
                    }
                    s = s.replace("@", "");
                    s = s.replace("*", "");
                    for (int j = 0; j < NumberInTheMessage.size(); j++) {
                        if (AppController.getInstance().getContactsDocId() != null)
                            myUserDetail = db.userNameWithNumber(AppController.getInstance().getContactsDocId(), NumberInTheMessage.get(j));
                        // Numbers with a lookup result but no contactName are padded only where a
                        // space follows them. Numbers with no lookup result are padded everywhere
                        // they occur.
                        if (myUserDetail != null) {
                            if (myUserDetail.get("contactName") != null) {
                                s = s.replace(NumberInTheMessage.get(j), " " + myUserDetail.get("contactName") + " ");
                            } else {
                                if (NumberInTheMessage.get(j).equals(sessionManager.getPhoneNumberOfCurrentUser())) {
                                    s = s.replace(NumberInTheMessage.get(j), " You ");
                                } else {
                                    s = s.replace(NumberInTheMessage.get(j) + " ", " " + NumberInTheMessage.get(j) + " ");
                                }
                            }
                        } else if (NumberInTheMessage.get(j).equals(sessionManager.getPhoneNumberOfCurrentUser())) {
                            s = s.replace(NumberInTheMessage.get(j), " You ");
                        } else {
                            s = s.replace(NumberInTheMessage.get(j), " " + NumberInTheMessage.get(j) + " ");
                        }
                    }
                    String documentId = AppController.getInstance().findDocumentIdOfReceiver(ReceiverUid);
                    json_obj.put("servermessage", s);
                    // The encoding and the duplicate check on timeStamp run only for non-blank
                    // text.
                    if (!s.trim().equals("")) {
                        String message = Base64.encodeToString(s.trim().getBytes("UTF-8"), Base64.DEFAULT).trim();
                        String timestamp = jsonChildObject.getString("timeStamp");
                        if (!AppController.getInstance().getDbController().checkAlreadyExists(documentId, timestamp))
                            AppController.getInstance().putMessageInDb("", ReceiverUid, messageType, message, timestamp, timestamp, documentId,null, dataSize, true);
                    }
                } catch (UnsupportedEncodingException e) {
                    LOGGER.error(e.getMessage(), e);
                }
                // Finds this group's chat entry in the parallel lists. The new picture from the
                // payload is applied to that entry.
                Map<String, Object> props = db.getAllChatDetails(AppController.getInstance().getChatDocId());
                if (props != null) {
                    ArrayList<String> receiverUidArray = (ArrayList<String>) props.get("receiverUidArray");
                    ArrayList<String> receiverDocIdArray = (ArrayList<String>) props.get("receiverDocIdArray");
                    String chatid = null;
                    for (int j = 0; j < receiverUidArray.size(); j++) {
                        if (receiverUidArray.get(j).equals(ReceiverUid))
                            chatid = receiverDocIdArray.get(j);
                    }
                    if (chatid != null) {
                        // Both callbacks sit inside the found-entry check. A group missing from
                        // the chat list still gets its text stored, but no callback is made.
                        AppController.getInstance().getDbController().updateProfilePic(chatid, jsonChildObject.getString("profilePic"));
                        // err 0 forwards the wrapper as MessageFromServer, and err 1 forwards it
                        // as updateProfilePic.
                        if (jsonChildObject.getInt("err") == 0) {
                            if (callback != null) {
                                try {
                                    callback.onHandleJSONObjectResponse("MessageFromServer", json_obj);
                                } catch (Exception e) {
                                    LOGGER.error(e.getMessage(), e);
                                }
                            }
                        } else if (jsonChildObject.getInt("err") == 1) {
                            if (callback != null) {
                                try {
                                    callback.onHandleJSONObjectResponse("updateProfilePic", json_obj);
                                } catch (Exception e) {
                                    LOGGER.error(e.getMessage(), e);
                                }
                            }
                        }
                    }
                }
                // A groupType 11 request with getPpic 1 is emitted whether or not the chat entry
                // was found.
                JSONObject js = new JSONObject();
                try {
                    js.put("groupType", 11);
                    js.put("from", AppController.getInstance().userIdSession);
                    js.put("groupId", ReceiverUid);
                    js.put("getPpic", 1);
                } catch (JSONException e) {
                    LOGGER.error(e.getMessage(), e);
                }
                AppController.getInstance().emit(ServerEvents.group.value, js);
            } else if (grouptype == 9) { //////// for group Chat live emit
                // err 1 reports a failed send of one of our messages. The message id in document
                // doc_id is set to status 0 and removed from the unsent-message store. The inner
                // object is then forwarded under the getMessageResponseFromServer event name.
                if (jsonChildObject.getInt("err") == 1) {
                    //// err == 1: the message could not be delivered
                    String id = jsonChildObject.getString("id");
                    String docId = jsonChildObject.getString("doc_id");
                    db.updateMessageStatus(docId, id, 0);
                    db.removeUnsentMessage(AppController.getInstance().getunsentMessageDocId(), id);
                    if (callback != null) {
                        try {
                            callback.onHandleJSONObjectResponse(ServerEvents.getMessageResponseFromServer.value, jsonChildObject);
                        } catch (Exception e) {
                            LOGGER.error(e.getMessage(), e);
                        }
                    }
                } else {
                    // err 0 is an incoming group message. Other err values besides 1 do nothing in
                    // this branch.
                    if (jsonChildObject.getInt("err") == 0) {
                        int dataSize = -1;
                        ReceiverUid = jsonChildObject.getString("to");
                        // payload is trimmed and stored as received, with no Base64 encoding
                        // applied here, unlike the generated texts above.
                        String messageType = jsonChildObject.getString("type"), actualMessage = jsonChildObject.getString("payload").trim();
                        String timestamp = jsonChildObject.getString("timestamp");
                        String id = jsonChildObject.getString("id"), MessageFrom = jsonChildObject.getString("from");
                        // dataSize is read only for types 1, 2 and 5, and other types keep -1. A
                        // dataSize that is not a whole number makes Integer.parseInt throw
                        // NumberFormatException, which neither handler at the end of call catches.
                        if (messageType.equals("1") || messageType.equals("2") || messageType.equals("5")) {
                            dataSize = Integer.parseInt(jsonChildObject.getString("dataSize"));
                        }
                        // An empty document id means there is no local chat for the group. The
                        // message is then neither stored nor forwarded, but the acknowledgement
                        // below is still sent.
                        String documentId = AppController.getInstance().findDocumentIdOfReceiver(ReceiverUid);
                        if (!documentId.equals("")) {
                            // Deduplicates on the server's message id, which is also passed to
                            // putMessageInDb as the stored id.
                            if (!AppController.getInstance().getDbController().checkAlreadyExists(documentId, id)) {   //// for group message
                                // Types 1 and 2 also carry a thumbnail. If it is missing,
                                // getString throws into the outer handler before anything is
                                // stored.
                                if (messageType.equals("1") || messageType.equals("2"))
                                    AppController.getInstance().putMessageInDb(MessageFrom, ReceiverUid, messageType, actualMessage, timestamp, id, documentId, jsonChildObject.getString("thumbnail").trim(), dataSize, false);
                                else
                                    AppController.getInstance().putMessageInDb(MessageFrom, ReceiverUid, messageType, actualMessage, timestamp, id, documentId,null, dataSize, false);
                                // Forwarded under the group event name only when the message was
                                // newly stored, so a repeat is not shown twice.
                                if (callback != null) {
                                    try {
                                        callback.onHandleJSONObjectResponse(ServerEvents.group.value, jsonChildObject);
                                    } catch (Exception e) {
                                        LOGGER.error(e.getMessage(), e);
                                    }
                                }
                            }
                        }
                        // Acknowledges with groupType 12 and status 2. The id is wrapped in a
                        // one-element JSONArray. This runs for every err 0 event, including
                        // duplicates and events with no local chat.
                        JSONObject js = new JSONObject();
                        try {
                            js.put("groupType", 12);
                            js.put("from", AppController.getInstance().userIdSession);
                            js.put("groupId", ReceiverUid);
                            js.put("status", 2);
                            js.put("messId", new JSONArray(Arrays.asList(id)));
                        } catch (JSONException e) {
                            LOGGER.error(e.getMessage(), e);
                        }
                        AppController.getInstance().emit(ServerEvents.group.value, js);
                    }
                }
            } else if (grouptype == 5) { //// trying to add Members
                // Records newMemTym as the session's last group creation time before any other
                // step, so it is saved even if a later field is missing.
                sessionManager.setLastGroupCreated(jsonChildObject.getString("newMemTym"));
                ReceiverUid = jsonChildObject.getString("groupId");
                String s = jsonChildObject.getString("mess");
                ArrayList<String> NumberInTheMessage = new ArrayList<String>();
                Map<String, Object> savedItem;
                // Numbers are collected and rewritten with the same rules as the membership branch
                // above.
                if (s.contains("@")) {
                    String st[] = s.split("\\@");
                    for (int i = 0; i < st.length - 1; i++) {
                        int end = st[i + 1].indexOf("*");
                        if (end < 0)
                            continue;
                        String num = st[i + 1].substring(0, end);
                        if (num.contains("@"))
                            num = num.replace("@", "");
                        if (num.contains("*"))
                            num = num.replace("*", "");
                        NumberInTheMessage.add(num);
                    }
                }
                s = s.replace("@", "");
                s = s.replace("*", "");
                for (int j = 0; j < NumberInTheMessage.size(); j++) {
                    if (AppController.getInstance().getContactsDocId() != null)
                        myUserDetail = db.userNameWithNumber(AppController.getInstance().getContactsDocId(), NumberInTheMessage.get(j));
                    if (myUserDetail != null) {
                        if (myUserDetail.get("contactName") != null) {
                            s = s.replace(NumberInTheMessage.get(j), " " + myUserDetail.get("contactName") + " ");
                        } else {
                            if (NumberInTheMessage.get(j).equals(sessionManager.getPhoneNumberOfCurrentUser())) {
                                s = s.replace(NumberInTheMessage.get(j), " You ");
                            } else {
                                s = s.replace(NumberInTheMessage.get(j) + " ", " " + NumberInTheMessage.get(j) + " ");
                            }
                        }
                    } else if (NumberInTheMessage.get(j).equals(sessionManager.getPhoneNumberOfCurrentUser())) {
                        s = s.replace(NumberInTheMessage.get(j), " You ");
                    } else {
                        s = s.replace(NumberInTheMessage.get(j) + " ", " " + NumberInTheMessage.get(j) + " ");
                    }
                }
                String savedJson = null;
                try {
                    // The same read-delete-rewrite of the stored group record. A missing record
                    // leaves pojoClass null and produces empty lists below.
                    savedItem = db.GetSpecificGroupChat(AppController.getInstance().getGroupChatDocId(), ReceiverUid);
                    db.deleteGroupChat(AppController.getInstance().getGroupChatDocId(), ReceiverUid);
                    savedJson = gson.toJson(savedItem.get("pojoClass"));
                } catch (NullPointerException e) {
                    LOGGER.error(e.getMessage(), e);
                }
                NewGroupMember pojoClass = null;
                if (savedJson != null)
                    pojoClass = gson.fromJson(savedJson, NewGroupMember.class);
                ArrayList<String> ListMember;
                ArrayList<String> listOfAdmin;
                try {
                    ListMember = pojoClass.getGroupMembers().getValues();
                    listOfAdmin = pojoClass.getAdmin().getValues();
                } catch (NullPointerException e) {
                    LOGGER.error(e.getMessage(), e);
                    listOfAdmin = new ArrayList<String>();
                    ListMember = new ArrayList<String>();
                }
                if (pojoClass == null)
                    pojoClass = new NewGroupMember();
                // memNum is the number being added. It joins members once, and an existing entry
                // is not duplicated.
                String addedMem = jsonChildObject.getString("memNum");
                if (!ListMember.contains(addedMem))
                    ListMember.add(addedMem);
                Admin adminList = new Admin();
                adminList.setValues(listOfAdmin);
                pojoClass.setAdmin(adminList);
                GroupMembers groupMemberClass = new GroupMembers();
                groupMemberClass.setValues(ListMember);
                pojoClass.setGroupMembers(groupMemberClass);
                Map<String, Object> groupNode = new HashMap<>();
                groupNode.put("pojoClass", pojoClass);
                // Stores the record with the new member but an unchanged admin list.
                db.AddNewGroupChat(AppController.getInstance().getGroupChatDocId(), groupNode);
                int dataSize = -1;
                String messageType = "0";
                String documentId = "";
                try {
                    json_obj.put("servermessage", s);
                    // The chat is resolved from the group id alone, and the text is stored under
                    // timeStamp, which also serves as its id.
                    documentId = AppController.getInstance().findDocumentIdOfReceiver(ReceiverUid);
                    if (!s.trim().equals("")) {
                        String message = Base64.encodeToString(s.trim().getBytes("UTF-8"), Base64.DEFAULT).trim();
                        String timestamp = jsonChildObject.getString("timeStamp");
                        if (!AppController.getInstance().getDbController().checkAlreadyExists(documentId, timestamp))
                            AppController.getInstance().putMessageInDb("", ReceiverUid, messageType, message, timestamp, timestamp, documentId,null, dataSize, true);
                    }
                } catch (UnsupportedEncodingException e) {

                }
                // err 1 forwards the inner object as addnewmember, and err 0 forwards the wrapper
                // as MessageFromServer.
                if (jsonChildObject.getInt("err") == 1) {
                    if (callback != null) {
                        try {
                            callback.onHandleJSONObjectResponse("addnewmember", jsonChildObject);
                        } catch (Exception e) {
                            LOGGER.error(e.getMessage(), e);
                        }
                    }
                } else if (jsonChildObject.getInt("err") == 0) {
                    if (callback != null) {
                        try {
                            callback.onHandleJSONObjectResponse("MessageFromServer", json_obj);
                        } catch (Exception e) {
                            LOGGER.error(e.getMessage(), e);
                        }
                    }
                }
            } else if (grouptype == 8) { //// Leaving GroupChat
                // err 3 only forwards the inner object as leaveGroup. Nothing is stored, and the
                // group record is left untouched.
                if (jsonChildObject.getInt("err") == 3) {
                    if (callback != null) {
                        try {
                            callback.onHandleJSONObjectResponse("leaveGroup", jsonChildObject);
                        } catch (Exception e) {
                            LOGGER.error(e.getMessage(), e);
                        }
                    }
                } else {
                    ReceiverUid = jsonChildObject.getString("groupId");
                    // Records lastRmvTym in the session as the last group removal time before any
                    // other step.
                    sessionManager.setLastGroupRemoved(jsonChildObject.getString("lastRmvTym"));
                    String s = jsonChildObject.getString("mess");
                    ArrayList<String> NumberInTheMessage = new ArrayList<String>();
                    Map<String, Object> savedItem;
                    if (s.contains("@")) {
                        String st[] = s.split("\\@");
                        for (int i = 0; i < st.length - 1; i++) {
                            int end = st[i + 1].indexOf("*");
                            if (end < 0)
                                continue;
                            String num = st[i + 1].substring(0, end);
                            if (num.contains("@"))
                                num = num.replace("@", "");
                            if (num.contains("*"))
                                num = num.replace("*", "");
                            NumberInTheMessage.add(num);
                        }
                    }
                    s = s.replace("@", "");
                    s = s.replace("*", "");
                    for (int j = 0; j < NumberInTheMessage.size(); j++) {
                        if (AppController.getInstance().getContactsDocId() != null)
                            myUserDetail = db.userNameWithNumber(AppController.getInstance().getContactsDocId(), NumberInTheMessage.get(j));
                        if (myUserDetail != null) {
                            if (myUserDetail.get("contactName") != null) {
                                s = s.replace(NumberInTheMessage.get(j), " " + myUserDetail.get("contactName") + " ");
                            } else {
                                if (NumberInTheMessage.get(j).equals(sessionManager.getPhoneNumberOfCurrentUser())) {
                                    s = s.replace(NumberInTheMessage.get(j), " You ");
                                } else {
                                    s = s.replace(NumberInTheMessage.get(j) + " ", " " + NumberInTheMessage.get(j) + " ");
                                }
                            }
                        } else if (NumberInTheMessage.get(j).equals(sessionManager.getPhoneNumberOfCurrentUser())) {
                            s = s.replace(NumberInTheMessage.get(j), " You ");
                        } else {
                            s = s.replace(NumberInTheMessage.get(j) + " ", " " + NumberInTheMessage.get(j) + " ");
                        }
                    }
                    String savedJson = null;
                    try {
                        // Fetches and deletes the stored record before editing it. The edited
                        // record is written back below.
                        savedItem = db.GetSpecificGroupChat(AppController.getInstance().getGroupChatDocId(), ReceiverUid);
                        db.deleteGroupChat(AppController.getInstance().getGroupChatDocId(), ReceiverUid);
                        savedJson = gson.toJson(savedItem.get("pojoClass"));
                    } catch (NullPointerException e) {
                        LOGGER.error(e.getMessage(), e);
                    }
                    NewGroupMember pojoClass = null;
                    if (savedJson != null)
                        pojoClass = gson.fromJson(savedJson, NewGroupMember.class);
                    ArrayList<String> listOfAdmin;
                    ArrayList<String> ListMember;
                    // memNum is taken off both lists. List.remove(Object) removes only the first
                    // equal entry, and a number not in a list changes nothing. If the record is
                    // absent, both lists start empty.
                    try {
                        ListMember = pojoClass.getGroupMembers().getValues();
                        listOfAdmin = pojoClass.getAdmin().getValues();
                        String removedMem = jsonChildObject.getString("memNum");
                        ListMember.remove(removedMem);
                        listOfAdmin.remove(removedMem);
                    } catch (NullPointerException e) {
                        LOGGER.error(e.getMessage(), e);
                        ListMember = new ArrayList<>();
                        listOfAdmin = new ArrayList<>();
                    }
                    if (pojoClass == null)
                        pojoClass = new NewGroupMember();

                    Admin AdminClass = new Admin();
                    AdminClass.setValues(listOfAdmin);
                    pojoClass.setAdmin(AdminClass);
                    GroupMembers groupmemberClass = new GroupMembers();
                    groupmemberClass.setValues(ListMember);
                    pojoClass.setGroupMembers(groupmemberClass);
                    Map<String, Object> groupNode = new HashMap<>();
                    groupNode.put("pojoClass", pojoClass);
                    // Writes the record back without the departing number.
                    db.AddNewGroupChat(AppController.getInstance().getGroupChatDocId(), groupNode);
                    int dataSize = -1;
                    String messageType = "0";
                    String documentId = "";
                    try {
                        documentId = AppController.getInstance().findDocumentIdOfReceiver(ReceiverUid);
                        json_obj.put("servermessage", s);
                        if (!s.trim().equals("")) {
                            // In this branch the duplicate check on timeStamp runs before
                            // encoding, so a repeated event skips the encoding as well.
                            if (!AppController.getInstance().getDbController().checkAlreadyExists(documentId, jsonChildObject.getString("timeStamp"))) {
                                String message = Base64.encodeToString(s.trim().getBytes("UTF-8"), Base64.DEFAULT).trim();
                                String timestamp = jsonChildObject.getString("timeStamp");
                                AppController.getInstance().putMessageInDb("", ReceiverUid, messageType, message, timestamp, timestamp, documentId,null, dataSize, true);
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        LOGGER.error(e.getMessage(), e);
                    }
                    // err 1 forwards the inner object as leaveGroup, and err 0 forwards the
                    // wrapper as MessageFromServer.
                    if (jsonChildObject.getInt("err") == 1) {
                        if (callback != null) {
                            try {
                                callback.onHandleJSONObjectResponse("leaveGroup", jsonChildObject);
                            } catch (Exception e) {
                                LOGGER.error(e.getMessage(), e);
                            }
                        }
                    } else if (jsonChildObject.getInt("err") == 0) {
                        if (callback != null) {
                            try {
                                callback.onHandleJSONObjectResponse("MessageFromServer", json_obj);
                            } catch (Exception e) {
                                LOGGER.error(e.getMessage(), e);
                            }
                        }
                    }
                }
            } else if (grouptype == 4) { //// removing members from GroupChat
                // This branch removes memNum from the stored record, stores the system text, and
                // may emit a removeUser request before forwarding.
                ReceiverUid = jsonChildObject.getString("groupId");
                // Records lastRmvTym in the session, as the leaving branch does.
                sessionManager.setLastGroupRemoved(jsonChildObject.getString("lastRmvTym"));
                String s = jsonChildObject.getString("mess");
                ArrayList<String> NumberInTheMessage = new ArrayList<String>();
                Map<String, Object> savedItem;
                if (s.contains("@")) {
                    String st[] = s.split("\\@");
                    for (int i = 0; i < st.length - 1; i++) {
                        int end = st[i + 1].indexOf("*");
                        if (end < 0)
                            continue;
                        String num = st[i + 1].substring(0, end);
                        if (num.contains("@"))
                            num = num.replace("@", "");
                        if (num.contains("*"))
                            num = num.replace("*", "");
                        NumberInTheMessage.add(num);
                    }
                }
                s = s.replace("@", "");
                s = s.replace("*", "");
                for (int j = 0; j < NumberInTheMessage.size(); j++) {
                    if (AppController.getInstance().getContactsDocId() != null)
                        myUserDetail = db.userNameWithNumber(AppController.getInstance().getContactsDocId(), NumberInTheMessage.get(j));
                    if (myUserDetail != null) {
                        if (myUserDetail.get("contactName") != null) {
                            s = s.replace(NumberInTheMessage.get(j), " " + myUserDetail.get("contactName") + " ");
                        } else {
                            if (NumberInTheMessage.get(j).equals(sessionManager.getPhoneNumberOfCurrentUser())) {
                                s = s.replace(NumberInTheMessage.get(j), " You ");
                            } else {
                                s = s.replace(NumberInTheMessage.get(j) + " ", " " + NumberInTheMessage.get(j) + " ");
                            }
                        }
                    } else if (NumberInTheMessage.get(j).equals(sessionManager.getPhoneNumberOfCurrentUser())) {
                        s = s.replace(NumberInTheMessage.get(j), " You ");
                    } else {
                        s = s.replace(NumberInTheMessage.get(j) + " ", " " + NumberInTheMessage.get(j) + " ");
                    }
                }
                String savedJson = null;
                try {
                    savedItem = db.GetSpecificGroupChat(AppController.getInstance().getGroupChatDocId(), ReceiverUid);
                    db.deleteGroupChat(AppController.getInstance().getGroupChatDocId(), ReceiverUid);
                    savedJson = gson.toJson(savedItem.get("pojoClass"));
                } catch (NullPointerException e) {
                    LOGGER.error(e.getMessage(), e);
                }
                NewGroupMember pojoClass = null;
                if (savedJson != null)
                    pojoClass = gson.fromJson(savedJson, NewGroupMember.class);
                // removedMem is read before the try, so a payload without memNum ends the event in
                // the outer handler.
                String removedMem = jsonChildObject.getString("memNum");
                ArrayList<String> listOfAdmin;
                ArrayList<String> ListMember;
                try {
                    ListMember = pojoClass.getGroupMembers().getValues();
                    listOfAdmin = pojoClass.getAdmin().getValues();
                    // The removed number is taken off admins and members. Only the first equal
                    // entry in each list is removed.
                    listOfAdmin.remove(removedMem);
                    ListMember.remove(removedMem);
                } catch (NullPointerException e) {
                    LOGGER.error(e.getMessage(), e);
                    ListMember = new ArrayList<>();
                    listOfAdmin = new ArrayList<>();
                }
                if (pojoClass == null)
                    pojoClass = new NewGroupMember();
                GroupMembers groupMemberClass = new GroupMembers();
                groupMemberClass.setValues(ListMember);
                pojoClass.setGroupMembers(groupMemberClass);
                Admin newAdminList = new Admin();
                newAdminList.setValues(listOfAdmin);
                pojoClass.setAdmin(newAdminList);
                Map<String, Object> groupNode = new HashMap<>();
                groupNode.put("pojoClass", pojoClass);
                // Writes the record back without the removed number.
                db.AddNewGroupChat(AppController.getInstance().getGroupChatDocId(), groupNode);
                int dataSize = -1;
                String messageType = "0";
                String documentId = "";
                try {
                    json_obj.put("servermessage", s);
                    documentId = AppController.getInstance().findDocumentIdOfReceiver(ReceiverUid);
                    if (!s.trim().equals("")) {
                        String message = Base64.encodeToString(s.trim().getBytes("UTF-8"), Base64.DEFAULT).trim();
                        String timestamp = jsonChildObject.getString("timeStamp");
                        if (!AppController.getInstance().getDbController().checkAlreadyExists(documentId, timestamp))
                            AppController.getInstance().putMessageInDb("", ReceiverUid, messageType, message, timestamp, timestamp, documentId,null, dataSize, true);
                    }
                } catch (UnsupportedEncodingException e) {

                }
                // err 1 forwards the inner object as makeAdmin1. When the removed number equals
                // userIdSession, a groupType 11 request with removeUser 1 is emitted first.
                if (jsonChildObject.getInt("err") == 1) {
                    if (removedMem.equals(AppController.getInstance().userIdSession)) {
                        JSONObject js = new JSONObject();
                        try {
                            js.put("groupType", 11);
                            js.put("from", AppController.getInstance().userIdSession);
                            js.put("groupId", ReceiverUid);
                            js.put("removeUser", 1);
                        } catch (JSONException e) {
                            LOGGER.error(e.getMessage(), e);
                        }
                        AppController.getInstance().emit(ServerEvents.group.value, js);
                    }
                    if (callback != null) {
                        try {
                            callback.onHandleJSONObjectResponse("makeAdmin1", jsonChildObject);
                        } catch (Exception e) {
                            LOGGER.error(e.getMessage(), e);
                        }
                    }
                } else if (jsonChildObject.getInt("err") == 0) {
                    // err 0 follows the same removeUser rule and then forwards the wrapper as
                    // MessageFromServer.
                    if (removedMem.equals(AppController.getInstance().userIdSession)) {
                        JSONObject js = new JSONObject();
                        try {
                            js.put("groupType", 11);
                            js.put("from", AppController.getInstance().userIdSession);
                            js.put("groupId", ReceiverUid);
                            js.put("removeUser", 1);
                        } catch (JSONException e) {
                            LOGGER.error(e.getMessage(), e);
                        }
                        AppController.getInstance().emit(ServerEvents.group.value, js);
                    }
                    if (callback != null) {
                        try {
                            callback.onHandleJSONObjectResponse("MessageFromServer", json_obj);
                        } catch (Exception e) {
                            LOGGER.error(e.getMessage(), e);
                        }
                    }
                }
            } else if (grouptype == 7) { //// makeAdmin of the group
                // This branch replaces the stored admin list with the payload's list, stores the
                // system text, and for err 0 requests getAdmin.
                ReceiverUid = jsonChildObject.getString("groupId");
                String s = jsonChildObject.getString("mess");
                ArrayList<String> NumberInTheMessage = new ArrayList<String>();
                Map<String, Object> savedItem;
                if (s.contains("@")) {
                    String st[] = s.split("\\@");
                    for (int i = 0; i < st.length - 1; i++) {
                        int end = st[i + 1].indexOf("*");
                        if (end < 0)
                            continue;
                        String num = st[i + 1].substring(0, end);
                        if (num.contains("@"))
                            num = num.replace("@", "");
                        if (num.contains("*"))
                            num = num.replace("*", "");
                        NumberInTheMessage.add(num);
                    }
                }
                s = s.replace("@", "");
                s = s.replace("*", "");
                for (int j = 0; j < NumberInTheMessage.size(); j++) {
                    if (AppController.getInstance().getContactsDocId() != null)
                        myUserDetail = db.userNameWithNumber(AppController.getInstance().getContactsDocId(), NumberInTheMessage.get(j));
                    if (myUserDetail != null) {
                        if (myUserDetail.get("contactName") != null) {
                            s = s.replace(NumberInTheMessage.get(j), " " + myUserDetail.get("contactName") + " ");
                        } else {
                            // When the current user is the number being replaced, every occurrence
                            // of is in the whole text is replaced by are, including inside other
                            // words, so the sentence agrees with You.
                            if (NumberInTheMessage.get(j).equals(sessionManager.getPhoneNumberOfCurrentUser())) {
                                s = s.replace(NumberInTheMessage.get(j), " You ");
                                s = s.replace("is", "are");
                            } else {
                                s = s.replace(NumberInTheMessage.get(j) + " ", " " + NumberInTheMessage.get(j) + " ");
                            }
                        }
                    } else if (NumberInTheMessage.get(j).equals(sessionManager.getPhoneNumberOfCurrentUser())) {
                        // Same is-to-are rewrite for a number with no lookup result that equals
                        // the current user's phone number.
                        s = s.replace(NumberInTheMessage.get(j), " You ");
                        s = s.replace("is", "are");
                    } else {
                        s = s.replace(NumberInTheMessage.get(j) + " ", " " + NumberInTheMessage.get(j) + " ");
                    }
                }
                String savedJson = null;
                try {
                    // The same read-delete-rewrite of the group record as the membership branches.
                    savedItem = db.GetSpecificGroupChat(AppController.getInstance().getGroupChatDocId(), ReceiverUid);
                    db.deleteGroupChat(AppController.getInstance().getGroupChatDocId(), ReceiverUid);
                    savedJson = gson.toJson(savedItem.get("pojoClass"));
                } catch (NullPointerException e) {
                    LOGGER.error(e.getMessage(), e);
                }
                NewGroupMember pojoClass = null;
                if (savedJson != null)
                    pojoClass = gson.fromJson(savedJson, NewGroupMember.class);
                ArrayList<String> ListMember;
                // There is no local catch here. A stored record whose member list is missing
                // throws into the outer handler, and the rest of this branch does not run.
                if (pojoClass == null) {
                    pojoClass = new NewGroupMember();
                    ListMember = new ArrayList<>();
                } else {
                    ListMember = pojoClass.getGroupMembers().getValues();
                }
                // The payload's admin array arrives under values, as in the creation branch, and
                // each item is stored through toString.
                JSONObject wrapper = jsonChildObject.getJSONObject("admin");
                JSONArray adminArray = wrapper.getJSONArray("values");
                ArrayList<String> admins = new ArrayList<String>();
                if (adminArray != null) {
                    int len = adminArray.length();
                    for (int i = 0; i < len; i++) {
                        admins.add(adminArray.get(i).toString());
                    }
                }
                // The incoming admin list replaces the stored one entirely, and any new admin is
                // removed from members. Example: stored members [A, B, C] with incoming admins [B,
                // D] give members [A, C] and admins [B, D].
                ListMember.removeAll(admins);
                GroupMembers groupMemberClass = new GroupMembers();
                groupMemberClass.setValues(ListMember);
                pojoClass.setGroupMembers(groupMemberClass);
                Admin newAdminlist = new Admin();
                newAdminlist.setValues(admins);
                pojoClass.setAdmin(newAdminlist);
                Map<String, Object> groupNode = new HashMap<>();
                groupNode.put("pojoClass", pojoClass);
                db.AddNewGroupChat(AppController.getInstance().getGroupChatDocId(), groupNode);
                int dataSize = -1;
                String messageType = "0";
                String documentId = "";
                try {
                    // The text is stored under timeStamp, which also serves as its id, so a
                    // repeated event is not stored again.
                    documentId = AppController.getInstance().findDocumentIdOfReceiver(ReceiverUid);
                    json_obj.put("servermessage", s);
                    if (!s.trim().equals("")) {
                        String message = Base64.encodeToString(s.trim().getBytes("UTF-8"), Base64.DEFAULT).trim();
                        String timestamp = jsonChildObject.getString("timeStamp");
                        if (!AppController.getInstance().getDbController().checkAlreadyExists(documentId, timestamp))
                            AppController.getInstance().putMessageInDb("", ReceiverUid, messageType, message, timestamp, timestamp, documentId,null, dataSize, true);
                    }
                } catch (UnsupportedEncodingException e) {

                }
                // err 1 forwards the inner object as makeAdmin1. err 0 emits a groupType 11
                // request with getAdmin 1 and then forwards the wrapper as MessageFromServer.
                if (jsonChildObject.getInt("err") == 1) {
                    if (callback != null) {
                        try {
                            callback.onHandleJSONObjectResponse("makeAdmin1", jsonChildObject);
                        } catch (Exception e) {
                            LOGGER.error(e.getMessage(), e);
                        }
                    }
                } else if (jsonChildObject.getInt("err") == 0) {
                    JSONObject js = new JSONObject();
                    try {
                        js.put("groupType", 11);
                        js.put("from", AppController.getInstance().userIdSession);
                        js.put("groupId", ReceiverUid);
                        js.put("getAdmin", 1);
                    } catch (JSONException e) {
                        LOGGER.error(e.getMessage(), e);
                    }
                    AppController.getInstance().emit(ServerEvents.group.value, js);
                    if (callback != null) {
                        try {
                            callback.onHandleJSONObjectResponse("MessageFromServer", json_obj);
                        } catch (Exception e) {
                            LOGGER.error(e.getMessage(), e);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            LOGGER.error(e.getMessage(), e);
        } catch (NullPointerException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }
}
