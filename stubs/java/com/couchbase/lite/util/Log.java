// Stand-in for Couchbase Lite's Log (no registry serves Couchbase Lite for Android here): hands
// each call on to android.util.Log.
package com.couchbase.lite.util;

public class Log {

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }
}
