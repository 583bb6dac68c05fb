/*
 * Country picker with two numbered entries. Clicking either entry stores that view's String tag
 * under PREF_KEY_COUNTRY and then asks the host to go NEXT with the same tag. The back button asks
 * for PREV. SelectTopicActivity later reads the stored country as the first part of the path it
 * builds.
 */
package com.allafen.app.memberlogin;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.allafen.app.R;
import com.allafen.app.SocketChat.AppController;
import com.allafen.app.Utilities.Common;

public class SelectCountryActivity extends Fragment {

    private View rootView;

    MemberFragActivityInterface memberFragActivityInterface;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        EditText tv_lbl_international = (EditText) rootView.findViewById(R.id.country_international);
        // The label is a number prefix plus the localized name, for example "1. " followed by the
        // international string. What gets stored on click is the view's tag, never this text.
        String international = "1. " + getResources().getString(R.string.international);
        tv_lbl_international.setText(international);
        tv_lbl_international.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        chooseCompany(view);
                    }
                }
        );

        EditText tv_lbl_country_china = (EditText) rootView.findViewById(R.id.country_china);
        String china =  "2. " + getResources().getString(R.string.china);
        tv_lbl_country_china.setText(china);
        tv_lbl_country_china.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        chooseCompany(view);
                    }
                }
        );

        rootView.findViewById(R.id.button_back).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        memberFragActivityInterface.navigateTo(SelectCountryActivity.this, MemberFragActivityInterface.Navigation.PREV, null);
                    }
                }
        );

    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.content_select_country, null);

        return rootView;
    }

    public void setNotifer(MemberFragActivityInterface memberFragActivityInterface) {
        this.memberFragActivityInterface = memberFragActivityInterface;
    }

    /**
     * The country is written before navigating so that SelectTopicActivity.startCS can read it.
     * apply updates the in-memory preferences at once and writes to disk later, so a read later in
     * the same process already sees the value. The view's tag must be a String, because of the
     * cast.
     */
    public void chooseCompany(View view) {
        SharedPreferences prefs = Common.getPreferences(AppController.mContext);
        prefs.edit().putString(MemberLoginActivity.PREF_KEY_COUNTRY, (String) view.getTag()).apply();

        memberFragActivityInterface.navigateTo(SelectCountryActivity.this, MemberFragActivityInterface.Navigation.NEXT, (String)view.getTag());
    }
}
