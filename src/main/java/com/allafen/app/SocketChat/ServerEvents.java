/*
 * Maps each socket event the chat uses to its name on the wire, which here equals the constant's
 * own name. Callers compare incoming event names against value and pass value to emit.
 */
package com.allafen.app.SocketChat;

/**
 * The socket events the app emits and listens to; value is the event's name on the wire.
 */
public enum ServerEvents {

    connect("connect"),
    disconnect("disconnect"),
    changeSt("changeSt"),
    getHeartbeat("getHeartbeat"),
    changeOnlineStatus("changeOnlineStatus"),
    typing("typing"),
    getCurrentTimeStatus("getCurrentTimeStatus"),
    messageAck("messageAck"),
    getMessageResponseFromServer("getMessageResponseFromServer"),
    doubleTick("doubleTick"),
    acknowledgementHistory("acknowledgementHistory"),
    broadCastProfile("broadCastProfile"),
    updatedUserDetails("updatedUserDetails"),
    sendMessageToServer("sendMessageToServer"),
    /**
     * Used instead of sendMessageToServer whenever the chat is a group, for both text and
     * forwarded media.
     */
    group("group"),
    chatHistory("chatHistory"),
    initiateCall("initiateCall"),
    callEvent("callEvent"),
    callEnd("callEnd"),
    checkLiveCall("checkLiveCall");

    public final String value;

    ServerEvents(String value) {
        this.value = value;
    }
}
