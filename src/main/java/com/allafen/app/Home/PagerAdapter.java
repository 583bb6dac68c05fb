/*
 * Supplies the home screen's tab fragments by position: calls, chat list, contacts,
 * CommingSoonFragment and ContainerFragment.
 */
package com.allafen.app.Home;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.allafen.app.AudioVideoCall.CallFragment;
import com.allafen.app.ContactSync.Contacts;
import com.allafen.app.SocketChat.ChatList;
import com.allafen.donation.ui.fragment.CommingSoonFragment;

@SuppressWarnings({"CanBeFinal", "ALL"})
public class PagerAdapter extends FragmentStatePagerAdapter {
    private int mNumOfTabs;

    // numOfTabs is reported unchanged as the page count. getItem has fragments only for positions
    // 0 to 4.
    public PagerAdapter(FragmentManager fm, int numOfTabs) {
        super(fm);
        this.mNumOfTabs = numOfTabs;
    }

    @Override
    public Fragment getItem(int position) {

        switch (position) {
            case 0:
                // getItem builds a new fragment instance on each call.
                return new CallFragment();
            case 1:
                return new ChatList();
            case 2:
                return new Contacts();
            case 3:
                return new CommingSoonFragment();
            case 4:
                return new ContainerFragment();

            default:
                // Positions outside 0 to 4 get null.
                return null;
        }
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
