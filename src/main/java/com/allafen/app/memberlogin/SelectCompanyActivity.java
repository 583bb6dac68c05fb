/*
 * Company picker that turns a click on one of five company views into a path for the host. The
 * fragment's own tag, given by the host when it is added, names the flow. Each company view
 * carries a String tag from the layout. selectTopic joins the two as "flowTag/companyTag" and asks
 * the host to go NEXT with it. The back button asks for PREV.
 */
package com.allafen.app.memberlogin;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allafen.app.R;

public class SelectCompanyActivity extends Fragment {
    String title;

    MemberFragActivityInterface memberFragActivityInterface;

    private View rootView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The fragment must be added with a tag: it is used directly here and again in
        // selectTopic.
        String tag = getTag();

        if (tag.equalsIgnoreCase("Feedback")) {
        } else if (tag.equalsIgnoreCase("FAQ")) {
        }

        // All five company views share selectTopic and differ only in the String tag on each view,
        // which becomes the last part of the path.
        rootView.findViewById(R.id.comp_mmh).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectTopic(view);
                    }
                }
        );

        rootView.findViewById(R.id.comp_mmc).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectTopic(view);
                    }
                }
        );

        rootView.findViewById(R.id.comp_mm11).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectTopic(view);
                    }
                }
        );

        rootView.findViewById(R.id.comp_b2u).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectTopic(view);
                    }
                }
        );

        rootView.findViewById(R.id.comp_mygemsss).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectTopic(view);
                    }
                }
        );

        rootView.findViewById(R.id.button_back).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        memberFragActivityInterface.navigateTo(SelectCompanyActivity.this, MemberFragActivityInterface.Navigation.PREV, null);
                    }
                }
        );

    }

    public void setNotifer(MemberFragActivityInterface memberFragActivityInterface) {
        this.memberFragActivityInterface = memberFragActivityInterface;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.content_select_company, null);

        return rootView;
    }

    /**
     * Example: fragment tag "FAQ" and a clicked view tagged "B2U" send "FAQ/B2U" to the host. Tags
     * are compared ignoring case.
     */
    public void selectTopic(View view) {
       String tag = getTag();

        if (tag.equalsIgnoreCase("Feedback")) {
        } else if (tag.equalsIgnoreCase("FAQ")) {
            // The view tag is cast to String, so every company view needs a String tag. In the FAQ
            // flow a click on the MMC entry sends nothing to the host.
            if (!((String) view.getTag()).equalsIgnoreCase("MMC")) {
                memberFragActivityInterface.navigateTo(this, MemberFragActivityInterface.Navigation.NEXT, getTag() + "/" + (String)view.getTag());
            }
        } else {
            memberFragActivityInterface.navigateTo(this, MemberFragActivityInterface.Navigation.NEXT, getTag() + "/" + (String) view.getTag());
        }
    }
}
