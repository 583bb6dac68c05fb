/*
 * Keeps the sender and time views of a received location row, found once by id.
 */
package com.allafen.app.ViewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.allafen.app.R;
import com.google.android.gms.maps.model.LatLng;

/**
 * Row of a received location.
 */
public class ViewHolderLocationReceived extends RecyclerView.ViewHolder {

    public TextView senderName, time;
    /**
     * Not set here: it stays null until code outside this holder assigns it.
     */
    public LatLng positionSelected;

    public ViewHolderLocationReceived(final View itemView) {
        super(itemView);
        senderName = (TextView) itemView.findViewById(R.id.lblMsgFrom);
        time = (TextView) itemView.findViewById(R.id.ts);
    }
}
