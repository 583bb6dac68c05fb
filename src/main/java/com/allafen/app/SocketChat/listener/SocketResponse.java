/*
 * Lets a socket listener or task accept the callback that receives its parsed responses.
 */
package com.allafen.app.SocketChat.listener;

public interface SocketResponse {

    void iniSocketResponseCallback(SocketResponseCallback callback);
    
}
