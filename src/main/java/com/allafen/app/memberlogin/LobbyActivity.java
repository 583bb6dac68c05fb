/*
 * Lobby screen that sends every button press to the host through MemberFragActivityInterface
 * rather than switching screens itself. The customer-service button asks for NEXT with tag "CS",
 * the FAQ button asks for NEXT with tag "FAQ", and back asks for PREV with a null tag.
 * onCreateView inflates the layout into rootView, and onActivityCreated, which the fragment
 * lifecycle runs afterwards, looks the buttons up in it. It also reads the username that
 * MemberLoginActivity stored after login and logs it.
 */
package com.allafen.app.memberlogin;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.couchbase.lite.util.Log;
import com.allafen.app.R;
import com.allafen.app.Utilities.Common;

public class LobbyActivity extends Fragment {

    private View rootView;

    /**
     * Set only through setNotifer. Every click handler dereferences it, so the host must set it
     * before the user can press anything.
     */
    MemberFragActivityInterface memberFragActivityInterface;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        rootView.findViewById(R.id.lobby_cs).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        chooseCountry(view);
                    }
        });

        rootView.findViewById(R.id.lobby_faq).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        chooseFAQCompany(view);
                    }
                });

        rootView.findViewById(R.id.button_back).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        memberFragActivityInterface.navigateTo(LobbyActivity.this, MemberFragActivityInterface.Navigation.PREV, null);
                    }
                }
        );


        // Same key that MemberLoginActivity writes on a successful login; the empty string is
        // returned when no login has been stored yet.
        SharedPreferences prefs = Common.getPreferences(getContext());
        String prefUsername = prefs.getString(MemberLoginActivity.PREF_KEY_USERNAME, "");
        Log.i("prefUsername", "username = " + prefUsername);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept in a field because onActivityCreated runs later and finds the buttons through it.
        rootView = inflater.inflate(R.layout.content_lobby, null);

        return rootView;
    }

    public void setNotifer(MemberFragActivityInterface memberFragActivityInterface) {
        this.memberFragActivityInterface = memberFragActivityInterface;
    }

    public void chooseCountry(View view) {
        memberFragActivityInterface.navigateTo(LobbyActivity.this, MemberFragActivityInterface.Navigation.NEXT, "CS");
    }

    public void chooseCompany(View view) {
        Intent intent = new Intent(getActivity(), SelectCompanyActivity.class);
        intent.putExtra("country", "Feedback");
        startActivity(intent);
    }

    public void chooseFAQCompany(View view) {
        memberFragActivityInterface.navigateTo(LobbyActivity.this, MemberFragActivityInterface.Navigation.NEXT, "FAQ");
    }

}
