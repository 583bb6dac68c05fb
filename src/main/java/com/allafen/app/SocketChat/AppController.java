package com.allafen.app.SocketChat;

import android.app.Application;
import android.content.Context;

/**
 * The application: holds the app-wide state that the screens, services and socket listeners share.
 */
public class AppController extends Application {

    private static AppController mInstance;

    public static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        mContext = getApplicationContext();
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }
}
