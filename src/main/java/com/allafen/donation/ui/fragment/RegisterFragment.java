package com.allafen.donation.ui.fragment;

import android.content.Intent;
import android.os.Bundle;

import com.allafen.app.R;
import com.allafen.donation.ui.activity.RequestHelpActivity;

/**
 * The register tab: opens the register form, RequestHelpActivity, and shows its title behind it.
 */
public class RegisterFragment extends CommingSoonFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment restored after a configuration change does not open the form again.
        if (savedInstanceState == null) {
            startActivity(new Intent(getActivity(), RequestHelpActivity.class));
        }
    }

    @Override
    int title() {
        return R.string.title_activity_register;
    }
}
