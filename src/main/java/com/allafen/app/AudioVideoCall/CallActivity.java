package com.allafen.app.AudioVideoCall;

import android.app.Fragment;
import android.media.AudioManager;
import android.os.Bundle;

import com.allafen.app.SocketChat.AppController;
import com.allafen.app.Utilities.BaseActivity;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import org.json.JSONObject;

/**
 * The call screen: AudioCallFragment or VideoCallFragment (callType "1"). Extras: CallerId (who
 * called), peer (the other side), call_id, callType. Calls carry signalling only here: mute and
 * speaker set the audio route, and there is no camera to switch.
 */
public class CallActivity extends BaseActivity implements AudioCallFragment.OnCallEvents,
        VideoCallFragment.OnCallEvents {

    private final Bus bus = AppController.getBus();
    private String callId, peer;
    private boolean connected;
    private VideoCallFragment videoFragment;
    private AudioManager audioManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callId = getIntent().getStringExtra("call_id");
        peer = getIntent().getStringExtra("peer");
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        Fragment fragment = "1".equals(getIntent().getStringExtra("callType"))
                ? (videoFragment = new VideoCallFragment()) : new AudioCallFragment();
        getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        bus.register(this);
    }

    /**
     * The one called opens this screen on accepting, so the call is on (once the fragment's views
     * exist).
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (peer.equals(getIntent().getStringExtra("CallerId"))) {
            onConnected();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bus.unregister(this);
    }

    private void onConnected() {
        connected = true;
        if (videoFragment != null) {
            videoFragment.hideCloudLayout();
            VideoCallFragment.startStopWatch();
        } else {
            AudioCallFragment.startStopWatch();
        }
    }

    /**
     * The other side's answer (CallEventStatusListener): Accept starts the call; Reject, or the
     * end of the call, closes the screen.
     */
    @Subscribe
    public void getMessage(JSONObject object) {
        if (object.optString("eventName").contentEquals("CallEvent2")) {
            if (object.optString("status").contentEquals("Accept")) {
                onConnected();
            } else {
                finish();
            }
        }
    }

    /**
     * Before the answer, hanging up rejects the call, which stops the ringing on the other side.
     */
    @Override
    public void onCallHangUp() {
        if (connected) {
            CallingApis.sendCallEndEvent(this, peer, callId);
        } else {
            CallingApis.sendCallEvent(this, "Reject", peer, callId);
        }
        finish();
    }

    @Override
    public void onMute() {
        audioManager.setMicrophoneMute(!audioManager.isMicrophoneMute());
    }

    @Override
    public void onSpeaker() {
        audioManager.setSpeakerphoneOn(!audioManager.isSpeakerphoneOn());
    }

    @Override
    public void onCameraSwitch() {
        // No camera is open: calls carry no media here.
    }
}
