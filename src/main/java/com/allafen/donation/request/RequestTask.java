/*
 * Contract for a named request to a URL that reports through a RequestTaskListener.
 */
package com.allafen.donation.request;

import android.content.Context;

public interface RequestTask {

    String getUrl();

    String getName();

    void setTaskListener(RequestTaskListener requestTaskListener);

    void executeRequest();

    Context getContext();

}
