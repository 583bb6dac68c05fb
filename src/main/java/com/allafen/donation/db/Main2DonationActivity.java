package com.allafen.donation.db;

import android.support.v7.app.AppCompatActivity;
import android.os.Bundle;

import com.allafen.app.R;

/**
 * Only sets the content layout; it holds no state or logic of its own.
 */
public class Main2DonationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2_donation);
    }
}
