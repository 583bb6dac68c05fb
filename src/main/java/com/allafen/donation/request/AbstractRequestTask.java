/*
 * Keeps the Context passed to the constructor in a private field; subclasses implement every
 * RequestTask method themselves.
 */
package com.allafen.donation.request;

import android.content.Context;

public abstract class AbstractRequestTask implements RequestTask {

    private Context context;

    public AbstractRequestTask(Context context) {
        this.context = context;
    }
}
