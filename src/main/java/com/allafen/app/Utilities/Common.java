/*
 * Collects the server addresses, API endpoint URLs and preference key names the app uses, plus one
 * helper that opens a private SharedPreferences file. Endpoint constants are built by appending a
 * path to MAIN_LINK, so changing SERVER_HOST moves them all together.
 */
package com.allafen.app.Utilities;

import android.content.Context;
import android.content.SharedPreferences;

@SuppressWarnings("unused")
public class Common {

   /**
    * Shared mutable static with no default; it stays null until some caller assigns it.
    */
   public static String callerName;
    /*server url*/

    public static final String SERVER_HOST = "203.0.113.10";
    public static final String MAIN_LINK = "http://" + SERVER_HOST + ":9000/api/";
    /**
     * Chat connections use port 9001 on the same host, while REST calls go through port 9000 under
     * the api path.
     */
    public static final String CHAT_SERVER_URL = "http://" + SERVER_HOST+":9001";
    public static final String GET_CHATHISTORY= MAIN_LINK + "GetMessages";
    public static final String GET_ACKNOWLEDGEMENT= MAIN_LINK + "GetMessageAcks";
    public static final String CREATE_USER_ID= MAIN_LINK + "allafen/myUserId";
    public static final String DELETE_DOWNLOAD= MAIN_LINK + "deleteImage";
    public static final String TERMS="http://www.policy-host.example/allafen_policy.html";
    public static final String VERIFY_NUMBER_REQUEST = MAIN_LINK+"Login";

    public static final String VERIFY_SMS_CODE = MAIN_LINK + "VerifyMsisdn";

    public static final String UPDATE_PROFILE = MAIN_LINK + "allafen/updateProfile";

    public static final String ADD_CONTACT_QR = MAIN_LINK + "allafen/updateFriendsWithQR";

    public static final String ADD_CONTACT_ID = MAIN_LINK + "allafen/updateFriendsWithID";

    /**
     * Ends with a slash, so a path segment can be appended directly.
     */
    public static final String GET_FRIENDS = MAIN_LINK + "allafen/getFriends/";

    public static final String UPLOAD_IMAGE = MAIN_LINK + "UploadImage";

    public static final String GET_CALLHISTORY= MAIN_LINK + "getCallHistory";
    public static final String DELETE_CALL= MAIN_LINK + "deleteCallDetail";
    public static final String TAG = "allafen";

    public static final String UPDATE_STATUS=MAIN_LINK+"UpdateStatus";
    public static final String UPDATE_DATA=MAIN_LINK+"UpdateData";

    public static final String DONATION_MODULE="DONATION_MODULE";
    public static final String WALLET_AMOUNT_KEY="WALLET";
    public static final String NO_OF_STEP_KEY="STEP_COUNT";
    public static final String TIMELINE_KEY="TIMELINE";
    /**
     * Written out as a literal rather than built from SERVER_HOST, so it does not follow changes
     * to that constant.
     */
    public static final String DONATION_LINK= "http://203.0.113.10:9000/api/";


    public static final String TOTAL_WALLET_AMOUNT_KEY = "TOTAL_WALLET_AMOUNT";

    /**
     * Opens the private preferences file named username, which is a different file from the one
     * SessionManager uses, so values are not shared between them.
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("username", Context.MODE_PRIVATE);
    }
}
