package com.allafen.app.Utilities;

import android.support.v7.app.AppCompatActivity;

/**
 * The activity the call screens extend.
 */
public class BaseActivity extends AppCompatActivity {
}
