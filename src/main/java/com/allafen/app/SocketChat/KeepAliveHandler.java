/*
 * Runs connectivity checks for ConnectionService on the looper it is given. For a FIRST_KEEP_ALIVE
 * message, it reads the callback and target from the message bundle. If the network is available,
 * it starts a thread that connects to AppController.serverUrl(urlTarget). A 200 or 503 response
 * passes a copy of the message to the callback's onComplete, which schedules the next check.
 * Before each message is handled, dispatchMessage interrupts and drops the previous check thread.
 * The remaining overrides only log.
 */
package com.allafen.app.SocketChat;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.allafen.app.Utilities.Logger;
import com.allafen.app.Utilities.NetworkUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class KeepAliveHandler extends Handler {
    private static final Logger LOGGER = Logger.getLogger(KeepAliveHandler.class);
    /**
     * The most recent ping thread. It is set in handleMessage and cleared in dispatchMessage, both
     * on the looper thread.
     */
    private Thread mCheckThread;

    public KeepAliveHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(final Message msg) {
        super.handleMessage(msg);

        switch (msg.what) {
            case KeepAliveConstants.FIRST_KEEP_ALIVE: {

                final NetworkCallback mCallback =  (NetworkCallback)msg.getData().getSerializable("callback");
                // The same "callback" object is read a second time as a ConnectionService, so it
                // must be one. Its context is needed for the network check.
                final ConnectionService mConnectionService = (ConnectionService)msg.getData().getSerializable("callback");
                final String urlTarget = msg.getData().getString("urltarget");
                // The looper recycles msg once this returns, so the ping thread reports a copy.
                final Message copy = Message.obtain(msg);
                LOGGER.info("URL target connection : " + urlTarget + " : connection service : " + (mConnectionService != null));

                // With no network, no thread starts and onComplete is never called. The chain of
                // pings stops until something sends a new message.
                if (NetworkUtil.isNetworkAvailable(mConnectionService.getApplicationContext())) {
                    mCheckThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            int response = -1;
                            try {
                                URL mUrl = new URL(AppController.serverUrl(urlTarget));
                                HttpURLConnection mConnection = (HttpURLConnection) mUrl.openConnection();

                                // The connect timeout is 5 s. Reading the response code blocks
                                // until headers arrive.
                                mConnection.setConnectTimeout(5000);
                                mConnection.connect();

                                response = mConnection.getResponseCode();
                                mConnection.disconnect();

                                // Both 200 and 503 count as reaching the server. Any other code,
                                // or an IOException, ends the chain without a callback.
                                switch (response) {
                                    case 200:
                                    case 503:
                                        //After task is completed inform in callback
                                        mCallback.onComplete(copy);
                                        break;
                                    default:
                                        break;
                                }
                            } catch (MalformedURLException e) {
                                LOGGER.error("Malformed : " + e.getMessage(), e);
                            } catch (IOException e) {
                                LOGGER.error("Unable to connect : " + e.getMessage(), e);
                            }
                        }
                    });
                    mCheckThread.start();
                }
                break;

            }
            default:
                break;
        }
    }

    @Override
    public void dispatchMessage(Message msg) {
        LOGGER.info("dispatchMessage(Message msg) : START");

        // At most one check thread is tracked. A new message interrupts the running thread and
        // forgets it before the message is handled.
        if (mCheckThread != null && mCheckThread.isAlive()) {
            mCheckThread.interrupt();
            mCheckThread = null;
        }

        super.dispatchMessage(msg);
    }

    @Override
    public String getMessageName(Message message) {
        LOGGER.info("getMessageName(Message message) : START");

        return super.getMessageName(message);
    }

    @Override
    public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
        LOGGER.info("sendMessageAtTime(Message msg, long uptimeMillis) :START");

        return super.sendMessageAtTime(msg, uptimeMillis);
    }

}
