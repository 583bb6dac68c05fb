/*
 * Keeps the signed-in user's session values in a private SharedPreferences file through one shared
 * instance. Every setter writes a single key with the stored editor and commits at once, so the
 * value is on disk before the setter returns; every getter reads the same key back, with an empty
 * string or false when it was never set, except getPushDisplay, which defaults to true.
 */
package com.allafen.app.Utilities;

import android.content.Context;
import android.content.SharedPreferences;

@SuppressWarnings("unused")
public class SessionManager {
    /**
     * Static, so the constructor sets it and the single instance created through getInstance uses
     * it.
     */
    private static SharedPreferences pref;
    private static SessionManager sessionMgr = null;
    /**
     * Obtained once in the constructor and reused; puts from different setters all go through this
     * same editor.
     */
    private SharedPreferences.Editor editor;

    /**
     * Creates the instance on the first call using the application context, so holding it does not
     * keep an activity alive; later calls ignore their context and return the same object.
     */
    public static SessionManager getInstance(Context mContext) {
        if (sessionMgr == null) {
            sessionMgr = new SessionManager(mContext.getApplicationContext());
        }
        return sessionMgr;
    }

    private SessionManager(Context mContext) {
        pref = mContext.getSharedPreferences("Sup_preference", Context.MODE_PRIVATE);

        this.editor = pref.edit();
        // Commits an editor that has no pending changes, so the file content stays as it was.
        this.editor.commit();
    }

    /**
     * Stores the given code under the DEVICE_ID key; getIsLoggedInFirstTime returns that same
     * string, or an empty string if none was saved.
     */
    public void setLoggedInFirstTime(String code) {
        this.editor.putString("DEVICE_ID", code);
        this.editor.commit();
    }


    public String getIsLoggedInFirstTime() {
        return pref.getString("DEVICE_ID", "");
    }

    public void setUniqueIdForServerContactUpdate(String ContactUpdateId) {
        this.editor.putString("CONTACT_UPDATE_ID", ContactUpdateId);
        this.editor.commit();
    }


    public String getUniqueIdForServerContactUpdate() {
        return pref.getString("CONTACT_UPDATE_ID", "");
    }

    public void setPhoneNumberOfCurrentUser(String phoneNumber) {
        this.editor.putString("CONTACT_current_user", phoneNumber);
        this.editor.commit();
    }


    public String getPhoneNumberOfCurrentUser() {
        return pref.getString("CONTACT_current_user", "");
    }

    public void setNameOfCurrentUser(String name) {
        this.editor.putString("CONTACT_current_name", name);
        this.editor.commit();
    }


    public String getNameOfCurrentUser() {
        return pref.getString("CONTACT_current_name", "");
    }

    public void setUserProfilePic(String url) {
        this.editor.putString("PROFILE_PIC", url);
        this.editor.commit();
    }


    public String getUserProfilePic() {
        return pref.getString("PROFILE_PIC", "");
    }

    public void setCurrentUserStatus(String status) {
        this.editor.putString("Status", status);
        this.editor.commit();
    }


    public String getCurrentUserStatus() {
        return pref.getString("Status", "");
    }

    public void setCurrentUserQr(String code) {
        this.editor.putString("Qr", code);
        this.editor.commit();
    }


    public String getCurrentUserQr() {
        return pref.getString("Qr", "");
    }

    public void setCurrentUserUniqueId(String code) {
        this.editor.putString("uid", code);
        this.editor.commit();
    }


    public String getCurrentUserUniqueId() {
        return pref.getString("uid", "");
    }


    /**
     * The argument must not be null: putBoolean takes a primitive, and unboxing null throws. The
     * same holds for every setter here that takes a Boolean.
     */
    public void setLoggedIn(Boolean loggedIn) {
        this.editor.putBoolean("loginStatus", loggedIn);
        this.editor.commit();
    }


    public Boolean getLoggedIn() {
        return pref.getBoolean("loginStatus", false);
    }

    public void setProfileUpdate(Boolean profileUpdate) {
        this.editor.putBoolean("profileStatus", profileUpdate);
        this.editor.commit();
    }


    public Boolean getIsProfileUpdate() {
        return pref.getBoolean("profileStatus", false);
    }

    public void setNumberVerified(Boolean numberVerified) {
        this.editor.putBoolean("numberVerified", numberVerified);
        this.editor.commit();
    }


    public Boolean getNumberVerified() {
        return pref.getBoolean("numberVerified", false);
    }

    /**
     * Holds one string under the chatdoc key; a new call overwrites the previous value.
     */
    public void setChatDoc(String chatdoc) {
        this.editor.putString("chatdoc", chatdoc);
        this.editor.commit();
    }


    public String getChatDoc() {
        return pref.getString("chatdoc", "");
    }

    public void setApplicationIsKilled(Boolean appiskilled) {
        this.editor.putBoolean("appiskilled", appiskilled);
        this.editor.commit();
    }


    public Boolean getApplicationIsKilled() {
        return pref.getBoolean("appiskilled", false);
    }

    public void setPushDisplay(Boolean Pushdisplay) {
        this.editor.putBoolean("Pushdisplay", Pushdisplay);
        this.editor.commit();
    }


    /**
     * Defaults to true, unlike the other Boolean getters, so it reads true until setPushDisplay
     * stores false.
     */
    public Boolean getPushDisplay() {
        return pref.getBoolean("Pushdisplay", true);
    }

    public void setLastGroupCreated(String lastgroupcreated) {
        this.editor.putString("lastgroupcreated", lastgroupcreated);
        this.editor.commit();
    }


    public String getLastGroupCreated() {
        return pref.getString("lastgroupcreated", "");
    }

    public void setLastGroupRemoved(String lastgroupremoved) {
        this.editor.putString("lastgroupremoved", lastgroupremoved);
        this.editor.commit();
    }


    public String getLastGroupRemoved() {
        return pref.getString("lastgroupremoved", "");
    }

}
