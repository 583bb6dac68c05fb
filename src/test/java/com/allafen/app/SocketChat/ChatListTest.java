/*
 * Puts an own message m1 in the peer's chat document first, then has the peer ack it and send
 * "first" while this user has no session. The user then logs in and MainActivity opens on its
 * second page. The test waits for the list's first row and checks the database order, unread count
 * and delivery status. After the peer sees the user online, a live "second" must update the same
 * row. A raw tap on the row opens ChatMessagesScreen, which has to report read status "3" to the
 * peer, and the chat menu icon leads to SettingContact.
 */
package com.allafen.app.SocketChat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.allafen.app.ContactSync.SettingContact;
import com.allafen.app.Database.CouchDbController;
import com.allafen.app.Home.MainActivity;
import com.allafen.app.R;
import com.allafen.app.User;
import com.allafen.app.ViewHolders.ViewHolderChat;
import com.allafen.app.Wait;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * What the server kept while the user was offline (a message, the peer's ack of an own
 * message) comes with GetMessages and GetMessageAcks on connecting, a second message arrives live,
 * both show in the chat list, and the row opens the chat.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatListTest {

    @Rule
    public final User user = new User();

    /**
     * Runs pending main-looper work so the RecyclerView binds its rows. It returns null while
     * position 0 is not laid out, which the waits below allow for.
     */
    private static ViewHolderChat firstRow(RecyclerView rows) {
        shadowOf(Looper.getMainLooper()).idle();
        return (ViewHolderChat) rows.findViewHolderForAdapterPosition(0);
    }

    @Test
    public void messagesShowInTheListAndTheRowOpensTheChat() throws Exception {
        String me = user.me;
        Peer peer = user.peer("1");
        CouchDbController db = user.app.getDbController();
        // Finds the chat document for the peer's number; each database call below is keyed on it.
        String docId = user.app.searchReceiverUidInContacts(peer.number, Utilities.tsInGmt(), 0);
        Map<String, Object> sent = new HashMap<>();
        sent.put("id", "m1");
        sent.put("messageType", "0");
        sent.put("message", "are you there?");
        sent.put("isSelf", true);
        sent.put("deliveryStatus", "1");
        sent.put("Ts", Utilities.tsInGmt());
        db.addNewChatMessage(docId, sent);
        // While this user is offline the peer gets m1 and answers.
        peer.emit("messageAck", new JSONObject().put("to", me).put("msgIds", new JSONArray().put("m1"))
                .put("doc_id", docId).put("status", "2"));
        peer.send(me, "p1", "0", "first", null);

        user.logIn();
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
        final RecyclerView rows = (RecyclerView) home.findViewById(R.id.rv);
        Wait.until("the message kept while offline", () -> firstRow(rows) != null
                && "first".equals(firstRow(rows).newMessage.getText().toString()));
        // Index 0 holds the own m1 added above, and the message kept while offline follows at
        // index 1.
        assertEquals("first", db.retrieveAllMessages(docId).get(1).get("message"));
        // The unread count is kept as a string: one unread message.
        assertEquals("1", db.getNewMessageCount(docId));
        Wait.until("m1 delivered", () -> "2".equals(db.retrieveAllMessages(docId).get(0).get("deliveryStatus")));
        // Waits until the server reports this user online, so the next send is delivered live
        // rather than kept.
        peer.awaitOnline(me);
        peer.send(me, "p2", "0", "second", null);
        // The live message must raise the row's unread count to "2", one above the earlier "1".
        Wait.until("the live message", () -> firstRow(rows) != null
                && "second".equals(firstRow(rows).newMessage.getText().toString())
                && "2".equals(firstRow(rows).newMessageCount.getText().toString()));
        assertEquals(peer.number, firstRow(rows).storeName.getText().toString());

        View row = firstRow(rows).itemView;
        // A DOWN and an UP 50 ms apart at the row's centre, dispatched through the RecyclerView,
        // reach the list's own touch handling as a tap.
        long now = SystemClock.uptimeMillis();
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(peer.number, chat.getStringExtra("receiverUid"));
        Robolectric.buildActivity(ChatMessagesScreen.class, chat).setup();
        // ChatMessageAdapter.mListData is static and holds the list of the chat screen built last.
        assertEquals("second", ChatMessageAdapter.mListData.get(ChatMessageAdapter.mListData.size() - 1).getTextMessage());
        // Opening the chat reads the messages, so the peer must receive status "3".
        peer.awaitTick("3");

        shadowOf(home).clickMenuItem(R.id.chatsceen_chatIcon);
        assertEquals(SettingContact.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
