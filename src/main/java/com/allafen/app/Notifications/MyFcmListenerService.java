/*
 * Receives Firebase push messages and turns each data entry into a chat line. Each line is added
 * to a JSON list kept in shared preferences under "chatNotificationArray", and one inbox-style
 * notification summarizes that list. onMessageReceived parses each entry's value as JSON: group
 * entries and payload entries are stored and notified, while entries with "alert" open the
 * incoming call screen instead. The fields from and myUserDetail carry the current entry's sender
 * into createChatNotification, so that method must run only after they are set for the entry.
 * numOfUniqueChats counts the distinct senders in the stored list, which decides between a
 * single-chat and a multi-chat layout.
 */
package com.allafen.app.Notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;

import com.couchbase.lite.util.Log;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.allafen.app.AudioVideoCall.CallingApis;
import com.allafen.app.Database.CouchDbController;
import com.allafen.app.Home.LoginCheckClass;
import com.allafen.app.R;
import com.allafen.app.SocketChat.AppController;
import com.allafen.app.Utilities.Logger;
import com.allafen.app.Utilities.SessionManager;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFcmListenerService extends FirebaseMessagingService {

    private static final Logger LOGGER = Logger.getLogger(MyFcmListenerService.class);
    /**
     * from holds the current entry's group name, sender number or contact name, and
     * createChatNotification reads it again for masking; payload holds the entry's raw encoded
     * text.
     */
    private String from, callValue, payload;
    private String messageText;
    private CouchDbController db = AppController.getInstance().getDbController();
    /**
     * Result of the contact lookup for the current sender; createChatNotification masks the title
     * when this is null, so group entries set it to an empty map.
     */
    private Map<String, String> myUserDetail;
    /**
     * Static, so the count survives across service instances in the same process; it grows by one
     * per received message, not per data entry.
     */
    public static int badgeCount;
    /**
     * Cleared by the call branch so that a call entry never also posts a chat notification; set
     * back to true at the start of each entry.
     */
    private boolean createNotification = true;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        LOGGER.debug("onMessageReceived");
        //increment badge count
        badgeCount++;
        // The badge is applied before any parsing, so a message counts even if none of its entries
        // ends up stored or notified.
        ShortcutBadger.applyCount(this, badgeCount);
        Map<String, String> data = message.getData();

        LOGGER.debug(MyFcmListenerService.class.getSimpleName(), "### " + data.toString());
        Set<String> s = data.keySet();
        java.util.Iterator<String> itr = s.iterator();
        while (itr.hasNext()) {
            String key = itr.next();
            String value = data.get(key);
            // Each entry is read on its own: no payload, text or call of an earlier one carries over.
            payload = null;
            messageText = null;
            createNotification = true;
            try {
                // Each data value must itself be a JSON object string; a value that is not throws
                // JSONException, and the outer catch skips only that entry.
                JSONObject jsonObj = new JSONObject(value);
                System.out.println("Notification " + jsonObj.toString());
                if (jsonObj.has("payload")) {
                    payload = jsonObj.getString("payload");
                }
                if (jsonObj.has("isGroup")) {
                    // Group entries need both "groupName" and "message"; if either is missing,
                    // getString throws and the entry is skipped.
                    from = jsonObj.getString("groupName");
                    messageText = jsonObj.getString("message");
                    // A group's name is shown as it is, not masked as an unknown sender's number.
                    myUserDetail = new HashMap<>();

                    Type type = new TypeToken<ArrayList<Map<String, String>>>() {
                    }.getType();
                    Gson gson = new Gson();
                    // An empty stored string makes Gson return null, which the check below
                    // replaces with an empty list.
                    String json = getSharedPreferences("defaultPreferences", Context.MODE_PRIVATE).getString("chatNotificationArray", "");
                    ArrayList<Map<String, String>> arr = gson.fromJson(json, type);
                    if (arr == null) {
                        arr = new ArrayList<>();
                    }

                    Map<String, String> map = new HashMap<>();
                    map.put("from", from);
                    map.put("message", "###### " + messageText);
                    // The newest line goes to index 0, so the notification lists the newest lines
                    // first.
                    arr.add(0, map);

                    // The count includes the line just added, so num is at least 1.
                    int num = numOfUniqueChats(arr);

                    SharedPreferences.Editor prefsEditor = getSharedPreferences("defaultPreferences", Context.MODE_PRIVATE).edit();
                    json = new Gson().toJson(arr);
                    prefsEditor.putString("chatNotificationArray", json);
                    prefsEditor.apply();

                    String title;
                    // With stored lines from senders A, B and A, num is 2 and the title is "Sup";
                    // if every line is from A, the title is A.
                    if (num == 1) {
                        title = from;
                    } else {
                        title = "Sup";
                    }

                    if (SessionManager.getInstance(this).getPushDisplay() && createNotification)
                        createChatNotification(title, num);
                    // This group entry is already stored and notified, so it must skip the shared
                    // storing step below or it would be added twice.
                    continue;
                }
                if (jsonObj.has("alert")) {
                    // An "alert" key marks a call. The value is parsed again and given "err" = "0"
                    // before being passed to the call screen. On any failure, checkForLiveCall
                    // runs instead. messageText stays null, so the null check later skips the
                    // entry.
                    callValue = jsonObj.getString("alert");
                    try {
                        JSONObject obj = new JSONObject(value);
                        obj.put("err", "0");
                        CallingApis.openIncomingCallScreen(obj.toString(), this);
                        createNotification = false;
                    } catch (JSONException e) {
                        CallingApis.checkForLiveCall(this);
                        createNotification = false;
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                        CallingApis.checkForLiveCall(this);
                        createNotification = false;
                    }
                } else {
                    try {
                        // The sender number is replaced by the saved contact name when a lookup
                        // finds one. The lookup uses AppController's contacts document id first
                        // and the session's chat document otherwise.
                        from = jsonObj.getString("from");
                        if (AppController.getInstance().getContactsDocId() != null) {
                            myUserDetail = db.userNameWithNumber(AppController.getInstance().getContactsDocId(), from);
                        } else {
                            myUserDetail = db.userNameWithNumber(SessionManager.getInstance(this).getChatDoc(), from);
                        }
                        if (myUserDetail != null && myUserDetail.get("contactName") != null) {
                            from = myUserDetail.get("contactName");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Text is built only when the app is in the background or a chat other than
                    // this sender's is open.
                    if (!AppController.getInstance().isForeground() || !AppController.getInstance().getActiveReceiverId().equals(from)) {

                        if (payload != null) {
                            // The payload is split on "::" and the second piece is Base64-decoded
                            // as UTF-8; a payload without "::" throws IndexOutOfBoundsException.
                            byte[] dataArray = Base64.decode(payload.trim().split("::")[1], Base64.DEFAULT);
                            try {
                                messageText = new String(dataArray, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            // The "sender: " prefix lets the multi-chat layout show who wrote each
                            // line; the single-chat layout strips it again.
                            messageText = from + ": " + messageText;
                        }
                    }

                }
                // An entry whose text was not built (a call, a message without payload or for the
                // chat open in front) is neither stored nor notified.
                if (messageText == null) continue;
                Type type = new TypeToken<ArrayList<Map<String, String>>>() {
                }.getType();
                Gson gson = new Gson();
                String json = getSharedPreferences("defaultPreferences", Context.MODE_PRIVATE).getString("chatNotificationArray", "");
                ArrayList<Map<String, String>> arr = gson.fromJson(json, type);
                if (arr == null) {
                    arr = new ArrayList<>();
                }

                Map<String, String> map = new HashMap<>();
                map.put("from", from);
                map.put("message", messageText);
                arr.add(0, map);

                int num = numOfUniqueChats(arr);
                SharedPreferences.Editor prefsEditor = getSharedPreferences("defaultPreferences", Context.MODE_PRIVATE).edit();
                json = new Gson().toJson(arr);
                prefsEditor.putString("chatNotificationArray", json);
                prefsEditor.apply();

                String title;
                if (num == 1) {
                    title = from;
                } else {
                    title = "Sup";
                }
                //A payload carrying an alert gets no notification
                if (payload != null && payload.contains("alert")){

                }else{
                    if (SessionManager.getInstance(this).getPushDisplay() && createNotification)
                        createChatNotification(title, num);
                }
            } catch (JSONException | IndexOutOfBoundsException | IllegalArgumentException e) {
                // A payload without "::" or with invalid base64 skips only its entry too.
                e.printStackTrace();
            }
        }
        // This runs once after all entries, including skipped ones, and broadcasts only when
        // "chatMessageHistory" is true in the "ALLAFEN_CHAT" preferences.
        SharedPreferences sp = AppController.getInstance().getSharedPreferencesMgr("ALLAFEN_CHAT");
        Boolean isChatHistory = sp.getBoolean("chatMessageHistory", false);
        if (isChatHistory) {
            Intent intent = new Intent("com.allafen.app.chat_message_history");
            sendBroadcast(intent);
        }
    }


    /**
     * Re-reads the list the caller has just written and turns it into inbox lines. The fixed
     * notification id 0 makes each call replace the previous notification, so only one summary is
     * ever shown.
     */
    private void createChatNotification(String title, int num) {
        LOGGER.debug("createChatNotification(" + title + ", " + num + ")");
        Intent intent = new Intent(this, LoginCheckClass.class);
        // These flags clear any existing task and open LoginCheckClass in a fresh one when the
        // notification is tapped.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_ONE_SHOT lets this pending intent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        SharedPreferences sharedPreferences = getSharedPreferences("defaultPreferences", Context.MODE_PRIVATE);

        Type type = new TypeToken<ArrayList<Map<String, String>>>() {
        }.getType();
        Gson gson = new Gson();
        String json = sharedPreferences.getString("chatNotificationArray", "");
        ArrayList<Map<String, String>> arr = gson.fromJson(json, type);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        if (myUserDetail == null) {
            // For example, a sender number "5551234" with no contact entry shows as "55******".
            title = from.substring(0, 2) + "******";
        }

        String str;
        if (num == 1) {
            // The summary counts every stored line, not distinct chats; three stored lines give "3
            // new messages".
            str = arr.size() + " new messages";
            inboxStyle.setSummaryText(str);
            inboxStyle.setBigContentTitle(title);

            for (int i = 0; i < arr.size(); i++) {
                String message = arr.get(i).get("message");
                Log.d(MyFcmListenerService.class.getSimpleName(), message);
                if (message != null && inboxStyle != null) {
                    if (message.contains(":")) {
                        int j;
                        // The loop stops at the first colon, and the line shows the text after it;
                        // "B: hi: there" is shown as " hi: there", keeping the leading space and
                        // later colons.
                        for (j = 0; j < message.length() && message.charAt(j) != ':'; j++) ;
                        inboxStyle.addLine(message.substring(j + 1));
                    } else {
                        inboxStyle.addLine(message);
                    }
                }
            }
        } else {
            // For example, five stored lines from two senders give "5 messages from 2 chats"; here
            // the lines keep their "sender: " prefix.
            str = arr.size() + " messages from " + num + " chats";
            inboxStyle.setSummaryText(str);
            inboxStyle.setBigContentTitle("Sup");

            for (int i = 0; i < arr.size(); i++) {
                inboxStyle.addLine(arr.get(i).get("message"));
            }
        }

        //Create Notification
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.allafen_icon)
                .setContentTitle(title)
                .setContentText(str)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setNumber(arr.size())
                .setStyle(inboxStyle)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setPriority(Notification.PRIORITY_HIGH);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setVibrate(new long[0]);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Counts distinct "from" values, so lines from A, B and A give 2; lines with no "from" count
     * together as one extra value.
     */
    private int numOfUniqueChats(ArrayList<Map<String, String>> arr) {
        HashSet<String> set = new HashSet<>();
        for (int i = 0; i < arr.size(); i++) {
            if (!set.contains(arr.get(i).get("from"))) {
                set.add(arr.get(i).get("from"));
            }
        }
        return set.size();
    }
}
