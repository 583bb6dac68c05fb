/*
 * Hosts the donation module's navigation: five image buttons swap child screens into one content
 * container, and a broadcast with the register action does the same for the register screen. When
 * the fragment is marked visible and has a context, it reads a stored acceptance flag and, if it
 * is unset, shows a terms dialog. Accepting posts a participate request through the app's shared
 * Volley queue, starts the timer and step services, and records acceptance as a preference when
 * the server answers OK. The progressBar field is shared between the accept click and both request
 * callbacks.
 */
package com.allafen.donation.db;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.allafen.app.R;
import com.allafen.app.SocketChat.AppController;
import com.allafen.app.Utilities.Logger;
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

public class Main2DonationActivityFragment extends Fragment implements View.OnClickListener {

    private static final Logger LOG = new Logger(Main2DonationActivityFragment.class);

    private View rootView;
    /**
     * Action string the receiver below listens for; while this fragment is resumed, a broadcast
     * with it opens the register screen.
     */
    public static final String REGISTER_ACTION_INTENT = "com.allafen.donation.register";

    private ImageButton imgBtnAnnouncement;
    private ImageButton imgBtnDashboard;
    private ImageButton imgBtnProfile;
    private ImageButton imgBtnRegister;
    private ImageButton imgBtnDataAnalytic;
    /**
     * Created on each accept click and dismissed by whichever Volley callback runs.
     */
    private ProgressDialog progressBar;

    /**
     * Last visibility hint, kept so onAttach can run the terms check when the hint came before a
     * context existed.
     */
    private boolean isVisible = false;

    BroadcastReceiver registerFragmentReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Main2DonationActivityFragment.this.fragmentTransaction(new RegisterFragment(), "Register");
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_main2_donation, container, false);
        initViews();
        setHasOptionsMenu(false);
        return rootView;
    }

    private void initViews() {

        imgBtnDashboard = (ImageButton) rootView.findViewById(R.id.btnHome);
        imgBtnDashboard.setOnClickListener(this);

        imgBtnDataAnalytic = (ImageButton) rootView.findViewById(R.id.btnDataAnalytics);
        imgBtnDataAnalytic.setOnClickListener(this);

        imgBtnRegister = (ImageButton) rootView.findViewById(R.id.btnRegister);
        imgBtnRegister.setOnClickListener(this);

        imgBtnAnnouncement = (ImageButton) rootView.findViewById(R.id.btnAnnouncement);
        imgBtnAnnouncement.setOnClickListener(this);

        imgBtnProfile = (ImageButton) rootView.findViewById(R.id.btnProfile);
        imgBtnProfile.setOnClickListener(this);

        // Places the step screen in the container at start; it is also pushed to the back stack
        // under "home".
        Fragment steps = new StepFragment();
        fragmentTransaction(steps, "home");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered only while resumed and paired with the unregister in onPause, so broadcasts
        // sent while paused are not handled.
        getActivity().registerReceiver(registerFragmentReciever, new IntentFilter(REGISTER_ACTION_INTENT));
    }

    private void fragmentTransaction(Fragment fragment, String name) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Replace removes whatever screen is in the content container, and the back-stack entry
        // lets Back restore it; each tap pushes a new entry, even for the screen already shown.
        transaction.replace(R.id.content, fragment);
        transaction.addToBackStack(name);
        transaction.commit();
    }

    @Override
    public void onClick(View view) {

        // Views whose id has no case here are ignored.
        switch (view.getId()) {
            case R.id.btnRegister:
                fragmentTransaction(new RegisterFragment(), "Register");
                break;

            case R.id.btnAnnouncement:
                fragmentTransaction(new AnnouncementFragment(), "Announcement");
                break;

            case R.id.btnHome:
                fragmentTransaction(new StepFragment(), "home");
                break;

            case R.id.btnProfile:
                fragmentTransaction(new ProfileFragment(), "Profile");
                break;

            case R.id.btnDataAnalytics:
                fragmentTransaction(new DataAnalyticsFragment(), "analytics");
                break;
        }
    }

    private void showTermsAndCondition(Context context) {

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);

        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.custom_tnc_dialog, null);

        alertBuilder.setView(dialogView);

        final WebView tncWebView = (WebView) dialogView.findViewById(R.id.tnc_content);

        final CheckBox acceptTnc = (CheckBox) dialogView.findViewById(R.id.acceptTnc);

        final Button btnCancel = (Button) dialogView.findViewById(R.id.btnCancel);

        final Button btnAccept = (Button) dialogView.findViewById(R.id.btnAccept);

        // Accept stays disabled until the checkbox is ticked; the checkbox listener only ever
        // enables it.
        btnAccept.setEnabled(false);

        // Created before the listeners are set so the anonymous classes can capture it to dismiss
        // it.
        final AlertDialog dialog = alertBuilder.create();

        // Terms text is loaded from the app's bundled assets.
        tncWebView.loadUrl("file:///android_asset/tnc.html");


        acceptTnc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                if (cb.isChecked()) {
                    btnAccept.setEnabled(true);
                }
            }
        });

        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // getTime().toString() yields Date's default text form in the device's time zone,
                // which is what the server receives as the date.
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(System.currentTimeMillis());

                progressBar = new ProgressDialog(Main2DonationActivityFragment.this.getActivity());
                progressBar.setMessage("Participating...");
                progressBar.show();

                HashMap<String, String> param = new HashMap<String, String>();
                // Both values go into the JSON body as strings.
                param.put("register", "1");
                param.put("date", cal.getTime().toString());

                // Services start right after the request is queued, without waiting for the
                // server's answer.
                makeRequest(param, dialog);

                getActivity().startService(new Intent(getActivity(), TimerTaskService.class));
                getActivity().startService(new Intent(getActivity(), StepService.class));
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Builds a JSON body from the map; Volley's JsonObjectRequest sends a POST when the body is
     * not null, and both listeners run on the main thread.
     */
    private void makeRequest(Map<String, String> params, final Dialog dialog) {

        String url = "http://203.0.113.10:9000/api/allafen/donation/participate";

        JSONObject paramObj = new JSONObject(params);

        Log.d("Participate", paramObj.toString());

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, paramObj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("Response", response.toString());

                        // Dismissed before parsing, so a malformed response still clears the
                        // spinner.
                        progressBar.dismiss();

                        try {
                            // Both keys must be present: a missing key throws JSONException, shows
                            // its message as a toast and leaves the terms dialog open. "results"
                            // is compared case-insensitively, so "ok" also counts, and the dialog
                            // closes whenever parsing succeeds, even for a result other than OK.
                            String msg = response.getString("message");
                            if (response.getString("results").equalsIgnoreCase("OK")) {
                                SharedPreferences sp = AppController.getInstance().getSharedPreferencesMgr(
                                        "DONATION_MODULE");
                                SharedPreferences.Editor edit = sp.edit();
                                edit.putBoolean("IS_TNC_ACCEPT", true);
                                // commit writes synchronously before the dialog is closed.
                                edit.commit();
                            }
                            dialog.dismiss();
                            Log.d("TAG", msg);
                        } catch (JSONException e) {
                            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        }

                    }
                },

                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network or HTTP error the terms dialog stays open, so the user can
                        // press Accept again.
                        progressBar.dismiss();
                        Toast.makeText(getActivity(), "Server is not responding", Toast.LENGTH_SHORT).show();
                    }
                }
        );
        // Access the RequestQueue through the singleton class.
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Only logs; no menu state changes here.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        LOG.debug("setMenuVisibility :: " + menuVisible);
        LOG.debug("setMenuVisibility :: context " + (getContext() != null));
        LOG.debug("setMenuVisibility :: activity " + (getActivity() != null));
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(registerFragmentReciever);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        LOG.debug("onAttach :: " + (context != null));
        // Handles a visibility hint that arrived before the fragment had a context.
        if (isVisible) {
            validateTncFirstime();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        LOG.debug("setUserVisibleHint :: " + isVisibleToUser);
        LOG.debug("setUserVisibleHint :: context " + (getContext() != null));
        LOG.debug("setUserVisibleHint :: activity " + (getActivity() != null));

        isVisible = isVisibleToUser;
        // A context is needed to build the dialog; without one the check waits for onAttach via
        // isVisible.
        if (isVisibleToUser && getContext() != null) {
            validateTncFirstime();
        }
    }

    private void validateTncFirstime() {
        LOG.debug("validateTncFirstime");

        boolean isTncAcceped;

        SharedPreferences sp = AppController.getInstance()
                .getSharedPreferences("DONATION_MODULE", Context.MODE_PRIVATE);

        // Defaults to false, so the dialog appears until acceptance has been stored.
        isTncAcceped = sp.getBoolean("IS_TNC_ACCEPT", false);

        if (!isTncAcceped) {
            showTermsAndCondition(getContext());
        }
    }
}
