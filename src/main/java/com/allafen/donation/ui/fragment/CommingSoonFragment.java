package com.allafen.donation.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allafen.app.R;

/**
 * The coming-soon screen (also a tab of the home screen): its title. The donation screens whose
 * content is still to come show theirs the same way.
 */
public class CommingSoonFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView title = (TextView) inflater.inflate(R.layout.fragment_donation_title, container, false);
        title.setText(title());
        return title;
    }

    int title() {
        return R.string.title_coming_soon;
    }
}
