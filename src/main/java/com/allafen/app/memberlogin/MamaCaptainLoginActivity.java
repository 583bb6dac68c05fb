package com.allafen.app.memberlogin;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.allafen.app.R;

/**
 * The Mama Captain login screen, opened from the member login: its title.
 */
public class MamaCaptainLoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mama_captain_login);
    }
}
