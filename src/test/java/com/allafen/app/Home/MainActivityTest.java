/*
 * Opens MainActivity and selects tabs by position. After each selection it checks that the
 * fragment class listed at that index is attached, resumed, visible to the user and has a view.
 * The order 0, 2, 4, 2, 1, 3 reaches every tab and includes jumps of more than one position in
 * both directions.
 */
package com.allafen.app.Home;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;

import com.allafen.app.AudioVideoCall.CallFragment;
import com.allafen.app.ContactSync.Contacts;
import com.allafen.app.R;
import com.allafen.app.SocketChat.ChatList;
import com.allafen.donation.ui.fragment.CommingSoonFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void eachTabOpens() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        // Indexed by tab position.
        Class<?>[] pages = {CallFragment.class, ChatList.class, Contacts.class, CommingSoonFragment.class, ContainerFragment.class};
        for (int i : new int[] {0, 2, 4, 2, 1, 3}) { // by tap, Calls to Contacts and Discovery to Contacts among them
            tabs.getTabAt(i).select();
            shadowOf(Looper.getMainLooper()).idle();
            boolean open = false;
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                // One fragment passing all four checks is enough. A page that is kept alive off
                // screen fails the visible-hint check.
                open |= pages[i].isInstance(f) && f.getUserVisibleHint() && f.isResumed() && f.getView() != null;
            }
            assertTrue(pages[i].getSimpleName(), open);
        }
    }
}
