package com.allafen.app.Signup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.allafen.app.R;

/**
 * First screen of a user who is not signed up: continues to the phone number.
 */
public class WelcomeScreen extends Activity implements View.OnClickListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        findViewById(R.id.agreeAndContinue).setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        startActivity(new Intent(this, VerifyPhoneNumber.class));
        finish();
    }
}
