package com.allafen.app.SocketChat;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;

import com.allafen.app.Utilities.Logger;

import java.io.Serializable;

/**
 * Service which periodically checks the internet connectivity.
 */
public class ConnectionService extends Service implements NetworkCallback {
    private static final Logger LOGGER = Logger.getLogger(ConnectionService.class);

    public static String TAG_URL_PING = "url_ping";
    // Ping interval in seconds
    public static String TAG_INTERVAL = "interval";

    public static String TAG_CALLBACK_NAME = "activity_name";

    /**
     * Created by reflection from the class name passed in the start intent.
     */
    private ConnectionServiceCallback mConnectionServiceCallback;

    private String urlTarget;

    //handler to send message
    private KeepAliveHandler mKeepAliveHandler;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        stopSelf();
    }

    /**
     * Called from KeepAliveHandler's worker thread after a successful ping. It queues the next
     * ping, so the checks keep repeating only while pings succeed.
     */
    @Override
    public void onComplete(Message message) {
        LOGGER.info("onComplete(Message message) : START");

        // A ping still running when the service was destroyed ends the chain.
        if (mKeepAliveHandler == null) return;

        // A copy is queued rather than the message being handled. The copy keeps what = 0, so it
        // is handled as FIRST_KEEP_ALIVE again.
        Message cloneMessage = new Message();
        cloneMessage.copyFrom(message);

        Bundle mBundle = message.getData();
        mBundle.putSerializable("callback", this);
        mBundle.putString("urltarget", urlTarget);
        cloneMessage.setData(mBundle);


        // onStartCommand stored the intent's interval under TAG_INTERVAL, so repeat pings keep it.
        sendMessage(message.getData().getInt(TAG_INTERVAL, 5), cloneMessage);

        //Finally send callback
        mConnectionServiceCallback.hasInternetConnection();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LOGGER.info("onStartCommand(Intent intent, int flags, int startId) : START");

        // A null intent schedules nothing and leaves the callback unset.
        if (intent != null) {
            this.urlTarget = intent.getStringExtra(TAG_URL_PING);

            Bundle mBundle = intent.getExtras();
            mConnectionServiceCallback = getServiceCallback(intent);

            int keepAliveInterval = intent.getIntExtra(TAG_INTERVAL, 5);

            // A new Message has what = 0, which KeepAliveHandler treats as FIRST_KEEP_ALIVE.
            Message message = new Message();
            mBundle.putInt(TAG_INTERVAL, keepAliveInterval);
            // KeepAliveHandler reads "callback" and "urltarget" from this bundle. It pings the
            // URL the intent names.
            mBundle.putSerializable("callback", this);
            mBundle.putString("urltarget", urlTarget);
            message.setData(mBundle);

            sendMessage(keepAliveInterval, message);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Instantiates the class named by TAG_CALLBACK_NAME through its no-argument constructor.
     * Returns null if that fails.
     */
    private ConnectionServiceCallback getServiceCallback(Intent mIntent) {
        String callbackClassName = mIntent.getStringExtra(TAG_CALLBACK_NAME);

        try {
            return (ConnectionServiceCallback) Class.forName(callbackClassName).newInstance();
        } catch (InstantiationException e) {
            LOGGER.error(e.getMessage(), e);
        } catch (IllegalAccessException e) {
            LOGGER.error(e.getMessage(), e);
        } catch (ClassNotFoundException e) {
            LOGGER.error(e.getMessage(), e);
        }

        return null;
    }

    /**
     * The handler is created on the main looper the first time it is needed. The interval is in
     * seconds, so 5 becomes a 5000 ms delay.
     */
    private synchronized void sendMessage(int keepAliveInterval, Message message) {
        if (mKeepAliveHandler == null) {
            mKeepAliveHandler = new KeepAliveHandler(getMainLooper());
        }

        // A check still queued is replaced, so repeated starts keep one chain of pings.
        mKeepAliveHandler.removeMessages(KeepAliveConstants.FIRST_KEEP_ALIVE);
        mKeepAliveHandler.sendMessageDelayed(message, keepAliveInterval * 1000);

        LOGGER.info("sending message : with interval : " + keepAliveInterval);
    }

    @Override
    public synchronized void onDestroy() {
        if (mKeepAliveHandler != null) mKeepAliveHandler.removeCallbacksAndMessages(null);
        mKeepAliveHandler = null;

        super.onDestroy();
    }


    /**
     * Serializable so it can travel with the service through the message bundle.
     */
    public interface ConnectionServiceCallback extends Serializable {
        void hasInternetConnection();
    }
}
