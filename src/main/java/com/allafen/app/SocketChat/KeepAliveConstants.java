/*
 * Message what codes. KeepAliveHandler acts only on FIRST_KEEP_ALIVE.
 */
package com.allafen.app.SocketChat;

public class KeepAliveConstants {
    public static final int FIRST_KEEP_ALIVE = 0;
    public static final int SECOND_KEEP_ALIVE = 1;

    private KeepAliveConstants() {
        //will not be used
    }
}
