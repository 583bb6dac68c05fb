package com.allafen.app.SocketChat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.widget.ListView;

import com.allafen.app.R;
import com.allafen.app.SocketChat.messageforward.MessageForwardActivity;
import com.allafen.app.Utilities.SessionManager;
import com.allafen.app.Wait;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J9: a long-pressed text goes through MessageForwardActivity to a contact picked there and
 * reaches that contact.
 */
@RunWith(RobolectricTestRunner.class)
public class ForwardTest {

    private final AppController app = (AppController) RuntimeEnvironment.getApplication();
    private final SessionManager session = SessionManager.getInstance(app);
    private Peer peer, contact;

    @After
    public void logOut() {
        session.isLoggedIn(false);
        session.isNumberVerified(false);
        peer.close();
        contact.close();
    }

    @Test
    public void longPressedTextIsForwardedToAContact() throws Exception {
        String me = "+65" + System.nanoTime() % 1000000000L;
        session.setPhoneNumberOfCurrentUser(me);
        session.isLoggedIn(true);
        session.isNumberVerified(true);
        peer = new Peer(me + "1");
        contact = new Peer(me + "2");
        Map<String, String> carol = new HashMap<>();
        carol.put("contactName", "Carol");
        carol.put("contactUid", contact.number);
        app.getDbController().addNewFriend(app.getContactsDocId(), Collections.singletonList(carol));

        final ChatMessagesScreen screen = ChatMessagesScreenTest.openChat(app, peer.number);
        peer.send(me, "p1", "0", "pass it on", null);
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

        JSONObject message = Peer.next(contact.messages);
        assertEquals("pass it on", new String(Base64.decode(message.getString("payload"), Base64.DEFAULT), "UTF-8"));
    }
}
