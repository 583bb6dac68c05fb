/*
 * Receives a parsed response together with the name of the server event it came from.
 */
package com.allafen.app.SocketChat.listener;

import org.json.JSONException;
import org.json.JSONObject;

public interface SocketResponseCallback {

    void onHandleJSONObjectResponse(String eventName, JSONObject jsonObject) throws JSONException;
}
