package com.allafen.app.SocketChat;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import com.allafen.app.Database.CouchDbController;
import com.allafen.app.Utilities.SessionManager;
import com.allafen.app.Wait;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J7: what the server kept while the user was offline (a message, an ack) is fetched on connect.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatHistoryTest {

    private final AppController app = (AppController) RuntimeEnvironment.getApplication();
    private final SessionManager session = SessionManager.getInstance(app);

    @After
    public void logOut() {
        session.isLoggedIn(false);
        session.isNumberVerified(false);
    }

    @Test
    public void connectFetchesMessagesAndAcksKeptWhileOffline() throws Exception {
        String me = "+61" + System.nanoTime() % 1000000000L, peer = me + "2";
        session.setPhoneNumberOfCurrentUser(me);
        session.isLoggedIn(true);
        session.isNumberVerified(true);
        final CouchDbController db = app.getDbController();
        final String docId = AppController.findDocumentIdOfReceiver(peer, Utilities.tsInGmt(), "Peer", "", 0);
        Map<String, Object> sent = new HashMap<>();
        sent.put("id", "m1");
        sent.put("messageType", "0");
        sent.put("message", "are you there?");
        sent.put("isSelf", true);
        sent.put("deliveryStatus", "1");
        sent.put("Ts", Utilities.tsInGmt());
        db.addNewChatMessage(docId, sent);

        // While this user is offline the peer gets m1 and answers.
        Socket other = IO.socket(AppController.serverUrl(com.allafen.app.Utilities.Common.CHAT_SERVER_URL));
        final CountDownLatch kept = new CountDownLatch(1);
        other.on("getMessageResponseFromServer", args -> kept.countDown());
        other.connect();
        other.emit("messageAck", new JSONObject().put("from", peer).put("to", me)
                .put("msgIds", new JSONArray().put("m1")).put("doc_id", docId).put("status", "2"));
        other.emit("sendMessageToServer", new JSONObject().put("from", peer).put("to", me).put("id", "p1")
                .put("toDocId", "peer-doc").put("type", "0")
                .put("payload", Base64.encodeToString("yes".getBytes("UTF-8"), Base64.NO_WRAP)));
        kept.await(10, TimeUnit.SECONDS);
        other.disconnect();

        AppController.connectSocket();

        Wait.until("the answer kept for me", () -> db.retrieveAllMessages(docId).size() == 2);
        assertEquals("yes", db.retrieveAllMessages(docId).get(1).get("message"));
        assertEquals("1", db.getNewMessageCount(docId));
        Wait.until("m1 delivered", () -> "2".equals(db.retrieveAllMessages(docId).get(0).get("deliveryStatus")));
    }
}
