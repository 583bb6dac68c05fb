package com.allafen.app.SocketChat;

/**
 * A chat message waiting in the notification ("chatNotificationArray"): its sender and text.
 */
public class ChatNotificationPojo {

    public String from;
    public String message;
}
