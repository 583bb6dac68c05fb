package com.allafen.donation.db;

import android.support.v7.app.AppCompatActivity;
import android.os.Bundle;

import com.allafen.app.R;

/**
 * Sets the content layout and shows its fragment to the user, which checks the terms.
 */
public class Main2DonationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2_donation);
        getSupportFragmentManager().findFragmentById(R.id.donation_fragment).setUserVisibleHint(true);
    }
}
