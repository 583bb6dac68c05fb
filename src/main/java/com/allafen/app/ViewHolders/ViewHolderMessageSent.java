/*
 * Looks up, once per holder, a sent text row's layout, texts and its clock and tick images, and
 * keeps them in public fields that the adapter sets on each bind.
 */
package com.allafen.app.ViewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.allafen.app.R;

/**
 * Row of a sent text message; the clock, the single tick and both double ticks are separate views.
 */
public class ViewHolderMessageSent extends RecyclerView.ViewHolder {

    public TextView senderName, message, time;
    public ImageView clock, singleTick, doubleTickGreen, doubleTickBlue;
    public View parentView;

    public ViewHolderMessageSent(final View itemView) {
        super(itemView);
        // parent_layout is a view inside itemView, kept beside the texts.
        parentView = itemView.findViewById(R.id.parent_layout);
        senderName = (TextView) itemView.findViewById(R.id.lblMsgFrom);
        message = (TextView) itemView.findViewById(R.id.txtMsg);
        time = (TextView) itemView.findViewById(R.id.ts);
        clock = (ImageView) itemView.findViewById(R.id.clock);
        // singleTick comes from single_tick_green; the green and blue double ticks each have their
        // own id.
        singleTick = (ImageView) itemView.findViewById(R.id.single_tick_green);
        doubleTickGreen = (ImageView) itemView.findViewById(R.id.double_tick_green);
        doubleTickBlue = (ImageView) itemView.findViewById(R.id.double_tick_blue);
    }
}
