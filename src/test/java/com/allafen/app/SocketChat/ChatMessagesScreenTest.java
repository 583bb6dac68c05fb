package com.allafen.app.SocketChat;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.allafen.app.R;
import com.allafen.app.Utilities.SessionManager;
import com.allafen.app.ViewHolders.ViewHolderMessageReceived;
import com.allafen.app.ViewHolders.ViewHolderMessageSent;
import com.allafen.app.Wait;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J6: a chat with a user online — messages both ways, the ticks of what is sent, typing and the
 * online status.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMessagesScreenTest {

    private final AppController app = (AppController) RuntimeEnvironment.getApplication();
    private final SessionManager session = SessionManager.getInstance(app);
    private Peer peer;

    @After
    public void logOut() {
        session.isLoggedIn(false);
        session.isNumberVerified(false);
        peer.close();
    }

    static ChatMessagesScreen openChat(AppController app, String number) {
        Intent intent = new Intent(app, ChatMessagesScreen.class).putExtra("receiverUid", number)
                .putExtra("receiverName", "Peer").putExtra("Username", "Peer")
                .putExtra("documentId", AppController.findDocumentIdOfReceiver(number, Utilities.tsInGmt(), "Peer", "", 0));
        return Robolectric.buildActivity(ChatMessagesScreen.class, intent).setup().get();
    }

    static RecyclerView.ViewHolder lastRow(ChatMessagesScreen screen) {
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.chat_messages);
        return rows.findViewHolderForAdapterPosition(rows.getAdapter().getItemCount() - 1);
    }

    /**
     * Whether the last row is a sent message showing this tick (R.id.clock, single_tick_green, ...).
     */
    static boolean showsTick(ChatMessagesScreen screen, int tick) {
        return lastRow(screen) instanceof ViewHolderMessageSent
                && lastRow(screen).itemView.findViewById(tick).getVisibility() == View.VISIBLE;
    }

    @Test
    public void messagesBothWaysWithTicksTypingAndOnlineStatus() throws Exception {
        String me = "+62" + System.nanoTime() % 1000000000L;
        session.setPhoneNumberOfCurrentUser(me);
        peer = new Peer(me + "1");
        final ChatMessagesScreen screen = openChat(app, peer.number);

        // Offline (not logged in, no socket) the message waits with a clock.
        ((EditText) screen.findViewById(R.id.chat_input)).setText("hi there");
        screen.findViewById(R.id.chat_send).performClick();
        Wait.until("the clock", () -> showsTick(screen, R.id.clock));
        session.isLoggedIn(true);
        session.isNumberVerified(true);
        AppController.connectSocket();
        JSONObject sent = Peer.next(peer.messages);
        Wait.until("single tick", () -> showsTick(screen, R.id.single_tick_green));
        for (String status : new String[]{"2", "3"}) {
            peer.emit("messageAck", new JSONObject().put("to", me).put("msgIds", new JSONArray().put(sent.getString("id")))
                    .put("doc_id", sent.getString("doc_id")).put("status", status));
            Wait.until("tick " + status, () -> showsTick(screen, status.equals("2") ? R.id.double_tick_green : R.id.double_tick_blue));
        }
        assertTrue(app.getDbController().getUnsentMessages(app.getunsentMessageDocId()).isEmpty());

        Wait.until("the peer online", () -> "online".equals(String.valueOf(screen.getSupportActionBar().getSubtitle())));
        peer.send(me, "p1", "0", "hello back", null);
        Wait.until("the answer shown", () -> lastRow(screen) instanceof ViewHolderMessageReceived
                && "hello back".equals(((ViewHolderMessageReceived) lastRow(screen)).message.getText().toString()));
        peer.awaitTick("2");
        peer.awaitTick("3");
        peer.emit("typing", new JSONObject().put("to", me));
        Wait.until("typing shown", () -> "typing…".equals(String.valueOf(screen.getSupportActionBar().getSubtitle())));
    }
}
