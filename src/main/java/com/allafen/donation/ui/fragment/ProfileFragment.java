package com.allafen.donation.ui.fragment;

import com.allafen.app.R;

/**
 * The profile screen: its title.
 */
public class ProfileFragment extends CommingSoonFragment {

    @Override
    int title() {
        return R.string.title_profile;
    }
}
