/*
 * Finds a sent image row's picture, time and delivery views once, when the holder is built, for
 * the adapter to set.
 */
package com.allafen.app.ViewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.allafen.app.R;

/**
 * Row of a sent image or doodle with its ticks.
 */
public class ViewHolderImageSent extends RecyclerView.ViewHolder {

    public TextView time;
    public ImageView imageView, clock, singleTick, doubleTickGreen, doubleTickBlue;

    public ViewHolderImageSent(final View itemView) {
        super(itemView);
        // Unlike the other sent rows, this holder has no sender-name view.
        imageView = (ImageView) itemView.findViewById(R.id.imgshow);
        time = (TextView) itemView.findViewById(R.id.ts);
        // Clock and ticks are four separate image views.
        clock = (ImageView) itemView.findViewById(R.id.clock);
        singleTick = (ImageView) itemView.findViewById(R.id.single_tick_green);
        doubleTickGreen = (ImageView) itemView.findViewById(R.id.double_tick_green);
        doubleTickBlue = (ImageView) itemView.findViewById(R.id.double_tick_blue);
    }
}
