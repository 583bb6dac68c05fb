/*
 * Forwards messages through MessageForwardActivity to a contact saved in the contacts document.
 * The forward helper long-presses a view, pauses the chat, picks the first listed contact, presses
 * the snackbar's action and returns the chat that opens. Sent payloads are Base64 UTF-8 text,
 * which the text helper decodes. Stored reads each chat's messages from the database, and the
 * static adapter list is checked after the first chat resumes. A received image not yet downloaded
 * is forwarded as its upload URL rather than as encoded text.
 */
package com.allafen.app.SocketChat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.allafen.app.R;
import com.allafen.app.SocketChat.messageforward.MessageForwardActivity;
import com.allafen.app.User;
import com.allafen.app.ViewHolders.ViewHolderImageReceived;
import com.allafen.app.Wait;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A long-pressed text goes through MessageForwardActivity to a contact picked there and
 * reaches that contact; back in the first chat, each chat shows and keeps only its own messages; a
 * received image not downloaded yet is forwarded as its server address.
 */
@RunWith(RobolectricTestRunner.class)
public class ForwardTest {

    @Rule
    public final User user = new User();

    /**
     * Long-presses the view, picks the only contact and sends: the chat that opens.
     */
    private static ActivityController<ChatMessagesScreen> forward(ActivityController<ChatMessagesScreen> chat,
            View pressed, String to) {
        pressed.performLongClick();
        // Pausing the first chat before the next one opens matches a real switch between screens.
        chat.pause();
        final MessageForwardActivity forward = Robolectric.buildActivity(MessageForwardActivity.class,
                shadowOf(chat.get()).getNextStartedActivity()).setup().get();
        ListView contacts = (ListView) forward.findViewById(R.id.listContacts);
        // Position 0 is the only contact that was added.
        contacts.performItemClick(contacts.getChildAt(0), 0, 0);
        // The snackbar appears only after the pick is handled, so the test waits for its action
        // view.
        Wait.until("the Send offer", () -> forward.findViewById(R.id.snackbar_action) != null);
        forward.findViewById(R.id.snackbar_action).performClick();
        Intent next = shadowOf(forward).getNextStartedActivity();
        assertEquals(to, next.getStringExtra("receiverUid"));
        // The forward target's chat is started with receiverUid set to the picked contact.
        return Robolectric.buildActivity(ChatMessagesScreen.class, next).setup();
    }

    private static String text(JSONObject message) throws Exception {
        // Payloads are Base64 of UTF-8 text; this decodes one back to the message.
        return new String(Base64.decode(message.getString("payload"), Base64.DEFAULT), "UTF-8");
    }

    private List<Object> stored(ChatMessagesScreen chat) {
        // The message field of every stored message in the chat's document, in stored order.
        return user.app.getDbController().retrieveAllMessages(chat.getIntent().getStringExtra("documentId")).stream()
                .map(m -> m.get("message")).collect(Collectors.toList());
    }

    @Test
    public void forwardsAndTheFirstChatKeepsItsOwn() throws Exception {
        user.logIn();
        Peer peer = user.peer("1"), contact = user.peer("2");
        Map<String, String> carol = new HashMap<>();
        carol.put("contactName", "Carol");
        carol.put("contactUid", contact.number);
        // One saved contact makes position 0 in the forward list unambiguous.
        user.app.getDbController().addNewFriend(user.app.getContactsDocId(), Collections.singletonList(carol));

        ActivityController<ChatMessagesScreen> first = ChatMessagesScreenTest.openChat(user.app, peer.number);
        final ChatMessagesScreen screen = first.get();
        peer.awaitOnline(user.me);
        peer.send(user.me, "p1", "0", "pass it on", null);
        // Waits on the adapter's last message id rather than the row's text.
        Wait.until("the message", () -> ChatMessagesScreenTest.lastRow(screen) != null
                && "p1".equals(ChatMessageAdapter.mListData.get(ChatMessageAdapter.mListData.size() - 1).getMessageId()));
        ActivityController<ChatMessagesScreen> second = forward(first, ChatMessagesScreenTest.lastRow(screen).itemView, contact.number);
        assertEquals("pass it on", text(contact.next("sendMessageToServer")));

        // Back in the first chat: a text goes to its partner, shows and is kept there alone.
        second.pause();
        first.resume();
        ((EditText) screen.findViewById(R.id.chat_input)).setText("and back");
        screen.findViewById(R.id.chat_send).performClick();
        assertEquals("and back", text(peer.next("sendMessageToServer")));
        assertEquals("and back", ChatMessageAdapter.mListData.get(ChatMessageAdapter.mListData.size() - 1).getTextMessage());
        // Each chat document keeps only its own messages, so the text sent back does not reach the
        // second chat.
        assertEquals(Arrays.asList("pass it on", "and back"), stored(screen));
        assertEquals(Arrays.asList("pass it on"), stored(second.get()));

        // A received image, not downloaded, goes on as its server address.
        String image = Peer.upload(peer.number + "p2.jpg", new byte[100]);
        peer.send(user.me, "p2", "1", image, null);
        Wait.until("the image", () -> ChatMessagesScreenTest.lastRow(screen) instanceof ViewHolderImageReceived);
        forward(first, ((ViewHolderImageReceived) ChatMessagesScreenTest.lastRow(screen)).imageView, contact.number);
        assertEquals(image, contact.next("sendMessageToServer").getString("payload"));
    }
}
