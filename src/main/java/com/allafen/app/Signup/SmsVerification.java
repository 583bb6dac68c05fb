/*
 * Shows the number the SMS went to and, when the verify button is pressed, posts msisdn and the
 * typed code through the shared Volley queue in AppController. The JSON answer is parsed into
 * LoginModel, and errNum "0" marks the number verified in the session, connects the socket and
 * replaces the whole task with MainActivity. Any other answer, or a network failure, leaves the
 * user here with a dialog, so they can correct the code and press verify again.
 */
package com.allafen.app.Signup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.allafen.app.Home.MainActivity;
import com.allafen.app.Profile.Settings;
import com.allafen.app.R;
import com.allafen.app.SocketChat.AppController;
import com.allafen.app.Utilities.Common;
import com.allafen.app.Utilities.SessionManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Takes the code the server sent by SMS to the number (extras msisdn, code, Phone) and has the
 * server check it; a verified number goes on to the home screen, and its ID and QR code (which
 * friends add) are fetched.
 */
public class SmsVerification extends Activity implements View.OnClickListener
{
    /**
     * Taken from the launching intent and sent back unchanged as the "msisdn" parameter, so the
     * server can match the code to this number.
     */
    private String msisdn;
    private EditText smsCode;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_verification);

        msisdn = getIntent().getStringExtra("msisdn");
        // Display text only; a missing extra concatenates as "null" instead of failing.
        String number = getIntent().getStringExtra("code") + " " + getIntent().getStringExtra("Phone");
        ((TextView) findViewById(R.id.smsSentTo)).setText(getString(R.string.start_sms_sent_to, number));
        smsCode = (EditText) findViewById(R.id.smsCode);
        findViewById(R.id.verifyButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        // Only the verify button registers this listener, so v is not checked; each press queues a
        // new request.
        StringRequest strReq = new StringRequest(Request.Method.POST, Common.VERIFY_SMS_CODE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LoginModel answer = new Gson().fromJson(response, LoginModel.class);
                        // Comparing from the literal side means a reply without errNum counts as a
                        // wrong code and does not throw.
                        if ("0".equals(answer.getErrNum())) {
                            // This must come before connectSocket, which returns without
                            // connecting unless the session is both logged in and verified.
                            SessionManager.getInstance(SmsVerification.this).setNumberVerified(true);
                            Settings.fetchId(SmsVerification.this, null);
                            AppController.connectSocket();
                            Intent intent = new Intent(SmsVerification.this, MainActivity.class);
                            // Clearing the task drops the signup screens, so Back from the home
                            // screen does not return here.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        } else {
                            showError(R.string.start_wrong_code);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showError(R.string.networkerror);
                    }
                }) {
            // Volley calls this while building the request body, so the code field is read at send
            // time.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("msisdn", msisdn);
                // Trimmed so stray spaces around the typed digits do not make a right code look
                // wrong.
                params.put("code", smsCode.getText().toString().trim());
                return params;
            }
        };
        // The shared queue rewrites the URL's host through AppController.serverUrl before sending.
        AppController.getInstance().addToRequestQueue(strReq);
    }

    /**
     * One dismiss button with no handler, so closing the dialog only returns to the code field.
     */
    private void showError(int message)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setNegativeButton(R.string.positivebutton, null)
                .show();
    }
}
