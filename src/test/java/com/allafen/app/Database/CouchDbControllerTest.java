/*
 * Tests the chat store behind the app's CouchDbController. chatWith opens a one-to-one chat for a
 * uid and appends messages to it, and statuses reads back each message's deliveryStatus in stored
 * order. The first test checks how blue ticks and per-message status updates combine. The second
 * checks that lookups report a chat that does not hold the message, and that the chat list finds
 * the right chat.
 */
package com.allafen.app.Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.allafen.app.SocketChat.AppController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The store's rules the tick listeners and tasks rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class CouchDbControllerTest {

    /**
     * The application Robolectric starts is cast to AppController, whose store serves every read
     * and write below.
     */
    private final AppController app = (AppController) RuntimeEnvironment.getApplication();
    private final CouchDbController db = app.getDbController();

    private String chatWith(String uid, String... ids) {
        // The second test expects a repeat call for "+333" to return the same id, so this lookup
        // reuses an existing chat rather than opening a new one.
        String docId = AppController.findDocumentIdOfReceiver(uid, "20260101120000000", uid, "", 0);
        for (String id : ids) {
            Map<String, Object> m = new HashMap<>();
            m.put("id", id);
            m.put("messageType", "0");
            m.put("message", id);
            // Ids starting with "in" are stored as incoming; all others are the user's own, which
            // the blue-tick test depends on.
            m.put("isSelf", !id.startsWith("in"));
            m.put("deliveryStatus", "1");
            m.put("Ts", "20260101120000000");
            db.addNewChatMessage(docId, m);
        }
        return docId;
    }

    private List<Object> statuses(String docId) {
        List<Object> statuses = new ArrayList<>();
        // The first test expects this list in insertion order.
        for (Map<String, Object> m : db.retrieveAllMessages(docId)) statuses.add(m.get("deliveryStatus"));
        return statuses;
    }

    @Test
    public void blueTicksReachOwnMessagesUpToTheOneReadAndTicksNeverGoBack() {
        String docId = chatWith("+111", "a", "in1", "b", "c");

        assertTrue(db.drawBlueTickUptoThisMessage(docId, "b"));
        assertTrue(db.updateMessageStatus(docId, "b", 0)); // a late "sent"
        assertTrue(db.updateMessageStatus(docId, "c", 1));

        // Trace: the blue tick lifts own messages a and b to "3". Incoming in1 keeps "1". The late
        // status 0 leaves b at "3", and status 1 moves c from "1" to "2".
        assertEquals(java.util.Arrays.asList("3", "1", "3", "2"), statuses(docId));
    }

    @Test
    public void aChatWithoutTheMessageIsReportedSoTheListenersTryTheChatList() {
        String other = chatWith("+222", "x");
        String docId = chatWith("+333", "y");

        // Message y lives in the +333 chat, so asking the +222 chat gives false.
        assertFalse(db.updateMessageStatus(other, "y", 1));
        assertFalse(db.drawBlueTickUptoThisMessage(null, "y"));
        assertEquals(docId, db.getDocumentIdOfReceiverChatlistScreen(app.getChatDocId(), "+333"));
        assertEquals(docId, chatWith("+333"));
        // chatWith ran twice for +333, yet the list holds two uids, so a receiver is not added
        // twice.
        assertEquals(2, ((List<?>) db.getAllChatDetails(app.getChatDocId()).get("receiverUidArray")).size());
    }
}
