/*
 * Lets a fragment report back to its host and read the chat's company, country and topic.
 */
package com.allafen.app.customerservice;

import android.support.v4.app.Fragment;

public interface IdeaFragmentInteractionListener {
    void ideaFragmentInteraction(Fragment fragment);
    String getCompany();
    String getCountry();
    String getTopic();
}
