/*
 * Keeps one shared ChatMessageManager whose AllafenDBHelper is built from the Context passed to
 * the first init call. getInstance returns null until init has run, and later init calls keep the
 * first instance.
 */
package com.allafen.app.db;

import android.content.Context;

import com.allafen.app.Utilities.Logger;

public class ChatMessageManager extends BaseManager {
    private final static Logger LOGGER = Logger.getLogger(ChatMessageManager.class);

    private AllafenDBHelper helper;
    private static ChatMessageManager instance;

    public static void init(Context ctx) {
        if (null == instance) {
            instance = new ChatMessageManager(ctx);
        }
    }

    public static ChatMessageManager getInstance() {
        return instance;
    }


    public ChatMessageManager(Context ctx) {
        helper = new AllafenDBHelper(ctx);
    }

    private AllafenDBHelper getHelper() {
        return helper;
    }
}
