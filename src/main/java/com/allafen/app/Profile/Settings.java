package com.allafen.app.Profile;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.zxing.BarcodeFormat;
import com.allafen.app.ContactSync.ContactSyncHelper;
import com.allafen.app.R;
import com.allafen.app.Utilities.SessionManager;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import org.json.JSONObject;

/**
 * The settings the session keeps: the user's ID and QR code that friends add (made by the server
 * once the number is verified, or on the first visit here) and whether notifications are shown.
 */
public class Settings extends Activity {

    private SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_settings);
        sessionManager = SessionManager.getInstance(this);

        CheckBox push = (CheckBox) findViewById(R.id.settings_push);
        push.setChecked(sessionManager.getPushDisplay());
        push.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sessionManager.setPushDisplay(isChecked);
            }
        });

        if (sessionManager.getCurrentUserQr().isEmpty()) {
            fetchId(this, this);
        } else {
            showId();
        }
    }

    /**
     * Has the server make the user's ID and QR code (or give them again) and keeps them, then shows
     * them on settings if given; SmsVerification fetches them once the number is verified.
     */
    public static void fetchId(Context context, final Settings settings) {
        final SessionManager sessionManager = SessionManager.getInstance(context);
        ContactSyncHelper.getQRCode(sessionManager.getNameOfCurrentUser(), context, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject answer = new JSONObject(response);
                    sessionManager.setCurrentUserQr(answer.getString("qr"));
                    sessionManager.setCurrentUserUniqueId(answer.getString("userID"));
                    if (settings != null) settings.showId();
                } catch (Exception ignored) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });
    }

    private void showId() {
        ((TextView) findViewById(R.id.settings_id)).setText(sessionManager.getCurrentUserUniqueId());
        try {
            ((ImageView) findViewById(R.id.settings_qr)).setImageBitmap(new BarcodeEncoder()
                    .encodeBitmap("ALLAFEN:" + sessionManager.getCurrentUserQr(), BarcodeFormat.QR_CODE, 400, 400));
        } catch (Exception ignored) {
        }
    }
}
