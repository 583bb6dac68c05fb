package com.allafen.app.SocketChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.allafen.app.Database.CouchDbController;
import com.allafen.app.Signup.WelcomeScreen;
import com.allafen.app.SocketChat.service.HeartBeatService;
import com.allafen.app.Utilities.SessionManager;
import com.allafen.app.Wait;

import io.socket.client.Socket;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J4 against the server stand-in: connect, resend of unsent messages, internet check after a
 * disconnect, forced logout.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    private final AppController app = (AppController) RuntimeEnvironment.getApplication();
    private final SessionManager session = SessionManager.getInstance(app);
    private final String me = "+60" + System.nanoTime() % 1000000000L;

    private void logIn() {
        session.setPhoneNumberOfCurrentUser(me);
        session.isLoggedIn(true);
        session.isNumberVerified(true);
    }

    @After
    public void logOut() {
        session.isLoggedIn(false);
        session.isNumberVerified(false);
    }

    private Intent started(Class<?> service) {
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent().getClassName().equals(service.getName())) return intent;
        }
        return null;
    }

    private static Map<String, Object> unsent(String to, String toDocId, String id, String type, String message) {
        Map<String, Object> m = new HashMap<>();
        m.put("to", to);
        m.put("toDocId", toDocId);
        m.put("id", id);
        m.put("type", type);
        m.put("message", message);
        m.put("messagegroup", "0");
        return m;
    }

    @Test
    public void connectResendsUnsentAndReconnectsAfterThePing() throws Exception {
        logIn();
        CouchDbController db = app.getDbController();
        String peer = me + "1";
        final String docId = AppController.findDocumentIdOfReceiver(peer, Utilities.tsInGmt(), "Peer", "", 0);
        Map<String, Object> hi = unsent(peer, docId, "m2", "0", "hi");
        hi.put("messageType", "0");
        hi.put("isSelf", true);
        hi.put("deliveryStatus", "0");
        hi.put("Ts", Utilities.tsInGmt());
        db.addNewChatMessage(docId, hi);
        // A video whose file is gone comes first; the text after it is still resent.
        db.addUnsentMessage(app.getunsentMessageDocId(), unsent(peer, docId, "m1", "2", ""));
        db.addUnsentMessage(app.getunsentMessageDocId(), unsent(peer, docId, "m2", "0", "hi"));

        AppController.connectSocket();

        // Marked sent, then taken from the unsent ones; the empty video stays.
        Wait.until("the resent message done", () -> db.getUnsentMessages(app.getunsentMessageDocId()).size() == 1);
        assertEquals("1", db.retrieveAllMessages(docId).get(0).get("deliveryStatus"));
        assertEquals(true, started(HeartBeatService.class) != null);

        shadowOf(app).clearStartedServices();
        Field socket = AppController.class.getDeclaredField("mSocket");
        socket.setAccessible(true);
        ((Socket) socket.get(app)).disconnect(); // the connection drops
        Wait.until("the internet check", () -> started(ConnectionService.class) != null);
        assertFalse(app.isSocketConnected());
        Robolectric.buildService(ConnectionService.class, started(ConnectionService.class)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Wait.until("the socket back after the ping", app::isSocketConnected);
    }

    @Test
    public void heartbeatWithErr2LogsOut() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "phone-a");
        // The number logs in on another phone.
        HttpURLConnection login = (HttpURLConnection) new URL(
                AppController.serverUrl(com.allafen.app.Utilities.Common.VERIFY_NUMBER_REQUEST)).openConnection();
        login.setDoOutput(true);
        try (OutputStream out = login.getOutputStream()) {
            out.write(("msisdn=" + URLEncoder.encode(me, "UTF-8") + "&DeviceId=phone-b").getBytes("UTF-8"));
        }
        assertEquals(200, login.getResponseCode());
        logIn();

        AppController.connectSocket();

        Wait.until("the welcome screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(WelcomeScreen.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(session.getLoggedIn());
    }
}
