/*
 * Static helper that reports whether the device has a mobile or Wi-Fi connection, based on the
 * active network reported by ConnectivityManager.
 */
package com.allafen.app.Utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil
{
    private static final Logger LOGGER = Logger.getLogger(NetworkUtil.class);

    private NetworkUtil()
    {

    }

    /**
     * Returns false when the connectivity service or the active network is missing, or when the
     * active network is of any type other than mobile or Wi-Fi. Example: an active Wi-Fi network
     * that is still connecting gives true, since isConnectedOrConnecting counts that state.
     */
    public static boolean isNetworkAvailable(Context mContext)
    {
        boolean isNetworkAvailable = false;
        ConnectivityManager mConnectivityManager = (ConnectivityManager)
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        if(mConnectivityManager != null)
        {
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null)
            {
                switch (mNetworkInfo.getType())
                {
                    case ConnectivityManager.TYPE_MOBILE:
                    case ConnectivityManager.TYPE_WIFI:
                        LOGGER.info("network info : " + mConnectivityManager.getActiveNetworkInfo().getType()
                                + " : has network : " + mNetworkInfo.isConnectedOrConnecting());
                        isNetworkAvailable = mNetworkInfo.isConnectedOrConnecting();
                        break;

                    default:
                        break;
                }
            }
        }

        return isNetworkAvailable;
    }
}
