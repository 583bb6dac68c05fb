package com.allafen.app.Home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.allafen.app.Signup.WelcomeScreen;
import com.allafen.app.Utilities.SessionManager;

/**
 * The launcher: a user who is not logged in, or whose number is not verified, goes to the welcome
 * screen; everyone else to the home screen.
 */
public class LoginCheckClass extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SessionManager sessionManager = SessionManager.getInstance(this);
        Intent intent;
        if (!sessionManager.getLoggedIn() || !sessionManager.getNumberVerified())
        {
            intent = new Intent(this, WelcomeScreen.class);
        }
        else
        {
            intent = new Intent(this, MainActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
