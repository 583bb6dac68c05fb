package com.allafen.app.SocketChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.allafen.app.Signup.WelcomeScreen;
import com.allafen.app.SocketChat.service.HeartBeatService;
import com.allafen.app.User;
import com.allafen.app.Wait;

import io.socket.client.Socket;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J4 against the server stand-in: connect, internet check after a disconnect, forced logout (the
 * resend of unsent messages is in ChatMessagesScreenTest).
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    @Rule
    public final User user = new User();
    private final AppController app = user.app;

    private Intent started(Class<?> service) {
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent().getClassName().equals(service.getName())) return intent;
        }
        return null;
    }

    @Test
    public void connectStartsTheHeartbeatAndReconnectsAfterThePing() throws Exception {
        user.logIn();
        AppController.connectSocket();
        Wait.until("the heartbeat service", () -> started(HeartBeatService.class) != null);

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
        Peer.post("9000/api/Login", "msisdn=" + URLEncoder.encode(user.me, "UTF-8") + "&DeviceId=phone-b");
        user.logIn();

        AppController.connectSocket();

        Wait.until("the welcome screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(WelcomeScreen.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(user.session.getLoggedIn());
    }
}
