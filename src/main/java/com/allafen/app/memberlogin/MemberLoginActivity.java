/*
 * Login screen that shows an info dialog as soon as it is created and checks the entered
 * credentials against a REST endpoint through the Volley queue from AppController. An empty
 * username is rejected locally with a toast; otherwise the request is sent. A JSON reply whose
 * status is ERROR shows the info dialog again. Any other status stores the username under
 * PREF_KEY_USERNAME and asks the host to go NEXT. Network failures and unparsable replies each end
 * in their own warning dialog.
 */
package com.allafen.app.memberlogin;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.allafen.app.R;
import com.allafen.app.SocketChat.AppController;
import com.allafen.app.Utilities.Common;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberLoginActivity extends Fragment {
    /**
     * Preference keys shared with the other member fragments: LobbyActivity reads the username,
     * SelectCountryActivity writes the country and SelectTopicActivity reads it back.
     */
    public static final String PREF_KEY_USERNAME = "username";
    public static final String PREF_KEY_COUNTRY = "country";

    private View rootView;

    MemberFragActivityInterface memberFragActivityInterface;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        rootView.findViewById(R.id.login).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        gotoLobby(view);
                    }
                });

        rootView.findViewById(R.id.mama_caption_login).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mamaCaptainLogin(view);
                    }
                });

        rootView.findViewById(R.id.button_back).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        memberFragActivityInterface.navigateTo(MemberLoginActivity.this, MemberFragActivityInterface.Navigation.PREV, null);
                    }
                }
        );

        // The same title and message appear again when the server answers with status ERROR.
        showWarningDialog(getString(R.string.mmc_login_info_title), getString(R.string.mmc_login_info_message));
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.content_member_login, null);

        return rootView;
    }

    public void setNotifer(MemberFragActivityInterface memberFragActivityInterface) {
        this.memberFragActivityInterface = memberFragActivityInterface;
    }

    public void gotoLobby(View view) {
        String username = ((EditText) rootView.findViewById(R.id.username)).getText().toString();
        String password = ((EditText) rootView.findViewById(R.id.password)).getText().toString();

        // Only the username is required here; an empty password is still sent to the server.
        if (TextUtils.isEmpty(username)) {
            Toast.makeText(getActivity(), getString(R.string.mmc_login_error_username), Toast.LENGTH_LONG).show();
        } else {
            authenticateUser(username, password);
        }
    }

    public void mamaCaptainLogin(View view) {
        Intent intent = new Intent(getActivity(), MamaCaptainLoginActivity.class);
        startActivity(intent);
    }

    private void showWarningDialog(String title, String content) {
        new MaterialDialog.Builder(getActivity())
                .title(title)
                .content(content)
                .positiveText("OK")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Each value goes through Uri.encode, so characters such as spaces or & cannot split the
     * query. For example, the username "a b&c" is sent as "a%20b%26c". The result comes back
     * asynchronously through one of the two listeners below.
     */
    private void authenticateUser(final String username, String password) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://203.0.113.10:8080/pgchat/services/rest/loginCustomer?username=" + Uri.encode(username) + "&password=" + Uri.encode(password),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Volley delivers the reply on the main thread after the request ends,
                        // which may be after the fragment has been detached. This check stops
                        // getString and the dialogs, which need an attached activity, from running
                        // then.
                        if (!isAdded()) return;
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json != null) {
                                // optString yields an empty string when status is missing, so a
                                // reply without a status field takes the success branch.
                                if (json.optString("status").equalsIgnoreCase("ERROR")) {
                                    showWarningDialog(getString(R.string.mmc_login_info_title), getString(R.string.mmc_login_info_message));
                                } else {
                                    // The username is saved before navigating so that the next
                                    // screen can already read it.
                                    SharedPreferences prefs = Common.getPreferences(AppController.mContext);
                                    prefs.edit().putString(PREF_KEY_USERNAME, username).apply();
                                    memberFragActivityInterface.navigateTo(MemberLoginActivity.this, MemberFragActivityInterface.Navigation.NEXT, null);
                                }
                            } else {
                                showWarningDialog("Parse Error", getString(R.string.mmc_login_error_parse));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showWarningDialog("Parse Error", getString(R.string.mmc_login_error_parse));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (!isAdded()) return;
                        showWarningDialog("Server Error", getString(R.string.mmc_login_error_server));
                    }
                });
        // Every attempt waits a fixed 10000 ms. retry raises the count and rethrows once it passes
        // 2: the first failure makes it 1 and Volley retries, the second makes it 2 and Volley
        // retries, and the third makes it 3 and ends in onErrorResponse. That is three attempts in
        // all.
        stringRequest.setRetryPolicy(new RetryPolicy() {
            private int retryCount = 0;

            @Override
            public int getCurrentTimeout() {
                return 10000;
            }

            @Override
            public int getCurrentRetryCount() {
                return retryCount;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                if (++retryCount > 2) {
                    throw error;
                }
            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(stringRequest);
    }
}
