/*
 * Looks up, once per holder, the text views of a sent contact card and its four delivery images,
 * leaving them in public fields for the adapter.
 */
package com.allafen.app.ViewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.allafen.app.R;

/**
 * Row of a sent contact card with its ticks.
 */
public class ViewHolderContactSent extends RecyclerView.ViewHolder {

    public TextView senderName, time, contactName, contactNumber;
    public ImageView clock, singleTick, doubleTickGreen, doubleTickBlue;

    public ViewHolderContactSent(final View itemView) {
        super(itemView);
        senderName = (TextView) itemView.findViewById(R.id.lblMsgFrom);
        time = (TextView) itemView.findViewById(R.id.ts);
        contactName = (TextView) itemView.findViewById(R.id.contact_name);
        contactNumber = (TextView) itemView.findViewById(R.id.contact_number);
        // The clock and the three ticks are separate views, each found by its own id;
        // single_tick_green backs singleTick.
        clock = (ImageView) itemView.findViewById(R.id.clock);
        singleTick = (ImageView) itemView.findViewById(R.id.single_tick_green);
        doubleTickGreen = (ImageView) itemView.findViewById(R.id.double_tick_green);
        doubleTickBlue = (ImageView) itemView.findViewById(R.id.double_tick_blue);
    }
}
