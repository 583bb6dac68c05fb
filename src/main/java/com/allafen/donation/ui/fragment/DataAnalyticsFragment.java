package com.allafen.donation.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allafen.app.R;

/**
 * The data analytics screen: its title.
 */
public class DataAnalyticsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView title = (TextView) inflater.inflate(R.layout.fragment_donation_title, container, false);
        title.setText(R.string.title_data_analytics);
        return title;
    }
}
