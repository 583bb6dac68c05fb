/*
 * Hosts the donation screens: five image buttons swap fragments into the content container, and
 * each one also sets the toolbar title. Every time the activity resumes, it checks the
 * "IS_TNC_ACCEPT" flag in the "DONATION_MODULE" preferences and shows a terms dialog until that
 * flag is set. Accepting stores the flag first and then shows a progress dialog. It then posts a
 * participation request through the shared Volley queue and starts the timer and step services.
 * The progressBar field is shared state: the Accept handler creates it, and both network callbacks
 * later dismiss it.
 */
package com.allafen.donation.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.allafen.app.R;
import com.allafen.app.SocketChat.AppController;
import com.allafen.donation.service.StepService;
import com.allafen.donation.service.TimerTaskService;
import com.allafen.donation.ui.fragment.AnnouncementFragment;
import com.allafen.donation.ui.fragment.DataAnalyticsFragment;
import com.allafen.donation.ui.fragment.ProfileFragment;
import com.allafen.donation.ui.fragment.RegisterFragment;
import com.allafen.donation.ui.fragment.StepFragment;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All five navigation buttons register this activity as their listener, so a single onClick routes
 * them by view id.
 */
public class DonationActivity2 extends AppCompatActivity implements View.OnClickListener {

    private ImageButton imgBtnDashboard, imgBtnDataAnalytic, imgBtnRegister, imgBtnAnnouncement, imgBtnProfile;
    /**
     * Created only in the Accept handler, just before makeRequest runs. The Volley callbacks
     * dismiss it without a null check, so makeRequest depends on it being set first.
     */
    private ProgressDialog progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donation2);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Donation");

        imgBtnDashboard = (ImageButton) findViewById(R.id.btnHome);
        imgBtnDashboard.setOnClickListener(this);
        imgBtnDataAnalytic = (ImageButton) findViewById(R.id.btnDataAnalytics);
        imgBtnDataAnalytic.setOnClickListener(this);
        imgBtnRegister = (ImageButton) findViewById(R.id.btnRegister);
        imgBtnRegister.setOnClickListener(this);
        imgBtnAnnouncement = (ImageButton) findViewById(R.id.btnAnnouncement);
        imgBtnAnnouncement.setOnClickListener(this);
        imgBtnProfile = (ImageButton) findViewById(R.id.btnProfile);
        imgBtnProfile.setOnClickListener(this);

        // This runs only on a fresh launch. On recreation the FragmentManager restores the current
        // fragment itself, and a new StepFragment here would replace it.
        if (savedInstanceState == null) {
            Fragment steps = new StepFragment();
            fragmentTransaction(steps, "home");
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check sits in onResume, not onCreate, so the dialog comes back each time the
        // activity returns to the foreground until Accept is pressed.
        boolean isTncAcceped = getSharedPreferences("DONATION_MODULE", Context.MODE_PRIVATE).getBoolean("IS_TNC_ACCEPT", false);
        if (!isTncAcceped) {
            showTermsAndCondition();
        }
    }

    /**
     * Replaces whatever is in the content container. A back-stack entry is added only when a
     * fragment is already present. On first launch, findFragmentById returns null, so the initial
     * StepFragment is not pushed and Back leaves the activity instead of showing an empty
     * container. Tapping Profile later pushes an entry named "Profile". The name labels the
     * back-stack entry, not the fragment tag.
     */
    private void fragmentTransaction(Fragment fragment, String name) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.content, fragment);
        if (fm.findFragmentById(R.id.content) != null) {
            transaction.addToBackStack(name);
        }
        transaction.commit();
    }

    @Override
    public void onClick(View view) {
        // Each tap builds a new fragment instance, even for the screen already showing, and pushes
        // another back-stack entry. Popping the back stack does not pass through here, so the
        // title is not restored on Back.
        switch (view.getId()) {
            case R.id.btnRegister:
                fragmentTransaction(new RegisterFragment(), "Register");
                getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_register));
                break;
            case R.id.btnAnnouncement:
                fragmentTransaction(new AnnouncementFragment(), "Announcement");
                getSupportActionBar().setTitle("Announcement");
                break;
            case R.id.btnHome:
                fragmentTransaction(new StepFragment(), "home");
                getSupportActionBar().setTitle("Donation");
                break;
            case R.id.btnProfile:
                fragmentTransaction(new ProfileFragment(), "Profile");
                getSupportActionBar().setTitle("Profile");
                break;
            case R.id.btnDataAnalytics:
                fragmentTransaction(new DataAnalyticsFragment(), "analytics");
                getSupportActionBar().setTitle("Data Analytics");
                break;
        }
    }

    private void showTermsAndCondition() {
        // The layout's own accept controls are hidden below, so the dialog's Accept and Cancel
        // buttons are the only actions.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(DonationActivity2.this);
        View dialogView = getLayoutInflater().inflate(R.layout.custom_tnc_dialog, null);
        alertBuilder.setView(dialogView);
        //Get Webview and load clause
        WebView webview = (WebView) dialogView.findViewById(R.id.tnc_content);
        webview.loadUrl("file:///android_asset/tnc.html");
        dialogView.findViewById(R.id.acceptTnc).setVisibility(View.GONE);
        ((View) dialogView.findViewById(R.id.btnAccept).getParent()).setVisibility(View.GONE);
        alertBuilder.setPositiveButton("Accept",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The flag is written synchronously with commit before the request is
                        // sent. Later resumes therefore skip the dialog even if the request fails.
                        SharedPreferences sp = getSharedPreferences("DONATION_MODULE", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = sp.edit();
                        edit.putBoolean("IS_TNC_ACCEPT", true);
                        edit.commit();
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(System.currentTimeMillis());

                        progressBar = new ProgressDialog(DonationActivity2.this);
                        progressBar.setMessage("Participating...");
                        progressBar.show();

                        HashMap<String, String> param = new HashMap<>();
                        param.put("register", "1");
                        // The date is sent as Date.toString() output for the current instant,
                        // formatted in the device's default time zone.
                        param.put("date", cal.getTime().toString());

                        makeRequest(param);

                        // Both services start as soon as the request is queued, without waiting
                        // for its result, so they run whether or not the server accepts the
                        // participation.
                        Intent myIntent = new Intent(getApplicationContext(), TimerTaskService.class);
                        startService(myIntent);

                        Intent stepIntent = new Intent(getApplicationContext(), StepService.class);
                        startService(stepIntent);
                    }
                })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Dismissing leaves IS_TNC_ACCEPT false, so the dialog appears
                                // again on the next onResume.
                                dialog.dismiss();
                            }
                        });
        AlertDialog dialog = alertBuilder.create();
        dialog.show();
    }

    /**
     * Because the JSON body is non-null, this JsonObjectRequest constructor sends a POST. Sample
     * body: {"register":"1","date":"..."}.
     */
    private void makeRequest(Map<String, String> params) {
        String url = "http://203.0.113.10:9000/api/participant";

        JSONObject paramObj = new JSONObject(params);
        Log.d("DevUser", paramObj.toString());

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, paramObj, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d("Response", response.toString());
                // The progress dialog is dismissed on the success path here and on the error path
                // below, so it closes however the request ends.
                progressBar.dismiss();
                try {
                    // The reply must contain the key "Message" with a capital M. If it is missing,
                    // JSONException is thrown and its message is shown as a toast. Otherwise the
                    // text is only logged.
                    String msg = response.getString("Message");
                    Log.d("TAG", msg);
                } catch (JSONException e) {
                    Toast.makeText(DonationActivity2.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.dismiss();
                // Every VolleyError, whether a timeout, no connection or an HTTP error status,
                // produces this same generic toast.
                Toast.makeText(DonationActivity2.this, "Server is not responding", Toast.LENGTH_SHORT).show();
            }

        });
        // The request goes on the app-wide queue held by the AppController singleton, which runs
        // it off the main thread.
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

}
