/*
 * Topic picker whose fragment tag names a company; that name decides which labels and tags the six
 * topic rows get. Rows one to five call startCS directly. Row six instead reveals a
 * reference-number field, and the next button appears only while that field holds text; pressing
 * it calls startCS with row six. startCS joins the stored country, the fragment tag and the row's
 * tag into a slash-separated path. It saves the path under DiscoveryFragment.PREF_KEY_CS_TAG and
 * passes it to the host with NEXT.
 */
package com.allafen.app.memberlogin;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.allafen.app.Discovery.DiscoveryFragment;
import com.allafen.app.R;
import com.allafen.app.Utilities.Common;

public class SelectTopicActivity extends Fragment implements View.OnClickListener {
    MemberFragActivityInterface memberFragActivityInterface;

    private View rootView;

    /**
     * The six topic rows. The populate methods fill in their labels and tags, and startCS reads
     * the tag of whichever row it is given.
     */
    EditText et1;
    EditText et2;
    EditText et3;
    EditText et4;
    EditText et5;
    EditText et6;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        et1 = (EditText) rootView.findViewById(R.id.topic_1);
        et1.setOnClickListener(this);

        et2 = (EditText) rootView.findViewById(R.id.topic_2);
        et2.setOnClickListener(this);

        et3 = (EditText) rootView.findViewById(R.id.topic_3);
        et3.setOnClickListener(this);

        et4 = (EditText) rootView.findViewById(R.id.topic_4);
        et4.setOnClickListener(this);

        et5 = (EditText) rootView.findViewById(R.id.topic_5);
        et5.setOnClickListener(this);

        et6 = (EditText) rootView.findViewById(R.id.topic_6);
        // Row six gets its own listener in place of this fragment, so a click on it does not call
        // startCS; it only shows the reference-number field.
        et6.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        rootView.findViewById(R.id.rf_no).setVisibility(View.VISIBLE);
                    }
                });

        EditText refNo = (EditText) rootView.findViewById(R.id.rf_no);
        // Toggles the next button on each edit: visible while the field has at least one
        // character, hidden again once it is cleared.
        refNo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();
                if (text.isEmpty()) {
                    rootView.findViewById(R.id.next_button).setVisibility(View.GONE);
                } else {
                    rootView.findViewById(R.id.next_button).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        rootView.findViewById(R.id.next_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Always passes row six, so the path ends in that row's tag; the typed
                        // reference number is not part of it.
                        startCS(et6);
                    }
                }
        );

        rootView.findViewById(R.id.button_back).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        memberFragActivityInterface.navigateTo(SelectTopicActivity.this, MemberFragActivityInterface.Navigation.PREV, null);
                    }
                }
        );

        // The company tag set by the host is compared ignoring case, so "mmc" also selects the MMC
        // topics. Any other value falls through to populateOtherTopics. The tag must not be null,
        // since methods are called on it.
        String company = getTag();

        if (company.equalsIgnoreCase("MMH")) {
            populateMMHTopics();
        } else if (company.equalsIgnoreCase("MMC")) {
            populateMMCTopics();
        } else if (company.equalsIgnoreCase("B2U")) {
            populateB2UTopics();
        } else {
            populateOtherTopics();
        }
    }

    public void setNotifer(MemberFragActivityInterface memberFragActivityInterface) {
        this.memberFragActivityInterface = memberFragActivityInterface;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.content_select_topic, null);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the button on every resume, even when the reference field still holds text. It
        // shows again only after the next edit of that field.
        rootView.findViewById(R.id.next_button).setVisibility(View.GONE);
    }

    private void populateMMHTopics() {
        // The label shows a number prefix plus the localized text. The tag is a separate string
        // resource, and that tag is what startCS puts in the path.
        et1.setText("1. " + getString(R.string.select_topic_buyer));
        et1.setTag(getString(R.string.select_topic_buyer_1));

        et2.setText("2. " + getString(R.string.select_topic_inquiry_product));
        et2.setTag(getString(R.string.select_topic_inquiry_product_1));

        et3.setText("3. " + getString(R.string.select_topic_how_to_operate));
        et3.setTag(getString(R.string.select_topic_how_to_operate_1));

        et4.setText("4. " + getString(R.string.select_topic_inquiry_withdrawal));
        et4.setTag(getString(R.string.select_topic_inquiry_withdrawal_1));

        et5.setText("5. " + getString(R.string.select_topic_other));
        et5.setTag(getString(R.string.select_topic_other_1));

        et6.setText("6. " + getString(R.string.select_topic_ref_no));
        et6.setTag(getString(R.string.select_topic_ref_no_1));
    }

    private void populateMMCTopics() {
        et1.setText("1. " + getString(R.string.select_topic_inquiry_withdrawal));
        et1.setTag(getString(R.string.select_topic_inquiry_withdrawal_1));

        et2.setText("2. " + getString(R.string.select_topic_inquiry_reg));
        et2.setTag(getString(R.string.select_topic_inquiry_reg_1));

        et3.setText("3. " + getString(R.string.select_topic_gen_adv));
        et3.setTag(getString(R.string.select_topic_gen_adv_1));

        et4.setText("4. " + getString(R.string.select_topic_detail_update));
        et4.setTag(getString(R.string.select_topic_detail_update_1));

        et5.setText("5. " + getString(R.string.select_topic_other));
        et5.setTag(getString(R.string.select_topic_other_1));

        et6.setText("6. " + getString(R.string.select_topic_ref_no));
        et6.setTag(getString(R.string.select_topic_ref_no_1));
    }

    private void populateB2UTopics() {
        et1.setText("1. " + getString(R.string.select_topic_inquiry_petrol));
        et1.setTag(getString(R.string.select_topic_inquiry_petrol_1));

        et2.setText("2. " + getString(R.string.select_topic_merchant));
        et2.setTag(getString(R.string.select_topic_merchant_1));

        et3.setText("3. " + getString(R.string.select_topic_one_2_free));
        et3.setTag(getString(R.string.select_topic_one_2_free_1));

        et4.setText("4. " + getString(R.string.select_topic_which_tree));
        et4.setTag(getString(R.string.select_topic_which_tree_1));

        et5.setText("5. " + getString(R.string.select_topic_other));
        et5.setTag(getString(R.string.select_topic_other_1));

        et6.setText("6. " + getString(R.string.select_topic_ref_no));
        et6.setTag(getString(R.string.select_topic_ref_no_1));
    }

    /**
     * Only row one and row six stay visible. Row six is relabelled "2. " so the numbering has no
     * gap, and rows two to five are hidden.
     */
    private void populateOtherTopics() {
        et1.setText("1. " + getString(R.string.select_topic_other));
        et1.setTag(getString(R.string.select_topic_other_1));

        et6.setText("2. " + getString(R.string.select_topic_ref_no));
        et6.setTag(getString(R.string.select_topic_ref_no_1));

        et3.setVisibility(View.GONE);
        et4.setVisibility(View.GONE);
        et5.setVisibility(View.GONE);
        et2.setVisibility(View.GONE);
    }

    /**
     * Example: stored country "A", fragment tag "MMH" and row tag "T" give "A/MMH/T". With no
     * country stored, the path starts with a slash, as in "/MMH/T". The path is saved before
     * navigating so that the next screen can read it.
     */
    public void startCS(View view) {
        SharedPreferences prefs = Common.getPreferences(getContext());
        String country = prefs.getString(MemberLoginActivity.PREF_KEY_COUNTRY, "");
        String tag = country + "/" + getTag() + "/" + (String) view.getTag();
        prefs.edit().putString(DiscoveryFragment.PREF_KEY_CS_TAG, tag).apply();

        memberFragActivityInterface.navigateTo(SelectTopicActivity.this, MemberFragActivityInterface.Navigation.NEXT, tag);
    }


    /**
     * Receives clicks from rows one to five, which were registered with this fragment as their
     * listener in onActivityCreated.
     */
    @Override
    public void onClick(View v) {
        startCS(v);
    }

}
