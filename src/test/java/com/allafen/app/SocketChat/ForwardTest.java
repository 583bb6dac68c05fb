package com.allafen.app.SocketChat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.widget.ListView;

import com.allafen.app.R;
import com.allafen.app.SocketChat.messageforward.MessageForwardActivity;
import com.allafen.app.User;
import com.allafen.app.Wait;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J9: a long-pressed text goes through MessageForwardActivity to a contact picked there and
 * reaches that contact.
 */
@RunWith(RobolectricTestRunner.class)
public class ForwardTest {

    @Rule
    public final User user = new User();

    @Test
    public void longPressedTextIsForwardedToAContact() throws Exception {
        user.logIn();
        Peer peer = user.peer("1"), contact = user.peer("2");
        Map<String, String> carol = new HashMap<>();
        carol.put("contactName", "Carol");
        carol.put("contactUid", contact.number);
        user.app.getDbController().addNewFriend(user.app.getContactsDocId(), Collections.singletonList(carol));

        final ChatMessagesScreen screen = ChatMessagesScreenTest.openChat(user.app, peer.number);
        peer.awaitOnline(user.me);
        peer.send(user.me, "p1", "0", "pass it on", null);
        Wait.until("the message", () -> ChatMessagesScreenTest.lastRow(screen) != null
                && "p1".equals(ChatMessageAdapter.mListData.get(ChatMessageAdapter.mListData.size() - 1).getMessageId()));
        ChatMessagesScreenTest.lastRow(screen).itemView.performLongClick();

        final MessageForwardActivity forward = Robolectric.buildActivity(MessageForwardActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        ListView contacts = (ListView) forward.findViewById(R.id.listContacts);
        contacts.performItemClick(contacts.getChildAt(0), 0, 0);
        Wait.until("the Send offer", () -> forward.findViewById(R.id.snackbar_action) != null);
        forward.findViewById(R.id.snackbar_action).performClick();
        Intent chat = shadowOf(forward).getNextStartedActivity();
        assertEquals(contact.number, chat.getStringExtra("receiverUid"));
        Robolectric.buildActivity(ChatMessagesScreen.class, chat).setup();

        JSONObject message = contact.next("sendMessageToServer");
        assertEquals("pass it on", new String(Base64.decode(message.getString("payload"), Base64.DEFAULT), "UTF-8"));
    }
}
