/*
 * Keeps the four text views of a received contact-card row, looked up by id once per holder for
 * the adapter to fill.
 */
package com.allafen.app.ViewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.allafen.app.R;

/**
 * Row of a received contact card: name and number.
 */
public class ViewHolderContactReceived extends RecyclerView.ViewHolder {

    public TextView senderName, time, contactName, contactNumber;

    public ViewHolderContactReceived(final View itemView) {
        super(itemView);
        // Unlike the sent card's holder, this one has no clock or tick views.
        senderName = (TextView) itemView.findViewById(R.id.lblMsgFrom);
        time = (TextView) itemView.findViewById(R.id.ts);
        contactName = (TextView) itemView.findViewById(R.id.contact_name);
        contactNumber = (TextView) itemView.findViewById(R.id.contact_number);
    }
}
