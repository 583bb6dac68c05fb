package com.allafen.app.SocketChat;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

/**
 * The application: holds the app-wide state that the screens, services and socket listeners share.
 */
public class AppController extends Application {

    public static final String TAG = AppController.class.getSimpleName();

    private static AppController mInstance;

    public static Context mContext;

    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        mContext = getApplicationContext();
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    /**
     * The server's host: the system property allafen.server.host, else the address the code names.
     */
    public static String serverHost() {
        return System.getProperty("allafen.server.host", com.allafen.app.Utilities.Common.BASE_URL);
    }

    /**
     * Points a URL at the server's host; the code names the server as http://203.0.113.x:PORT/.
     */
    public static String serverUrl(String url) {
        return url.replaceFirst("^http://203\\.0\\.113\\.\\d+:", "http://" + serverHost() + ":");
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            HurlStack stack = new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String originalUrl) {
                    return serverUrl(originalUrl);
                }
            });
            mRequestQueue = new RequestQueue(new DiskBasedCache(getCacheDir()), new BasicNetwork(stack));
            mRequestQueue.start();
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    public SharedPreferences getSharedPreferencesMgr(String name) {
        return getSharedPreferences(name, MODE_PRIVATE);
    }
}
