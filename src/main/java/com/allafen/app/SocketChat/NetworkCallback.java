package com.allafen.app.SocketChat;

import android.os.Message;

import java.io.Serializable;

/**
 * Told by KeepAliveHandler when a ping reached the server; travels in the message bundle.
 */
public interface NetworkCallback extends Serializable {

    void onComplete(Message message);
}
