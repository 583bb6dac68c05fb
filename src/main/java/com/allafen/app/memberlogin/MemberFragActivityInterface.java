/*
 * Callback that member-flow fragments use to ask the host to move forward or back, passing a tag.
 */
package com.allafen.app.memberlogin;

import android.support.v4.app.Fragment;

public interface MemberFragActivityInterface {
    public enum Navigation {NEXT, PREV};

    public void navigateTo(Fragment fragment, Navigation navigation, String tag);
}
