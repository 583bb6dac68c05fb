/*
 * Exercises ChatMessagesScreen against a connected peer. With no session a typed message shows a
 * clock. Logging in and connecting sends it, and it passes the video left in the unsent document.
 * Acks with status "2" and "3" move the sent row's tick from single green to double green to
 * double blue. Received messages, the peer's online state and typing appear in the row and the
 * action bar subtitle. A second test swaps in a Volley queue whose every response has null data,
 * to check that both history calls still complete. openChat, lastRow and showsTick are reused by
 * ForwardTest and MediaTest.
 */
package com.allafen.app.SocketChat;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.allafen.app.R;
import com.allafen.app.User;
import com.allafen.app.ViewHolders.ViewHolderMessageReceived;
import com.allafen.app.ViewHolders.ViewHolderMessageSent;
import com.allafen.app.Wait;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NoCache;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A chat with a user online — messages both ways, the ticks of what is sent, typing and the
 * online status; what waited unsent goes out on connecting.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMessagesScreenTest {

    @Rule
    public final User user = new User();

    /**
     * Builds the intent ChatMessagesScreen reads: receiver number, names, and the document id from
     * findDocumentIdOfReceiver with the current GMT time. setup runs the screen up to resumed.
     */
    static ActivityController<ChatMessagesScreen> openChat(AppController app, String number) {
        Intent intent = new Intent(app, ChatMessagesScreen.class).putExtra("receiverUid", number)
                .putExtra("receiverName", "Peer").putExtra("Username", "Peer")
                .putExtra("documentId", AppController.findDocumentIdOfReceiver(number, Utilities.tsInGmt(), "Peer", "", 0));
        return Robolectric.buildActivity(ChatMessagesScreen.class, intent).setup();
    }

    /**
     * Returns the view holder of the last adapter item, or null while that row is not laid out.
     */
    static RecyclerView.ViewHolder lastRow(ChatMessagesScreen screen) {
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.chat_messages);
        return rows.findViewHolderForAdapterPosition(rows.getAdapter().getItemCount() - 1);
    }

    /**
     * Whether the last row is a sent message showing this tick (R.id.clock, single_tick_green, ...).
     */
    static boolean showsTick(ChatMessagesScreen screen, int tick) {
        // Any row that is not a sent message, including null, gives false before the tick view is
        // looked up.
        return lastRow(screen) instanceof ViewHolderMessageSent
                && lastRow(screen).itemView.findViewById(tick).getVisibility() == View.VISIBLE;
    }

    @Test
    public void messagesBothWaysWithTicksTypingAndOnlineStatus() throws Exception {
        String me = user.me;
        AppController app = user.app;
        Peer peer = user.peer("1");
        final ChatMessagesScreen screen = openChat(app, peer.number).get();

        // Offline (not logged in, no socket) the message waits with a clock, after a video whose
        // file is gone; the text still goes out on connecting, the video stays.
        Map<String, Object> video = new HashMap<>();
        video.put("to", peer.number);
        video.put("toDocId", app.findDocumentIdOfReceiver(peer.number));
        video.put("id", "v1");
        video.put("type", "2");
        video.put("message", "");
        video.put("messagegroup", "0");
        app.getDbController().addUnsentMessage(app.getunsentMessageDocId(), video);
        ((EditText) screen.findViewById(R.id.chat_input)).setText("hi there");
        screen.findViewById(R.id.chat_send).performClick();
        // There is no session or socket yet, so sending only queues the message behind its clock.
        Wait.until("the clock", () -> showsTick(screen, R.id.clock));
        user.logIn();
        AppController.connectSocket();
        // Blocks until the peer receives the send, whose id and doc_id are reused to ack it.
        JSONObject sent = peer.next("sendMessageToServer");
        Wait.until("single tick", () -> showsTick(screen, R.id.single_tick_green));
        // Status "2" must show double green and then "3" double blue, in that order, on the same
        // row.
        for (String status : new String[]{"2", "3"}) {
            peer.emit("messageAck", new JSONObject().put("to", me).put("msgIds", new JSONArray().put(sent.getString("id")))
                    .put("doc_id", sent.getString("doc_id")).put("status", status));
            Wait.until("tick " + status, () -> showsTick(screen, status.equals("2") ? R.id.double_tick_green : R.id.double_tick_blue));
        }
        // After the resend, only the video is left in the unsent document.
        List<Map<String, Object>> unsent = app.getDbController().getUnsentMessages(app.getunsentMessageDocId());
        assertEquals(1, unsent.size());
        assertEquals("v1", unsent.get(0).get("id"));

        Wait.until("the peer online", () -> "online".equals(String.valueOf(screen.getSupportActionBar().getSubtitle())));
        peer.send(me, "p1", "0", "hello back", null);
        Wait.until("the answer shown", () -> lastRow(screen) instanceof ViewHolderMessageReceived
                && "hello back".equals(((ViewHolderMessageReceived) lastRow(screen)).message.getText().toString()));
        // Showing the received message must send both the "2" and the "3" ack back to the peer.
        peer.awaitTick("2");
        peer.awaitTick("3");
        peer.emit("typing", new JSONObject().put("to", me));
        // The subtitle uses the single ellipsis character, not three dots.
        Wait.until("typing shown", () -> "typing…".equals(String.valueOf(screen.getSupportActionBar().getSubtitle())));
    }

    @Test
    public void historyAnsweredWithoutAListIsPassedOver() throws Exception {
        // The server answers GetMessageAcks and GetMessages with data null.
        RequestQueue queue = new RequestQueue(new NoCache(), request -> new NetworkResponse("{\"data\":null}".getBytes()));
        // mRequestQueue is private, so reflection swaps in the queue above, which uses no cache
        // and answers every request with the same body.
        Field field = AppController.class.getDeclaredField("mRequestQueue");
        field.setAccessible(true);
        field.set(user.app, queue);
        AtomicInteger answered = new AtomicInteger();
        // Counts finished requests. The wait below ends once both the acks and the messages
        // request complete.
        queue.addRequestFinishedListener(request -> answered.incrementAndGet());
        queue.start();
        user.app.getAcknow();
        user.app.GetAllChatMessage();
        Wait.until("both answers handled", () -> answered.get() == 2);
        // Stops the dispatcher threads the queue started.
        queue.stop();
    }
}
