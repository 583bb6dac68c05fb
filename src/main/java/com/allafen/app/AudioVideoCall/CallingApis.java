package com.allafen.app.AudioVideoCall;

import android.content.Context;
import android.content.Intent;

import com.allafen.app.SocketChat.AppController;
import com.allafen.app.SocketChat.ServerEvents;
import com.allafen.app.Utilities.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Call signalling over the chat socket, and the screens it opens. The other side gets each event
 * from the server: initiateCall {from, to, call_id, callType}, callEvent {from, to, call_id,
 * status}, callEnd {from, to, call_id}; checkLiveCall {from} is answered with the live call.
 */
public class CallingApis {

    private static final Logger LOGGER = Logger.getLogger(CallingApis.class);

    /**
     * The call whose incoming screen was opened last; a second report of it (socket, push or
     * live-call check) opens nothing.
     */
    private static String shownCallId;

    /**
     * Calls the number: callType "0" audio, "1" video. The call screen waits for the answer.
     */
    public static void initiateCall(Context ctx, String to, String callType) {
        String me = AppController.getInstance().userIdSession;
        String callId = me + System.currentTimeMillis();
        AppController.getInstance().emitFrom(ServerEvents.initiateCall.value, "to", to, "call_id", callId, "callType", callType);
        ctx.startActivity(callScreen(ctx, callType, callId, me).putExtra("peer", to));
    }

    /**
     * Opens the call screen for a call the caller made and this user accepted.
     */
    public static void startCall(Context ctx, String callType, String callId, String callerId) {
        ctx.startActivity(callScreen(ctx, callType, callId, callerId).putExtra("peer", callerId));
    }

    /**
     * status: "Accept" or "Reject".
     */
    public static void sendCallEvent(Context ctx, String status, String to, String callId) {
        AppController.getInstance().emitFrom(ServerEvents.callEvent.value, "to", to, "call_id", callId, "status", status);
    }

    public static void sendCallEndEvent(Context ctx, String to, String callId) {
        AppController.getInstance().emitFrom(ServerEvents.callEnd.value, "to", to, "call_id", callId);
    }

    /**
     * Asks the server for the call this user is in; GetCallStatusEventListener takes the answer.
     */
    public static void checkForLiveCall(Context ctx) {
        AppController.getInstance().emitFrom(ServerEvents.checkLiveCall.value);
    }

    /**
     * Opens IncomingCallScreen for a call {from, call_id, callType}; anything else opens nothing.
     */
    public static void openIncomingCallScreen(String json, Context ctx) {
        try {
            JSONObject call = new JSONObject(json);
            String callId = call.getString("call_id");
            if (callId.equals(shownCallId)) {
                return;
            }
            shownCallId = callId;
            Intent intent = new Intent(ctx, IncomingCallScreen.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("call_id", callId);
            intent.putExtra("call_from", call.getString("from"));
            intent.putExtra("callType", call.getString("callType"));
            ctx.startActivity(intent);
        } catch (JSONException e) {
            LOGGER.debug("no call in " + json);
        }
    }

    private static Intent callScreen(Context ctx, String callType, String callId, String callerId) {
        return new Intent(ctx, CallActivity.class).putExtra("callType", callType)
                .putExtra("call_id", callId).putExtra("CallerId", callerId);
    }
}
