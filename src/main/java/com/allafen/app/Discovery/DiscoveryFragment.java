/*
 * Shows two discovery tiles and drives a customer-service flow of screens that replace one another
 * in container_frame. The Globean tile only opens a coming-soon dialog, and the Help tile pushes a
 * login screen. Each pushed screen gets this fragment as its notifier and calls navigateTo: PREV
 * pops the back stack, and NEXT pushes a screen chosen by the caller's type and tag. The chain
 * runs login, lobby, then company or country, then from country to company, from company to FAQ or
 * topic, and from topic to question.
 */
package com.allafen.app.Discovery;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.couchbase.lite.util.Log;
import com.allafen.app.R;
import com.allafen.app.customerservice.QuestionFragment;
import com.allafen.app.memberlogin.FAQActivity;
import com.allafen.app.memberlogin.LobbyActivity;
import com.allafen.app.memberlogin.MemberFragActivityInterface;
import com.allafen.app.memberlogin.MemberLoginActivity;
import com.allafen.app.memberlogin.SelectCompanyActivity;
import com.allafen.app.memberlogin.SelectCountryActivity;
import com.allafen.app.memberlogin.SelectTopicActivity;

public class DiscoveryFragment extends Fragment implements View.OnClickListener, MemberFragActivityInterface {
    public static final String PREF_KEY_CS_TAG = "cs_tag" ;
    public static final String PREF_KEY_IS_CS = "is_cs";
    /**
     * Set in onActivityCreated, so it is null before then, and addFragment and popFrag rely on
     * that call having run.
     */
    private FragmentManager fragmentManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_discovery, container, false);
        // Both tiles use the same child IDs, so the children are looked up inside each tile's
        // LinearLayout. A lookup from the root view would return the first tile's views.
        LinearLayout ll_globean = (LinearLayout)view.findViewById(R.id.ll_discovery_globean);
        ll_globean.setOnClickListener(this);
        TextView tv_globean = (TextView)ll_globean.findViewById(R.id.tv_title_discovery);
        tv_globean.setText(getResources().getString(R.string.globean));
        tv_globean.setTextColor(ContextCompat.getColor(getContext(), R.color.appthemecolour));
        ImageView iv_globean = (ImageView)ll_globean.findViewById(R.id.iv_icon_discovery);
        iv_globean.setImageResource(R.drawable.globean_64);

        LinearLayout ll_help = (LinearLayout)view.findViewById(R.id.ll_discovery_help);
        ll_help.setOnClickListener(this);
        TextView tv_help = (TextView)ll_help.findViewById(R.id.tv_title_discovery);
        tv_help.setText(getResources().getString(R.string.help));
        tv_help.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        ImageView iv_help = (ImageView)ll_help.findViewById(R.id.iv_icon_discovery);
        iv_help.setImageResource(R.drawable.help_64);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fetched here rather than in onCreateView, so it is ready before any tile click can
        // trigger a transaction.
        fragmentManager = getFragmentManager();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Globean is not ready yet; Help opens the member login in the container.
            case R.id.ll_discovery_globean:
                showCommingSoonDialog();
                break;
            case R.id.ll_discovery_help:
                MemberLoginActivity fragmentLogin = new MemberLoginActivity();
                // Registering this fragment lets the login screen report back through navigateTo.
                fragmentLogin.setNotifer(this);
                addFragment(fragmentLogin, "cs_login");
                break;
            default:
            break;
        }
    }

    /**
     * Replaces whatever is in container_frame and records the step on the back stack under the
     * same tag, so popFrag or the back button restores the previous screen. The commit is
     * scheduled, not run at once, and it throws if the host's state has already been saved.
     */
    private void addFragment(Fragment fragment, String tag) {
        FragmentTransaction transactionCS = fragmentManager.beginTransaction();
        transactionCS.replace(R.id.container_frame, fragment, tag);
        transactionCS.addToBackStack(tag);
        transactionCS.commit();
    }

    private void popFrag() {
        // Reverses the most recent addFragment transaction. It does nothing if the back stack is
        // empty.
        fragmentManager.popBackStack();
    }

    @Override
    public void navigateTo(Fragment currentFrag, Navigation nav, String tag) {
        if (currentFrag instanceof MemberLoginActivity) {
            if (nav == Navigation.PREV) {
                popFrag();
            } else if (nav == Navigation.NEXT) {
                LobbyActivity fragmentLobby = new LobbyActivity();
                fragmentLobby.setNotifer(this);
                addFragment(fragmentLobby, "cs_lobby");
            }
        } else if (currentFrag instanceof LobbyActivity) {
            if (nav == Navigation.PREV) {
                popFrag();
            } else if (nav == Navigation.NEXT) {
                // For NEXT, tag must be non-null here because it is dereferenced. For example,
                // "faq" in any case opens the company picker, and any other tag opens the country
                // picker. The tag then becomes the new fragment's tag.
                if (tag.equalsIgnoreCase("FAQ")) {
                    SelectCompanyActivity fragmentCompany = new SelectCompanyActivity();
                    fragmentCompany.setNotifer(this);
                    addFragment(fragmentCompany, tag);

                } else {
                    SelectCountryActivity fragmentCountry = new SelectCountryActivity();
                    fragmentCountry.setNotifer(this);
                    addFragment(fragmentCountry, tag);
                }
            }
        } else if (currentFrag instanceof SelectCompanyActivity) {
            if (nav == Navigation.PREV) {
                popFrag();
            } else if (nav == Navigation.NEXT) {
                // A null tag on NEXT leaves the screen unchanged.
                if (tag != null) {
                    Log.i("Navigation", "Tag = "+ tag);
                    // Tag has the form "<kind>/<name>"
                    String[] tags = tag.split("/");
                    // For example, "FAQ/Name" splits into ["FAQ", "Name"] and opens the FAQ screen
                    // tagged "Name". "Other/Name" opens the topic picker instead. The tag must
                    // contain a slash, because tags[1] is read.
                    if (tags[0].equalsIgnoreCase("FAQ")) {
                        FAQActivity fragmentFaq = new FAQActivity();
                        fragmentFaq.setNotifer(this);
                        addFragment(fragmentFaq, tags[1]);

                    } else {
                        SelectTopicActivity fragmentTopic = new SelectTopicActivity();
                        fragmentTopic.setNotifer(this);
                        addFragment(fragmentTopic, tags[1]);

                    }
                }
            }
        } else if (currentFrag instanceof SelectCountryActivity) {
            if (nav == Navigation.PREV) {
                popFrag();
            } else if (nav == Navigation.NEXT) {
                if (tag != null) {
                    // Choosing a country leads to the company picker, and the tag is passed
                    // through unchanged.
                    SelectCompanyActivity fragmentCompany = new SelectCompanyActivity();
                    fragmentCompany.setNotifer(this);
                    addFragment(fragmentCompany, tag );
                }
            }
        }  else if (currentFrag instanceof FAQActivity) {
            // From the FAQ screen, only PREV changes the screen.
            if (nav == Navigation.PREV) {
                popFrag();
            } else if (nav == Navigation.NEXT) {
            }
        }  else if (currentFrag instanceof SelectTopicActivity) {
            if (nav == Navigation.PREV) {
                popFrag();
            } else if (nav == Navigation.NEXT) {
                // The tag from the topic picker is used as the question screen's fragment tag.
                QuestionFragment fragmentQuestion = new QuestionFragment();
                fragmentQuestion.setNotifer(this);
                addFragment(fragmentQuestion, tag);

            }
        }  else if (currentFrag instanceof QuestionFragment) {
            // From the question screen, only PREV changes the screen.
            if (nav == Navigation.PREV) {
                popFrag();
            } else if (nav == Navigation.NEXT) {
            }
        }
    }

    private void showCommingSoonDialog() {
        // A new dialog is built on every Globean click, using the host activity as its context.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setMessage("Comming soon!!");
        alertBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = alertBuilder.create();
        dialog.show();
    }

}
