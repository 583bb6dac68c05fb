package com.allafen.app.SocketChat;

import android.app.Activity;

import com.allafen.app.SocketChat.listener.SocketResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen's receiver of socket events, set on every listener by
 * AppController.initSocketHandlerInstance. execute runs on the thread that delivered the event.
 */
public abstract class SocketResponseHandler implements SocketResponseCallback {

    protected Activity activity;

    public SocketResponseHandler(Activity activity) {
        this.activity = activity;
    }

    public abstract void execute(String event, JSONObject jsonObject) throws JSONException;

    @Override
    public void onHandleJSONObjectResponse(String eventName, JSONObject jsonObject) throws JSONException {
        execute(eventName, jsonObject);
    }
}
