package com.allafen.donation.ui.fragment;

import com.allafen.app.R;

/**
 * The data analytics screen: its title.
 */
public class DataAnalyticsFragment extends CommingSoonFragment {

    @Override
    int title() {
        return R.string.title_data_analytics;
    }
}
