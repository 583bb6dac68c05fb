/*
 * Finds, once per holder, a sent video row's thumbnail, sender and time texts and its four
 * delivery images for the adapter to fill.
 */
package com.allafen.app.ViewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.allafen.app.R;

/**
 * Row of a sent video with its ticks.
 */
public class ViewHolderVideoSent extends RecyclerView.ViewHolder {

    public TextView senderName, time;
    public ImageView thumbnail, clock, singleTick, doubleTickGreen, doubleTickBlue;

    public ViewHolderVideoSent(final View itemView) {
        super(itemView);
        senderName = (TextView) itemView.findViewById(R.id.lblMsgFrom);
        // The thumbnail uses the same id, vidshow, as the received video row.
        thumbnail = (ImageView) itemView.findViewById(R.id.vidshow);
        time = (TextView) itemView.findViewById(R.id.ts);
        // Clock, single tick and both double ticks are four separate views.
        clock = (ImageView) itemView.findViewById(R.id.clock);
        singleTick = (ImageView) itemView.findViewById(R.id.single_tick_green);
        doubleTickGreen = (ImageView) itemView.findViewById(R.id.double_tick_green);
        doubleTickBlue = (ImageView) itemView.findViewById(R.id.double_tick_blue);
    }
}
