package com.allafen.donation.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allafen.app.R;
import com.allafen.donation.ui.activity.RequestHelpActivity;

/**
 * The register tab: opens the register form, RequestHelpActivity, and shows its title behind it.
 */
public class RegisterFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment restored after a configuration change does not open the form again.
        if (savedInstanceState == null) {
            startActivity(new Intent(getActivity(), RequestHelpActivity.class));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView title = (TextView) inflater.inflate(R.layout.fragment_donation_title, container, false);
        title.setText(R.string.title_activity_register);
        return title;
    }
}
