package com.allafen.app.SocketChat;

/**
 * An entry of the waiting chat notifications ("chatNotificationArray"); ChatList names it to
 * write the list empty, and the entries themselves are kept as maps {from, message}.
 */
public class ChatNotificationPojo {
}
