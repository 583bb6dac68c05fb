/*
 * Hands Firebase RemoteMessage bundles, each carrying a JSON string under "message", to
 * MyFcmListenerService. The tests then check the notification with id 0, the badge count in the
 * last broadcast and, for a call, the activity started. A chat push is titled with the sender's
 * stored contact name, and a group push with its groupName. Once two chats have messages, the
 * notification switches to a summary of messages and chats. Call pushes and pushes without a
 * usable payload leave it unchanged. The static badge count is reset before each test, and the
 * notification is replaced each time under the same id.
 */
package com.allafen.app.Notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Base64;

import com.allafen.app.AudioVideoCall.IncomingCallScreen;
import com.allafen.app.Home.LoginCheckClass;
import com.allafen.app.SocketChat.AppController;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Pushes delivered to the service.
 */
@RunWith(RobolectricTestRunner.class)
public class MyFcmListenerServiceTest {

    private final AppController app = (AppController) RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance per test, so each test gets a fresh service.
     */
    private final MyFcmListenerService service = Robolectric.buildService(MyFcmListenerService.class).create().get();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void noBadgeYet() {
        MyFcmListenerService.badgeCount = 0; // the count is static, so it outlives a test
    }

    private void push(String json) {
        Bundle data = new Bundle();
        data.putString("message", json);
        service.onMessageReceived(new RemoteMessage(data));
    }

    private String shown() {
        Notification n = shadowOf(notifications).getNotification(0);
        return n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getString(Notification.EXTRA_TEXT);
    }

    private static String text(String s) {
        return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
    }

    private int badge() {
        // Reads badge_count from the last broadcast. A missing extra gives -1 and fails the check.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getIntExtra("badge_count", -1);
    }

    @Test
    public void chatAndGroupPushesNotifyAndCountACallPushRings() {
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "launcher";
        launcher.activityInfo.name = "launcher.Badges";
        // Registers an activity for the badge-update action so the package manager resolves it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);
        Map<String, String> contact = new HashMap<>();
        contact.put("contactUid", "+60111");
        contact.put("contactName", "Al");
        // The contact lets +60111 appear under its stored name.
        app.getDbController().addNewFriend(app.getContactsDocId(), Collections.singletonList(contact));

        // A chat payload is a type, "::", then Base64 text.
        push("{\"from\":\"+60111\",\"payload\":\"0::" + Base64.encodeToString("Hi".getBytes(), Base64.NO_WRAP) + "\"}");
        assertEquals("Al / 1 new messages", shown());
        // Tapping the notification opens LoginCheckClass.
        assertEquals(LoginCheckClass.class.getName(), shadowOf(shadowOf(notifications).getNotification(0).contentIntent)
                .getSavedIntent().getComponent().getClassName());
        assertEquals(1, badge());

        push("{\"isGroup\":\"1\",\"groupName\":\"Team\",\"message\":\"Lunch?\"}");
        // A group push adds a second chat, so the title switches to the summary and the badge
        // reaches 2.
        assertEquals("Sup / 2 messages from 2 chats", shown());
        assertEquals(2, badge());

        // The call push starts IncomingCallScreen with caller, call id and call type as extras,
        // and the notification stays unchanged.
        push("{\"alert\":\"Incoming call\",\"from\":\"+60111\",\"call_id\":\"c9\",\"callType\":\"1\"}");
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(IncomingCallScreen.class.getName(), call.getComponent().getClassName());
        assertEquals("+60111 c9 1", call.getStringExtra("call_from") + " " + call.getStringExtra("call_id") + " "
                + call.getStringExtra("callType"));
        assertEquals("Sup / 2 messages from 2 chats", shown());
    }

    @Test
    public void eachPushIsReadOnItsOwn() {
        Map<String, String> contact = new HashMap<>();
        contact.put("contactUid", "+60111");
        contact.put("contactName", "Al");
        app.getDbController().addNewFriend(app.getContactsDocId(), Collections.singletonList(contact));

        push("{\"isGroup\":\"1\",\"groupName\":\"Team\",\"message\":\"Lunch?\"}");
        assertEquals("Team / 1 new messages", shown());
        // Without "::" this push adds no message.
        push("{\"from\":\"+60111\",\"payload\":\"no separator\"}");
        // A chat push after a call push is notified, and one without payload adds nothing.
        push("{\"alert\":\"Incoming call\",\"from\":\"+60111\",\"call_id\":\"c8\",\"callType\":\"1\"}");
        push("{\"from\":\"+60111\",\"payload\":\"0::" + text("Hi") + "\"}");
        // Trace: the group push counts 1, the bad payload 0, the call 0 and the chat push 1,
        // giving 2 messages from 2 chats.
        assertEquals("Sup / 2 messages from 2 chats", shown());
        push("{\"from\":\"+60111\"}");
        // A message for the chat open in front is not notified with another message's text.
        Robolectric.buildActivity(Activity.class, new Intent().putExtra("receiverUid", "+60222")).setup();
        push("{\"from\":\"+60222\",\"payload\":\"0::" + text("Yo") + "\"}");
        assertEquals("Sup / 2 messages from 2 chats", shown());
    }
}
