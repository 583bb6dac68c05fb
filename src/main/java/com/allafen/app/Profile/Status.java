/*
 * Lets the user edit the status text and post it to the server with the phone number. onCreate
 * fills the field from the session, and a save tap builds a Volley form POST that goes out through
 * the app's request queue. The session is changed only in the success callback; a failure leaves
 * it unchanged and keeps the screen open.
 */
package com.allafen.app.Profile;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.allafen.app.R;
import com.allafen.app.SocketChat.AppController;
import com.allafen.app.Utilities.Common;
import com.allafen.app.Utilities.SessionManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the user's own status and sets a new one: the server keeps it and tells the contacts
 * (broadCastProfile); the session keeps it once the server has it.
 */
public class Status extends Activity implements View.OnClickListener {

    private EditText statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_status);
        statusText = (EditText) findViewById(R.id.status_text);
        statusText.setText(SessionManager.getInstance(this).getCurrentUserStatus());
        findViewById(R.id.status_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Trimmed once and captured, so the posted value and the one stored in the session are the
        // same string.
        final String status = statusText.getText().toString().trim();
        StringRequest strReq = new StringRequest(Request.Method.POST, Common.UPDATE_STATUS,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The session only takes the new status after the server accepts the
                        // request, and only then does the screen close.
                        SessionManager.getInstance(Status.this).setCurrentUserStatus(status);
                        finish();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the screen stays open with the text as typed, so another tap
                        // sends it again.
                        Toast.makeText(Status.this, R.string.contacts_status_error, Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley sends these as form fields: the user's number as msisdn and the text as
                // Status.
                Map<String, String> params = new HashMap<String, String>();
                params.put("msisdn", SessionManager.getInstance(Status.this).getPhoneNumberOfCurrentUser());
                params.put("Status", status);
                return params;
            }
        };
        // Queued and sent in the background; onClick returns before either listener runs.
        AppController.getInstance().addToRequestQueue(strReq);
    }
}
