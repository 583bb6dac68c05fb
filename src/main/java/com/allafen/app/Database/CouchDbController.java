package com.allafen.app.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.allafen.app.Utilities.Logger;
import com.allafen.app.db.AllafenDBHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's local document store, kept in the "documents" table of AllafenDBHelper: one JSON
 * document per id.
 * <ul>
 * <li>contacts document: "contacts", a list of {contactName, contactUid, CountryCode,
 * contactPicUrl, contactStatus, isPrivate, privateUserId}.</li>
 * <li>chat-list document: "receiverUidArray" and "receiverDocIdArray", parallel lists of the chat
 * partner (phone number or group id) and that chat's document.</li>
 * <li>chat document: selfUid, selfDocId, receiverName, receiverImageUrl, type (0 one-to-one, 1
 * group), hasNewMessage, newMessage, newMessageTime and newMessageDate (GMT "yyyyMMddHHmmssSSS" of
 * the latest message), newMessageCount, receiverDocId (the partner's document for this chat) and
 * "messages", each {id, messageType, message, isSelf, from, receiverUid, Ts, deliveryStatus
 * ("0" waiting, "1" sent, "2" delivered, "3" read), downloadStatus, dataSize, thumbnailPath,
 * serverMessage}.</li>
 * <li>group-chat document: "groups", a list of {pojoClass: the group record}.</li>
 * <li>call document: "calls", a list of call records.</li>
 * <li>unsent document: "messages", each {to, toDocId, id, type, message, messagegroup}.</li>
 * </ul>
 * Every change is a read, change and write of one document, so the methods are synchronized.
 */
public class CouchDbController {

    private static final Logger LOGGER = Logger.getLogger(CouchDbController.class);

    private final AllafenDBHelper helper;
    private final Gson gson = new Gson();

    public CouchDbController(Context context) {
        helper = new AllafenDBHelper(context);
    }

    /* ---------------------------------------------------------------- documents */

    /**
     * Creates an empty document and returns its id.
     */
    public synchronized String createDocument() {
        String id = UUID.randomUUID().toString();
        write(id, new JSONObject());
        return id;
    }

    private JSONObject read(String id) {
        if (id == null) {
            return null;
        }
        Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT body FROM " + AllafenDBHelper.TABLE_DOCUMENTS + " WHERE id = ?", new String[]{id});
        try {
            if (cursor.moveToFirst()) {
                return new JSONObject(cursor.getString(0));
            }
        } catch (JSONException e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            cursor.close();
        }
        return null;
    }

    private void write(String id, JSONObject doc) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("body", doc.toString());
        helper.getWritableDatabase().insertWithOnConflict(AllafenDBHelper.TABLE_DOCUMENTS, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    private void delete(String id) {
        helper.getWritableDatabase().delete(AllafenDBHelper.TABLE_DOCUMENTS, "id = ?", new String[]{id});
    }

    /**
     * The list under key, created in the document when missing.
     */
    private static JSONArray list(JSONObject doc, String key) throws JSONException {
        if (!doc.has(key)) {
            doc.put(key, new JSONArray());
        }
        return doc.getJSONArray(key);
    }

    private JSONObject toJson(Object map) throws JSONException {
        return new JSONObject(gson.toJson(map));
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                items.add(fromJson(array.get(i)));
            }
            return items;
        }
        return value == JSONObject.NULL ? null : value;
    }

    private static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJson(object.get(key)));
        }
        return map;
    }

    private static Map<String, String> toStringMap(JSONObject object) throws JSONException {
        Map<String, String> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, object.isNull(key) ? null : object.getString(key));
        }
        return map;
    }

    private static ArrayList<Map<String, Object>> toMapList(JSONArray array) throws JSONException {
        ArrayList<Map<String, Object>> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            items.add(toMap(array.getJSONObject(i)));
        }
        return items;
    }

    /**
     * Index of the item whose key equals value, or -1.
     */
    private static int indexOf(JSONArray array, String key, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (value != null && value.equals(array.getJSONObject(i).optString(key, null))) {
                return i;
            }
        }
        return -1;
    }

    /* ---------------------------------------------------------------- contacts */

    public synchronized List<Map<String, String>> getContactsInfo(String docId) {
        try {
            JSONObject doc = read(docId);
            if (doc == null) {
                return null;
            }
            JSONArray contacts = list(doc, "contacts");
            List<Map<String, String>> list = new ArrayList<>();
            for (int i = 0; i < contacts.length(); i++) {
                list.add(toStringMap(contacts.getJSONObject(i)));
            }
            return list;
        } catch (JSONException e) {
            LOGGER.error(e.getMessage(), e);
            return null;
        }
    }

    public synchronized void addNewFriend(String docId, List<Map<String, String>> contacts) {
        addItems(docId, "contacts", contacts);
    }

    /**
     * Appends the items to the document's list under key.
     */
    private void addItems(String docId, String key, List<?> items) {
        try {
            JSONObject doc = read(docId);
            if (doc == null) {
                return;
            }
            JSONArray list = list(doc, key);
            for (Object item : items) {
                list.put(toJson(item));
            }
            write(docId, doc);
        } catch (JSONException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * The document's list under key as maps, empty when there is no such document.
     */
    private ArrayList<Map<String, Object>> items(String docId, String key) {
        try {
            JSONObject doc = read(docId);
            return doc == null ? new ArrayList<Map<String, Object>>() : toMapList(list(doc, key));
        } catch (JSONException e) {
            LOGGER.error(e.getMessage(), e);
            return new ArrayList<>();
        }
    }

    /**
     * The contact whose contactUid is number, or null.
     */
    public synchronized Map<String, String> userNameWithNumber(String docId, String number) {
        try {
            JSONObject doc = read(docId);
            if (doc == null) {
                return null;
            }
            JSONArray contacts = list(doc, "contacts");
            int i = indexOf(contacts, "contactUid", number);
            return i < 0 ? null : toStringMap(contacts.getJSONObject(i));
        } catch (JSONException e) {
            LOGGER.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * The contact's name, or the number itself when it is not a contact.
     */
    public String getContactName(String docId, String number) {
        Map<String, String> contact = userNameWithNumber(docId, number);
        return contact == null || contact.get("contactName") == null ? number : contact.get("contactName");
    }

    public String getContactImageUrl(String docId, String number) {
        Map<String, String> contact = userNameWithNumber(docId, number);
        return contact == null ? null : contact.get("contactPicUrl");
    }

    /**
     * Sets the status and picture of every entry for the number.
     */
    public synchronized void updateContact(String docId, String number, String status, String picUrl) {
        updateItems(docId, "contacts", "contactUid", number, "contactStatus", status, "contactPicUrl", picUrl);
    }

    /**
     * Puts the keys and values, given in turn, into every item of the list under listKey whose
     * matchKey is match.
     */
    private void updateItems(String docId, String listKey, String matchKey, String match, Object... keyValues) {
        try {
            JSONObject doc = read(docId);
            if (doc == null) {
                return;
            }
            JSONArray items = list(doc, listKey);
            for (int i = 0; i < items.length(); i++) {
                if (match.equals(items.getJSONObject(i).optString(matchKey))) {
                    put(items.getJSONObject(i), keyValues);
                }
            }
            write(docId, doc);
        } catch (JSONException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Puts the keys and values, given in turn, into object.
     */
    private static void put(JSONObject object, Object... keyValues) throws JSONException {
        for (int i = 0; i < keyValues.length; i += 2) {
            object.put((String) keyValues[i], keyValues[i + 1]);
        }
    }

    /* ---------------------------------------------------------------- chat list */

    /**
     * The chat list's parallel arrays receiverUidArray and receiverDocIdArray, or null when there
     * is no such document.
     */
    public synchronized Map<String, Object> getAllChatDetails(String chatDocId) {
        try {
            JSONObject doc = read(chatDocId);
            if (doc == null) {
                return null;
            }
            list(doc, "receiverUidArray");
            list(doc, "receiverDocIdArray");
            return toMap(doc);
        } catch (JSONException e) {
            LOGGER.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * The chat document of receiverUid in the chat list, or "" when there is none.
     */
    public synchronized String getDocumentIdOfReceiverChatlistScreen(String chatDocId, String receiverUid) {
        try {
            JSONObject doc = read(chatDocId);
            if (doc != null) {
                JSONArray uids = list(doc, "receiverUidArray");
                JSONArray docIds = list(doc, "receiverDocIdArray");
                for (int i = 0; i < uids.length(); i++) {
                    if (uids.getString(i).equals(receiverUid)) {
                        return docIds.getString(i);
                    }
                }
            }
        } catch (JSONException e) {
            LOGGER.error(e.getMessage(), e);
        }
        return "";
    }

    /**
     * Creates the chat document for receiverUid, adds it to the chat list and returns its id.
     * timestamp is GMT; isGroup is the chat's type.
     */
    public synchronized String addNewChat(String chatDocId, String receiverUid, String timestamp,
                                          String receiverName, String receiverImage, int isGroup) {
        try {
            JSONObject chatList = read(chatDocId);
            if (chatList == null) {
                return "";
            }
            String docId = UUID.randomUUID().toString();
            JSONObject chat = new JSONObject();
            chat.put("selfUid", receiverUid);
            chat.put("selfDocId", docId);
            chat.put("receiverName", receiverName);
            chat.put("receiverImageUrl", receiverImage);
            chat.put("type", isGroup);
            chat.put("hasNewMessage", false);
            chat.put("newMessage", "");
            chat.put("newMessageTime", timestamp);
            chat.put("newMessageDate", timestamp);
            chat.put("newMessageCount", "0");
            chat.put("messages", new JSONArray());
            write(docId, chat);
            list(chatList, "receiverUidArray").put(receiverUid);
            list(chatList, "receiverDocIdArray").put(docId);
            write(chatDocId, chatList);
            return docId;
        } catch (JSONException e) {
            LOGGER.error(e.getMessage(), e);
            return "";
        }
    }

    /**
     * Removes every chat: the chat documents and the chat list's entries.
     */
    public synchronized void deleteChatList(String chatDocId) {
        try {
            JSONObject doc = read(chatDocId);
            if (doc == null) {
                return;
            }
            JSONArray docIds = list(doc, "receiverDocIdArray");
            for (int i = 0; i < docIds.length(); i++) {
                delete(docIds.getString(i));
            }
            doc.put("receiverUidArray", new JSONArray());
            doc.put("receiverDocIdArray", new JSONArray());
            write(chatDocId, doc);
        } catch (JSONException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /* ---------------------------------------------------------------- one chat */

    /**
     * The chat document without its messages, or null.
     */
    public synchronized Map<String, Object> getParticularChatInfo(String docId) {
        try {
            JSONObject doc = read(docId);
            if (doc == null) {
                return null;
            }
            doc.remove("messages");
            return toMap(doc);
        } catch (JSONException e) {
            LOGGER.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * "name" and "imageUrl" of the chat's partner.
     */
    public synchronized Map<String, String> getChatReceiverDetails(String docId) {
        Map<String, String> map = new HashMap<>();
        JSONObject doc = read(docId);
        if (doc != null) {
            map.put("name", doc.optString("receiverName", null));
            map.put("imageUrl", doc.optString("receiverImageUrl", null));
        }
        return map;
    }

    public synchronized String getNewMessageCount(String docId) {
        JSONObject doc = read(docId);
        return doc == null ? "0" : doc.optString("newMessageCount", "0");
    }

    /**
     * The chat was opened: nothing is new any more.
     */
    public synchronized void updateChatListOnViewingMessage(String docId) {
        updateFields(docId, "hasNewMessage", false, "newMessageCount", "0");
    }

    /**
     * The last message: lastMessage (preview text, or "No Messages To Show!!"), lastMessageTime,
     * lastMessageDate, isSelf and deliveryStatus.
     */
    public synchronized Map<String, Object> getLastMessageDetails(String docId) {
        Map<String, Object> map = new HashMap<>();
        try {
            JSONObject doc = read(docId);
            JSONArray messages = doc == null ? new JSONArray() : list(doc, "messages");
            if (messages.length() == 0) {
                map.put("lastMessage", "No Messages To Show!!");
                return map;
            }
            JSONObject last = messages.getJSONObject(messages.length() - 1);
            map.put("lastMessage", preview(last.getString("messageType"), last.optString("message")));
            map.put("lastMessageTime", last.optString("Ts"));
            map.put("lastMessageDate", last.optString("Ts"));
            map.put("isSelf", last.optBoolean("isSelf"));
            map.put("deliveryStatus", last.optString("deliveryStatus"));
        } catch (JSONException e) {
            LOGGER.error(e.getMessage(), e);
        }
        return map;
    }

    private static String preview(String type, String message) {
        switch (type) {
            case "0":
                return message;
            case "1":
                return "New Image";
            case "2":
                return "New Video";
            case "3":
                return "New Location";
            case "4":
                return "New Contact";
            case "6":
                return "New Stickers";
            case "7":
                return "New doodle";
            default:
                return "New Audio";
        }
    }

    public synchronized void setDocumentIdOfReceiver(String docId, String receiverDocId, String receiverUid) {
        try {
            JSONObject doc = read(docId);
            if (doc == null || !receiverUid.equals(doc.optString("selfUid"))) {
                return;
            }
            doc.put("receiverDocId", receiverDocId);
            write(docId, doc);
        } catch (JSONException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    public synchronized void updateProfilePic(String docId, String picUrl) {
        updateFields(docId, "receiverImageUrl", picUrl);
    }

    public synchronized void updateName(String docId, String name) {
        updateFields(docId, "receiverName", name);
    }

    private void updateFields(String docId, Object... keyValues) {
        try {
            JSONObject doc = read(docId);
            if (doc == null) {
                return;
            }
            put(doc, keyValues);
            write(docId, doc);
        } catch (JSONException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /* ---------------------------------------------------------------- messages */

    /**
     * Adds a message (keys as in the class comment) to the chat and makes it the chat's latest; a
     * message not from this user also counts as new.
     */
    public synchronized void addNewChatMessage(String docId, Map<String, Object> message) {
        try {
            JSONObject doc = read(docId);
            if (doc == null) {
                return;
            }
            JSONObject item = toJson(message);
            list(doc, "messages").put(item);
            doc.put("newMessageTime", item.optString("Ts"));
            doc.put("newMessageDate", item.optString("Ts"));
            if (!item.optBoolean("isSelf")) {
                doc.put("hasNewMessage", true);
                doc.put("newMessage", preview(item.getString("messageType"), item.optString("message")));
                doc.put("newMessageCount", String.valueOf(Integer.parseInt(doc.optString("newMessageCount", "0")) + 1));
            }
            write(docId, doc);
        } catch (JSONException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    public synchronized ArrayList<Map<String, Object>> retrieveAllMessages(String docId) {
        return items(docId, "messages");
    }

    public synchronized boolean checkAlreadyExists(String docId, String id) {
        try {
            JSONObject doc = read(docId);
            return doc != null && indexOf(list(doc, "messages"), "id", id) >= 0;
        } catch (JSONException e) {
            LOGGER.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * status 0: the server has the message (deliveryStatus "1"); 1: delivered ("2"). Returns
     * false when the chat does not hold the message. A status never goes back.
     */
    public synchronized boolean updateMessageStatus(String docId, String id, int status) {
        try {
            JSONObject doc = read(docId);
            if (doc == null) {
                return false;
            }
            JSONArray messages = list(doc, "messages");
            int i = indexOf(messages, "id", id);
            if (i < 0) {
                return false;
            }
            JSONObject message = messages.getJSONObject(i);
            if (Integer.parseInt(message.optString("deliveryStatus", "0")) < status + 1) {
                message.put("deliveryStatus", String.valueOf(status + 1));
                write(docId, doc);
            }
            return true;
        } catch (JSONException e) {
            LOGGER.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * The partner has read up to this message: every own message up to it gets deliveryStatus
     * "3". Returns false when the chat does not hold the message.
     */
    public synchronized boolean drawBlueTickUptoThisMessage(String docId, String id) {
        try {
            JSONObject doc = read(docId);
            if (doc == null) {
                return false;
            }
            JSONArray messages = list(doc, "messages");
            int last = indexOf(messages, "id", id);
            if (last < 0) {
                return false;
            }
            for (int i = 0; i <= last; i++) {
                JSONObject message = messages.getJSONObject(i);
                if (message.optBoolean("isSelf")) {
                    message.put("deliveryStatus", "3");
                }
            }
            write(docId, doc);
            return true;
        } catch (JSONException e) {
            LOGGER.error(e.getMessage(), e);
            return false;
        }
    }

    public synchronized void updateMessageTs(String docId, String id, String ts) {
        updateMessage(docId, id, "Ts", ts);
    }

    /**
     * A media message was downloaded to path.
     */
    public synchronized void updateDownloadStatusAndPath(String docId, String path, String id) {
        updateMessage(docId, id, "message", path, "downloadStatus", 1);
    }

    private void updateMessage(String docId, String id, Object... keyValues) {
        try {
            JSONObject doc = read(docId);
            if (doc == null) {
                return;
            }
            JSONArray messages = list(doc, "messages");
            int i = indexOf(messages, "id", id);
            if (i < 0) {
                return;
            }
            put(messages.getJSONObject(i), keyValues);
            write(docId, doc);
        } catch (JSONException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /* ---------------------------------------------------------------- unsent messages */

    /**
     * Keeps a message (to, toDocId, id, type, message, messagegroup) for resending on connect.
     */
    public synchronized void addUnsentMessage(String docId, Map<String, Object> message) {
        addItems(docId, "messages", Collections.singletonList(message));
    }

    public synchronized ArrayList<Map<String, Object>> getUnsentMessages(String docId) {
        return items(docId, "messages");
    }

    public synchronized void removeUnsentMessage(String docId, String id) {
        removeItem(docId, "messages", "id", id);
    }

    private void removeItem(String docId, String listKey, String key, String value) {
        try {
            JSONObject doc = read(docId);
            if (doc == null) {
                return;
            }
            JSONArray items = list(doc, listKey);
            int i = indexOf(items, key, value);
            if (i >= 0) {
                items.remove(i);
                write(docId, doc);
            }
        } catch (JSONException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /* ---------------------------------------------------------------- calls */

    public synchronized void addNewCall(String docId, Map<String, String> call) {
        addItems(docId, "calls", Collections.singletonList(call));
    }

    /**
     * The call records in the order they were added.
     */
    public synchronized ArrayList<Map<String, Object>> getAllCalls(String docId) {
        return items(docId, "calls");
    }

    /**
     * Sets pictureUrl on every call with the number.
     */
    public synchronized void updateCallListProfileImage(String docId, String picUrl, String number) {
        updateItems(docId, "calls", "Phonenumber", number, "pictureUrl", picUrl);
    }

    /* ---------------------------------------------------------------- groups */

    /**
     * Keeps a group node {pojoClass: group record with groupId}.
     */
    public synchronized void AddNewGroupChat(String docId, Map<String, Object> groupNode) {
        addItems(docId, "groups", Collections.singletonList(groupNode));
    }

    /**
     * The group node of groupId ("pojoClass" read back as a map), or null.
     */
    public synchronized Map<String, Object> GetSpecificGroupChat(String docId, String groupId) {
        try {
            JSONObject doc = read(docId);
            if (doc == null) {
                return null;
            }
            JSONArray groups = list(doc, "groups");
            int i = indexOfGroup(groups, groupId);
            return i < 0 ? null : toMap(groups.getJSONObject(i));
        } catch (JSONException e) {
            LOGGER.error(e.getMessage(), e);
            return null;
        }
    }

    public synchronized void deleteGroupChat(String docId, String groupId) {
        try {
            JSONObject doc = read(docId);
            if (doc == null) {
                return;
            }
            JSONArray groups = list(doc, "groups");
            int i = indexOfGroup(groups, groupId);
            if (i >= 0) {
                groups.remove(i);
                write(docId, doc);
            }
        } catch (JSONException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    private static int indexOfGroup(JSONArray groups, String groupId) throws JSONException {
        for (int i = 0; i < groups.length(); i++) {
            JSONObject pojo = groups.getJSONObject(i).optJSONObject("pojoClass");
            if (pojo != null && groupId.equals(pojo.optString("groupId"))) {
                return i;
            }
        }
        return -1;
    }
}
