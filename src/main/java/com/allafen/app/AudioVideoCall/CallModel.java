package com.allafen.app.AudioVideoCall;

import java.util.Map;

/**
 * One call record of the call document (keys as CallAdapter and IncomingCallScreen store them).
 */
public class CallModel {

    private final Map<String, Object> call;

    public CallModel(Map<String, Object> call) {
        this.call = call;
    }

    private String get(String key) {
        Object value = call.get(key);
        return value == null ? null : value.toString();
    }

    public String getNumber() {
        return get("Phonenumber");
    }

    public String getToFrom() {
        return get("to_from");
    }

    public String getPictureUrl() {
        return get("pictureUrl");
    }

    /**
     * "true" for a call this user got, "false" for one it made.
     */
    public String getReceiveCalled() {
        return get("receive_called");
    }

    public String getTime() {
        return get("time");
    }

    public String getCallType() {
        return get("call_type");
    }
}
