/*
 * Hosts the live chat screen. It reads the country, company and topic extras from the launching
 * intent, shows them in the toolbar subtitle and saves the company-country pair to shared
 * preferences. It implements IdeaFragmentInteractionListener so hosted fragments can read those
 * three values back. Back presses from either the hardware key or the toolbar up arrow go through
 * a Yes/No confirmation dialog.
 */
package com.allafen.app.customerservice;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.allafen.app.R;
import com.allafen.app.SocketChat.AppController;
import com.allafen.app.Utilities.Common;

public class ChatMainActivity extends AppCompatActivity implements IdeaFragmentInteractionListener {

    /**
     * Set once in onCreate from intent extras. An extra that was not supplied stays null, and its
     * getter returns null.
     */
    String country, company, topic;
    public static final String PREF_KEY_COMPANY = "company";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_main);
        country = getIntent().getStringExtra("country");
        company = getIntent().getStringExtra("company");
        topic = getIntent().getStringExtra("topic");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Live Chat");
        // String concatenation prints a missing extra as the word "null" in the subtitle.
        toolbar.setSubtitle(country + " - " + company + " - " + topic);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the up arrow through the same confirmation dialog as the back key.
                onBackPressed();
            }
        });

        // Reads preferences through AppController's static context rather than this activity.
        SharedPreferences prefs = Common.getPreferences(AppController.mContext);
        // Saved as company, a hyphen, then country under the "company" key, replacing any earlier
        // value. apply writes the change asynchronously.
        prefs.edit().putString(PREF_KEY_COMPANY, company+"-"+country).apply();
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour. Neither dialog button calls finish or
        // super.onBackPressed, so pressing back does not close the activity through this method.
        showWarningDialog(getString(R.string.cs_close_warning_dialog_title), getString(R.string.cs_close_warning_dialog_message));
    }

    @Override
    public void ideaFragmentInteraction(Fragment relevantFragment) {
    }

    private void showWarningDialog(String title, String content) {
        new MaterialDialog.Builder(this)
                .title(title)
                .content(content)
                .positiveText("Yes")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Yes runs rateSupport before the dialog is dismissed, while No only
                        // dismisses it.
                        rateSupport();
                        dialog.dismiss();
                    }
                }).negativeText("No")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void rateSupport() {
    }


    @Override
    public String getCompany() {
        return company;
    }

    @Override
    public String getCountry() {
        return country;
    }

    @Override
    public String getTopic() {
        return topic;
    }
}
