/*
 * Tests the chat socket's life. Connecting starts HeartBeatService, and a dropped socket starts
 * ConnectionService, whose ping brings the socket back. Started twice, ConnectionService still
 * pings once per interval and stops on destroy. HeartBeatService started twice leaves no Timer
 * thread after destroy. A Login from another device logs this phone out on connecting, and signing
 * up again gets the message kept meanwhile. A further takeover followed by a heartbeat logs out
 * once more. started and awaitLogout read the shared Robolectric app's queue of started services
 * and activities.
 */
package com.allafen.app.SocketChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import com.allafen.app.R;
import com.allafen.app.Signup.SmsVerification;
import com.allafen.app.Signup.VerifyPhoneNumber;
import com.allafen.app.Signup.WelcomeScreen;
import com.allafen.app.SocketChat.service.HeartBeatService;
import com.allafen.app.User;
import com.allafen.app.Wait;

import io.socket.client.Socket;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The chat connection against the server stand-in: connect, internet check after a disconnect,
 * forced logout and signing up again (the resend of unsent messages is in ChatMessagesScreenTest).
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    @Rule
    public final User user = new User();
    /**
     * Taken from the rule's user when the test instance is built, so every helper and test uses
     * the same app.
     */
    private final AppController app = user.app;

    /**
     * Returns the first intent started for that service class since the last clear, or null if
     * there is none.
     */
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

        // Clears the earlier starts, so the ConnectionService found next comes from the drop.
        shadowOf(app).clearStartedServices();
        // mSocket is private; reflection reaches the live socket so it can be disconnected
        // directly.
        Field socket = AppController.class.getDeclaredField("mSocket");
        socket.setAccessible(true);
        ((Socket) socket.get(app)).disconnect(); // the connection drops
        Wait.until("the internet check", () -> started(ConnectionService.class) != null);
        assertFalse(app.isSocketConnected());
        // Runs the service with the intent the app started, so the app's own interval, ping
        // address and callback are used.
        Robolectric.buildService(ConnectionService.class, started(ConnectionService.class)).create().startCommand(0, 1);
        // Moves the main looper's clock 5 seconds ahead so the scheduled ping can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Wait.until("the socket back after the ping", app::isSocketConnected);
    }

    /**
     * The internet check's callback in a test: counts the pings answered.
     */
    public static class Pings implements ConnectionService.ConnectionServiceCallback {
        /**
         * The service is given only the class name, so the count lives in a static that the test
         * can read.
         */
        static final AtomicInteger answered = new AtomicInteger();

        @Override
        public void hasInternetConnection() {
            answered.incrementAndGet();
        }
    }

    @Test
    public void oneInternetCheckAtTheIntervalAskedUntilTheServiceEnds() throws Exception {
        // The static count survives earlier tests in the same JVM, so it is reset here.
        Pings.answered.set(0);
        Intent intent = new Intent(app, ConnectionService.class).putExtra(ConnectionService.TAG_INTERVAL, 2)
                .putExtra(ConnectionService.TAG_URL_PING, app.getString(R.string.url_address))
                .putExtra(ConnectionService.TAG_CALLBACK_NAME, Pings.class.getName());
        // Two starts with the same intent must still give one check per interval.
        ServiceController<ConnectionService> service = Robolectric.buildService(ConnectionService.class, intent)
                .create().startCommand(0, 1).startCommand(0, 2); // started twice
        // Each 2 seconds of looper time must add exactly one ping: 1 after the first pass, 2 after
        // the second.
        for (int n = 1; n <= 2; n++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            int pings = n;
            Wait.until("ping " + n, () -> Pings.answered.get() >= pings);
            // Gives a second, doubled ping time to land before the exact count is checked.
            Thread.sleep(500); // time for a ping too many
            assertEquals(n, Pings.answered.get());
        }
        service.destroy();
        // After destroy, 10 seconds of looper time, five intervals, must add no ping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Thread.sleep(500);
        assertEquals(2, Pings.answered.get());
    }

    /**
     * Counts threads whose names start with "Timer-", the default name java.util.Timer gives its
     * thread.
     */
    private static int heartbeatTimers() {
        int n = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-")) n++;
        }
        return n;
    }

    @Test
    public void theHeartbeatServiceStartedTwiceLeavesNoTimerWhenDestroyed() {
        // Timer threads left by other code are taken as the baseline.
        int before = heartbeatTimers();
        Robolectric.buildService(HeartBeatService.class).create().startCommand(0, 1).startCommand(0, 2).destroy();
        Wait.until("the heartbeat timers ended", () -> heartbeatTimers() == before);
    }

    /**
     * A logout shows as WelcomeScreen started from the application context and the session no
     * longer logged in.
     */
    private void awaitLogout() {
        Wait.until("the welcome screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(WelcomeScreen.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(user.session.getLoggedIn());
    }

    @Test
    public void heartbeatWithErr2LogsOutAndSigningUpAgainConnectsAfresh() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "phone-a");
        // The number logs in on another phone.
        String takeOver = "msisdn=" + URLEncoder.encode(user.me, "UTF-8") + "&DeviceId=phone-b";
        // The code issued to the other device is the one entered later on this phone.
        String code = Peer.post("9000/api/Login", takeOver).getString("code");
        user.logIn();

        AppController.connectSocket();
        awaitLogout();

        // The other phone, online as the number, goes offline; a friend's message is kept meanwhile.
        Peer friend = user.peer("1");
        // A socket under the user's own number connects and closes, so the friend sees it go
        // offline and the next message is kept.
        new Peer(user.me).close();
        friend.next("changeOnlineStatus", s -> "0".equals(s.optString("status")));
        friend.send(user.me, "k1", "0", "while away", null);

        // The user signs up again on this phone.
        VerifyPhoneNumber verify = Robolectric.setupActivity(VerifyPhoneNumber.class);
        // The country code 60 stands in for the first three characters of user.me, which the
        // number field leaves out.
        verify.countryCode.setText("60");
        verify.phoneNumber.setText(user.me.substring(3));
        shadowOf(verify).setCurrentFocus(verify.phoneNumber);
        verify.findViewById(R.id.okButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Wait.until("the server's answer to Login", () -> shadowOf(verify).peekNextStartedActivity() != null);
        SmsVerification sms = Robolectric.buildActivity(SmsVerification.class, shadowOf(verify).getNextStartedActivity()).setup().get();
        ((EditText) sms.findViewById(R.id.smsCode)).setText(code);
        sms.findViewById(R.id.verifyButton).performClick();
        Wait.until("the home screen", () -> shadowOf(sms).getNextStartedActivity() != null);

        friend.awaitOnline(user.me);
        // The message kept while the user was away must be the first one in the friend's chat
        // document.
        Wait.until("the kept message", () -> "while away".equals(app.getDbController()
                .retrieveAllMessages(app.findDocumentIdOfReceiver(friend.number)).get(0).get("message")));
        // The number is taken over again before the heartbeat below runs.
        Peer.post("9000/api/Login", takeOver);
        app.emitHeartbeat("1"); // the next heartbeat
        awaitLogout();
    }
}
