package com.allafen.donation.ui.fragment;

import com.allafen.app.R;

/**
 * The announcement screen: its title.
 */
public class AnnouncementFragment extends CommingSoonFragment {

    @Override
    int title() {
        return R.string.title_announcement;
    }
}
