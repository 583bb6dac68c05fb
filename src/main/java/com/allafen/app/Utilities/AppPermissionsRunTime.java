/*
 * Checks app-defined permission constants against what the Android runtime has granted and, from
 * API level M on, asks the user for any that are still missing. checkPermission maps each constant
 * to a manifest permission string and hands it to addPermission, which appends it to a static list
 * only when it is not yet granted; that list then becomes the request array. The lists are static
 * and reused by every call, so their contents belong to the latest call only.
 */
package com.allafen.app.Utilities;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public class AppPermissionsRunTime {

    /**
     * Permissions found missing during the current checkPermission call; created on first use and
     * cleared at the start of each later call, so entries from an earlier call are gone before new
     * ones are added.
     */
    private static ArrayList<String> requiredPermissionsList = null;
    private static ArrayList<String> requiredPermissionMsgs = null;


    /**
     * WRITE_EXTERNAL_STORAGE and RECORD_AUDIO have no case in checkPermission, so passing them
     * adds nothing; the storage and audio permissions are reached through
     * PERMISSION_WRITE_EXTERNAL_STORAGE and Record_Audio.
     */
    public enum MyPermissionConstants {
        PERMISSION_READ_PHONE_STATE, PERMISSION_CALL, PERMISSION_ACCESS_FINE_LOCATION, PERMISSION_ACCESS_COARSE_LOCATION,
        PERMISSION_CAMERA, PERMISSION_WRITE_EXTERNAL_STORAGE, PERMISSION_READ_EXTERNAL_STORAGE,
        PERMISSION_SEND_SMS, PERMISSION_READ_SMS,PERMISSION_RECEIVE_SMS,PERMISSSION_READ_CALENDAR,
        PERMISSION_WRITE_CALENDAR,PERMISSSION_READ_CONTACTS,PERMISSION_WRITE_CONTACTS,WAKE_LOCK,
        Record_Audio,Record_setting,CHANGE_NETWORK_STATE,WRITE_SETTINGS,WRITE_EXTERNAL_STORAGE,RECORD_AUDIO
    }

    /**
     * Returns true when every mapped permission is already granted, or when the list is null or
     * empty. Example: passing PERMISSION_CAMERA and PERMISSSION_READ_CONTACTS with only the camera
     * granted puts READ_CONTACTS in the list, sends one request with requestCode, and returns
     * false; the user's answer arrives later in the activity's permission-result callback, not
     * here.
     */
    public static boolean checkPermission(Activity mActivity, ArrayList<MyPermissionConstants> requestedPermissions, int requestCode) {
        boolean hasPermission = true;

        // The first call creates the lists; later calls reuse and empty the same lists.
        if (requiredPermissionsList == null) {
            requiredPermissionsList = new ArrayList<>();
            requiredPermissionMsgs = new ArrayList<>();
        } else {
            requiredPermissionsList.clear();
            requiredPermissionMsgs.clear();
        }
        if (requestedPermissions != null && requestedPermissions.size() > 0) {
            for (MyPermissionConstants requestedPermission : requestedPermissions) {
                // A constant listed twice is checked twice and, if not granted, appears twice in
                // the request.
                switch (requestedPermission) {

                    case WRITE_SETTINGS:
                        addPermission(android.Manifest.permission.WRITE_SETTINGS, mActivity);
                        break;
                    case PERMISSION_READ_PHONE_STATE:
                        addPermission(android.Manifest.permission.READ_PHONE_STATE, mActivity);
                        break;
                    case CHANGE_NETWORK_STATE:
                        addPermission(android.Manifest.permission.CHANGE_NETWORK_STATE, mActivity);
                        break;
                    case Record_Audio:
                        addPermission(Manifest.permission.RECORD_AUDIO, mActivity);
                        break;
                    case Record_setting:
                        addPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS, mActivity);
                        break;
                    case PERMISSION_CALL:
                        addPermission(android.Manifest.permission.CALL_PHONE, mActivity);
                        break;
                    case WAKE_LOCK:
                        addPermission(android.Manifest.permission.WAKE_LOCK, mActivity);
                        break;
                    case PERMISSION_ACCESS_FINE_LOCATION:
                        addPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, mActivity);
                        break;
                    case PERMISSION_ACCESS_COARSE_LOCATION:
                        addPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION, mActivity);
                        break;
                    case PERMISSION_CAMERA:
                        addPermission(android.Manifest.permission.CAMERA, mActivity);
                        break;

                    case PERMISSION_WRITE_EXTERNAL_STORAGE:
                        addPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, mActivity);
                        break;
                    case PERMISSION_READ_EXTERNAL_STORAGE:
                        addPermission(Manifest.permission.READ_EXTERNAL_STORAGE, mActivity);
                        break;
                    case PERMISSION_SEND_SMS:
                        addPermission(android.Manifest.permission.SEND_SMS, mActivity);
                        break;
                    case PERMISSION_RECEIVE_SMS:
                        addPermission(android.Manifest.permission.RECEIVE_SMS, mActivity);
                        break;
                    case PERMISSION_READ_SMS:
                        addPermission(Manifest.permission.READ_SMS, mActivity);
                        break;
                    case PERMISSSION_READ_CALENDAR:
                        addPermission(android.Manifest.permission.READ_CALENDAR, mActivity);
                        break;
                    case PERMISSION_WRITE_CALENDAR:
                        addPermission(android.Manifest.permission.WRITE_CALENDAR, mActivity);
                        break;
                    case PERMISSSION_READ_CONTACTS:
                        addPermission(android.Manifest.permission.READ_CONTACTS, mActivity);
                        break;
                    case PERMISSION_WRITE_CONTACTS:
                        addPermission(android.Manifest.permission.WRITE_CONTACTS, mActivity);
                        break;
                }
            }
        }

        // Below API level M nothing is requested, yet false is still returned whenever a
        // permission was found not granted.
        if (requiredPermissionsList.size() > 0) {
            hasPermission = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mActivity.requestPermissions(requiredPermissionsList.toArray(new String[requiredPermissionsList.size()]), requestCode);
            }
        }
        return hasPermission;
    }

    /**
     * The shared list must already exist, which checkPermission ensures before its first call
     * here.
     */
    private static void addPermission(String permission, Activity mActivity) {

        if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
            requiredPermissionsList.add(permission);

        }
    }
}
