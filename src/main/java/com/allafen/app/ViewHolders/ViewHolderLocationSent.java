/*
 * Holds a sent location row's sender, time and four delivery views, found by id once per holder,
 * plus a field for the map point.
 */
package com.allafen.app.ViewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.allafen.app.R;
import com.google.android.gms.maps.model.LatLng;

/**
 * Row of a sent location with its ticks.
 */
public class ViewHolderLocationSent extends RecyclerView.ViewHolder {

    public TextView senderName, time;
    public ImageView clock, singleTick, doubleTickGreen, doubleTickBlue;
    /**
     * Left null by the constructor; only code outside this holder sets it.
     */
    public LatLng positionSelected;

    public ViewHolderLocationSent(final View itemView) {
        super(itemView);
        senderName = (TextView) itemView.findViewById(R.id.lblMsgFrom);
        time = (TextView) itemView.findViewById(R.id.ts);
        // Clock and ticks: four image views, one id each.
        clock = (ImageView) itemView.findViewById(R.id.clock);
        singleTick = (ImageView) itemView.findViewById(R.id.single_tick_green);
        doubleTickGreen = (ImageView) itemView.findViewById(R.id.double_tick_green);
        doubleTickBlue = (ImageView) itemView.findViewById(R.id.double_tick_blue);
    }
}
