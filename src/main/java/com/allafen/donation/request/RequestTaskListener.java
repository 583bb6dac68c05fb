/*
 * Callbacks for request results: response text with a flag, or a Volley error.
 */
package com.allafen.donation.request;

import com.android.volley.VolleyError;

public interface RequestTaskListener {

    void handleResponseCallback(String response, String flag);

    void handleErrorResponseCallback(VolleyError error);

}
