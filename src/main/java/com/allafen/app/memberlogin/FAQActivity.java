/*
 * A fragment that inflates the FAQ layout and hands its back button to the host through
 * MemberFragActivityInterface. onCreateView must run before onActivityCreated, since the button
 * lookup uses the rootView kept from it. The host must call setNotifer before the button is
 * clicked, or the click handler has no target.
 */
package com.allafen.app.memberlogin;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allafen.app.R;

/**
 * The FAQ screen for the company in its tag: its title and a way back.
 */
public class FAQActivity extends Fragment {

    /**
     * Set only by setNotifer; the back click calls navigateTo on it with Navigation.PREV and no
     * extra data.
     */
    MemberFragActivityInterface memberFragActivityInterface;

    private View rootView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The lookup runs here rather than in onCreateView, using the view stored by that earlier
        // call.
        rootView.findViewById(R.id.button_back).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        memberFragActivityInterface.navigateTo(FAQActivity.this, MemberFragActivityInterface.Navigation.PREV, null);
                    }
                }
        );
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.content_faq, null);

        return rootView;
    }

    public void setNotifer(MemberFragActivityInterface memberFragActivityInterface) {
        this.memberFragActivityInterface = memberFragActivityInterface;
    }
}
