/*
 * Static helpers that read device facts from an Android Context: telephony identifiers through
 * TelephonyManager, the configured locale and its language from the resources, and whether an
 * active network is usable. Each call looks up its system service afresh, so nothing is cached
 * between calls.
 */
package com.allafen.donation.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class PhoneUtils {

    private PhoneUtils() {
        // This class is non instantiable
        throw new AssertionError();
    }

    public static String getIMEI(Context ctx) {
        TelephonyManager teleMngr = (TelephonyManager) ctx
                .getSystemService(Context.TELEPHONY_SERVICE);
        return teleMngr.getDeviceId();
    }

    public static String getPhoneNumber(Context ctx) {
        TelephonyManager tMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        return tMgr.getLine1Number();
    }

    public static String getCurrentLanguage(Context ctx) {
        Locale locale = ctx.getResources().getConfiguration().locale;
        return locale.getLanguage();
    }

    public static Locale getCurrentLocale(Context ctx) {
        return ctx.getResources().getConfiguration().locale;
    }

    public static boolean hasDataConnectivity(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // True only when an active network exists and reports both available and connected or
        // connecting; with no active network the null check yields false.
        return (activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnectedOrConnecting());
    }
}
