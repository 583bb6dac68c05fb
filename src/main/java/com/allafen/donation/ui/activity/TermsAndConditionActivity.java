/*
 * An activity that only calls the base onCreate, so it sets no layout and shows nothing.
 */
package com.allafen.donation.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class TermsAndConditionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
