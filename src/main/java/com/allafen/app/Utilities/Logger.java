/*
 * Wraps android.util.Log with a per-instance tag taken from a class's simple name. Each level has
 * two forms: the one-argument form always logs under the instance tag, while the form taking a tag
 * logs only when both the static DEBUGGABLE switch and the instance debuggable flag are true, and
 * falls back to the instance tag when the given tag is empty.
 */
package com.allafen.app.Utilities;

import android.util.Log;

public class Logger {

    /**
     * Global switch read by every tag-taking method, so flipping it affects all Logger instances
     * at once.
     */
    public static boolean DEBUGGABLE = true;

    private String       TAG         = Logger.class.getSimpleName();
    private boolean      debuggable  = true;

    /**
     * Creates a new Logger on each call; nothing is cached, so two calls for the same class give
     * different instances.
     */
    public static synchronized <T> Logger getLogger(Class<T> classType) {
        return new Logger(classType);
    }

    public <T> Logger(Class<T> classType) {
        this(classType.getSimpleName());
    }

    private Logger(String TAG)
    {
        // Keeps the default tag, Logger's own simple name, when TextUtil.isNullOrEmpty returns
        // true for the given name.
        if(!TextUtil.isNullOrEmpty(TAG) && TAG.length() > 0)
            this.TAG = TAG;

    }

    public void debug(String message) {
        Log.d(TAG, message);
    }

    /**
     * The TAG parameter shadows the field; when TextUtil.isNullOrEmpty returns true for it, the
     * one-argument overload logs under the instance tag instead.
     */
    public void debug(String TAG, String message) {
        if (debuggable && DEBUGGABLE) {
            if(!TextUtil.isNullOrEmpty(TAG))
            {
                Log.d(TAG, message);
            }

            else
                debug(message);
        }

    }

    public void info(String message) {
        Log.i(TAG, message);
    }

    public void info(String TAG, String message) {
        if (debuggable && DEBUGGABLE) {
            if(!TextUtil.isNullOrEmpty(TAG))
            {
                Log.i(TAG, message);
            }
            else
                info(message);
        }

    }

    public void warn(String message) {
        Log.w(TAG, message);
    }

    public void warn(String TAG, String message) {
        if (debuggable && DEBUGGABLE) {
            if(!TextUtil.isNullOrEmpty(TAG))
            {
                Log.w(TAG, message);
            }

            else
                warn(message);
        }

    }

    public void verbose(String message) {
        Log.v(TAG, message);
    }

    public void verbose(String TAG, String message) {
        if (debuggable && DEBUGGABLE) {
            if(!TextUtil.isNullOrEmpty(TAG))
            {
                Log.v(TAG, message);
            }
            else
                verbose(message);
        }

    }

    public void error(String message, Throwable e) {
        Log.e(TAG, message, e);
    }

    public void error(String TAG, String message, Throwable e) {
        if (debuggable && DEBUGGABLE) {
            if(!TextUtil.isNullOrEmpty(TAG))
            {
                Log.e(TAG, message, e);
            }
            else
                error(message, e);
        }

    }

    /**
     * Returns debuggable for this logger
     * @return debuggable
     */
    public boolean isDebuggable() {
        return debuggable;
    }

    /**
     * Sets debuggable for this logger to specified value
     * @param debuggable the debuggable to set
     */
    public void setDebuggable(boolean debuggable) {
        this.debuggable = debuggable;
    }

}
