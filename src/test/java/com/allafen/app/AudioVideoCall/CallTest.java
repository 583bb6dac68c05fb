/*
 * Robolectric tests that drive calls end to end over the app's socket. The User rule supplies the
 * app and its session. connect creates a peer client, logs the app in, opens its socket and waits
 * until the peer sees the app online; after that the peer emits or receives the call events.
 * Outgoing calls start from the call-log tab and are checked through the initiateCall the peer
 * receives. Incoming calls start from an initiateCall the peer emits. Each test ends by comparing
 * the stored call log, read through calls().
 */
package com.allafen.app.AudioVideoCall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.allafen.app.R;
import com.allafen.app.SocketChat.AppController;
import com.allafen.app.SocketChat.Peer;
import com.allafen.app.User;
import com.allafen.app.Wait;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Calls out and in against the server stand-in: the app is one user, a socket.io client the other.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

    @Rule
    public final User user = new User();
    private final AppController app = user.app;
    /**
     * other is me with "9" appended and is used as the peer's number; connect creates the peer
     * with the same suffix.
     */
    private final String me = user.me, other = me + "9";
    /**
     * Assigned by connect; send and every peer assertion need it, so connect must run first in
     * each test.
     */
    private Peer peer;

    /** The app logged in as me, the peer online as other, each seen by the server. */
    private void connect() throws Exception {
        // Order matters here: the peer exists before the app logs in and connects, and awaitOnline
        // waits until the peer sees me online, so events it emits afterwards can reach the app.
        peer = user.peer("9");
        user.logIn();
        AppController.connectSocket();
        peer.awaitOnline(me);
    }

    /**
     * Builds a payload addressed to me. For example, send("callEvent", id, "status", "Accept")
     * emits {to: me, call_id: id, status: "Accept"}.
     */
    private void send(String event, String callId, String key, String value) throws Exception {
        peer.emit(event, new JSONObject().put("to", me).put("call_id", callId).put(key, value));
    }

    /**
     * Flattens each stored call into "number receive_called type", for example other + " false
     * AUDIO CALL", so whole logs compare as lists.
     */
    private List<String> calls() {
        List<String> calls = new ArrayList<>();
        for (Map<String, Object> call : app.getDbController().getAllCalls(app.getCallDocId())) {
            calls.add(call.get("Phonenumber") + " " + call.get("receive_called") + " " + call.get("call_type"));
        }
        return calls;
    }

    /**
     * Checks that the started intent targets CallActivity, then builds that activity from it and
     * runs setup, which takes it through create, start and resume.
     */
    private CallActivity callScreen(Intent started) {
        assertEquals(CallActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(CallActivity.class, started).setup().get();
    }

    @Test
    public void callLogCallsOutAndTheCallScreenFollowsTheAnswer() throws Exception {
        connect();
        Map<String, String> earlier = new HashMap<>();
        earlier.put("Phonenumber", other);
        earlier.put("to_from", "Bea");
        // Setting DAY_OF_WEEK keeps the date within the current week, so the log row shows the
        // weekday name, Saturday, together with the 10:00 time.
        Calendar saturday = Calendar.getInstance();
        saturday.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
        earlier.put("time", new SimpleDateFormat("yyyy-MM-dd").format(saturday.getTime()) + " 10:00:00 UTC");
        earlier.put("receive_called", "false");
        earlier.put("call_type", "AUDIO CALL");
        app.getDbController().addNewCall(app.getCallDocId(), earlier);
        FragmentActivity home = Robolectric.setupActivity(FragmentActivity.class);
        CallFragment tab = new CallFragment();
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        // Runs pending main-looper work so the tab has bound its rows before the view lookups
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView log = (RecyclerView) tab.getView();
        assertEquals("Saturday,  10:00 AM", ((TextView) log.findViewById(R.id.timeingcall)).getText().toString());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

        // Audio: the peer accepts, then this side hangs up.
        log.findViewById(R.id.Statuscall).performClick();
        // The log row's status button opens a dialog. Its positive button starts an audio call,
        // with callType "0" checked next, and its negative button starts a video call, with
        // callType "1" checked further down.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JSONObject call = peer.next("initiateCall");
        assertEquals(me + " 0", call.getString("from") + " " + call.getString("callType"));
        CallActivity screen = callScreen(shadowOf(home).getNextStartedActivity());
        assertEquals("Bea", ((TextView) screen.findViewById(R.id.tvCallerName)).getText().toString());
        send("callEvent", call.getString("call_id"), "status", "Accept");
        TextView stopWatch = (TextView) screen.findViewById(R.id.tvStopWatch);
        // The stopwatch shows 00:00:00 only once the Accept has come back over the socket, so this
        // wait keeps the mute and speaker clicks after the call is on.
        Wait.until("the call on", () -> "00:00:00".equals(stopWatch.getText().toString()));
        screen.findViewById(R.id.mute).performClick();
        screen.findViewById(R.id.speaker).performClick();
        // Checked through the system AudioManager, so the buttons must change the device's audio
        // state, not just their own look.
        assertTrue(audio.isMicrophoneMute() && audio.isSpeakerphoneOn());
        screen.findViewById(R.id.diconnect_btn).performClick();
        // Hanging up must send callEnd with the same call id to the peer and close the screen.
        assertEquals(call.getString("call_id"), peer.next("callEnd").getString("call_id"));
        assertTrue(screen.isFinishing());

        // Video: the peer rejects.
        log.findViewById(R.id.Statuscall).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        call = peer.next("initiateCall");
        assertEquals("1", call.getString("callType"));
        screen = callScreen(shadowOf(home).getNextStartedActivity());
        screen.findViewById(R.id.camera).performClick();
        send("callEvent", call.getString("call_id"), "status", "Reject");
        CallActivity video = screen;
        Wait.until("the call screen closed", video::isFinishing);

        // The seeded entry plus one row per call placed: both outgoing calls have receive_called
        // false, and the rejected video call is still logged, as VIDEO CALL.
        assertEquals(List.of(other + " false AUDIO CALL", other + " false AUDIO CALL", other + " false VIDEO CALL"), calls());
    }

    /**
     * The app is expected to start IncomingCallScreen from the application context. The wait uses
     * peekNextStartedActivity so it does not consume the intent, and getNextStartedActivity then
     * takes it.
     */
    private IncomingCallScreen ringing(String callId, String callType) throws Exception {
        peer.emit("initiateCall", new JSONObject().put("to", me).put("call_id", callId)
                .put("callType", callType));
        Wait.until("the incoming call", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(IncomingCallScreen.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(IncomingCallScreen.class, started).setup().get();
    }

    @Test
    public void incomingCallRingsAndIsAcceptedOrRejected() throws Exception {
        connect();
        Map<String, String> contact = new HashMap<>();
        contact.put("contactUid", other);
        contact.put("contactName", "Al");
        // Storing other as a contact named Al is what the incoming screen's caller-name assertion
        // relies on.
        app.getDbController().addNewFriend(app.getContactsDocId(), Collections.singletonList(contact));

        // Registers the default ringtone URI with ShadowMediaPlayer and sets the ring volume to 5,
        // so the incoming screen's ringtone can play and isPlaying holds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(
                RingtoneManager.TYPE_RINGTONE)), new ShadowMediaPlayer.MediaInfo());
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Call id other + "1" with callType "0" is rung as an audio call.
        IncomingCallScreen incoming = ringing(other + "1", "0");
        assertEquals("Al", ((TextView) incoming.findViewById(R.id.tvCallerName)).getText().toString());
        assertEquals("Audio Call", ((TextView) incoming.findViewById(R.id.tvAudioVideoCall)).getText().toString());
        assertTrue(incoming.ringtone.isPlaying());
        incoming.findViewById(R.id.btAcceptCall).performClick();
        assertEquals("Accept", peer.next("callEvent").getString("status"));
        CallActivity screen = callScreen(shadowOf(incoming).getNextStartedActivity());
        // Once the call is accepted from the ringing screen, the call screen starts already
        // connected, so no wait is needed before reading the stopwatch.
        assertEquals("00:00:00", ((TextView) screen.findViewById(R.id.tvStopWatch)).getText().toString());
        // The peer ends the call; call_id appears both as the id and as the extra field, with the
        // same value.
        send("callEnd", other + "1", "call_id", other + "1");
        Wait.until("the call ended", screen::isFinishing);

        // A second call, with id other + "2" and callType "1", shows as a video call and is
        // rejected while ringing.
        incoming = ringing(other + "2", "1");
        assertEquals("Video Call", ((TextView) incoming.findViewById(R.id.tvAudioVideoCall)).getText().toString());
        incoming.findViewById(R.id.btRejectCall).performClick();
        assertEquals("Reject", peer.next("callEvent").getString("status"));
        assertTrue(incoming.isFinishing());

        // Incoming calls are logged with receive_called true, one row each, whether accepted or
        // rejected.
        assertEquals(List.of(other + " true AUDIO CALL", other + " true VIDEO CALL"), calls());
    }
}
