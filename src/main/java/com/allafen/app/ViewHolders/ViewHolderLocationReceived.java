package com.allafen.app.ViewHolders;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.allafen.app.R;
import com.google.android.gms.maps.model.LatLng;

/**
 * Row of a received location; a tap opens positionSelected in a maps app.
 */
public class ViewHolderLocationReceived extends RecyclerView.ViewHolder {

    public TextView senderName, time;
    public LatLng positionSelected;

    public ViewHolderLocationReceived(final View itemView) {
        super(itemView);
        senderName = (TextView) itemView.findViewById(R.id.lblMsgFrom);
        time = (TextView) itemView.findViewById(R.id.ts);
        itemView.findViewById(R.id.map).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMap(v, positionSelected);
            }
        });
    }

    static void openMap(View v, LatLng position) {
        String latLng = position.latitude + "," + position.longitude;
        try {
            v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + latLng + "?q=" + latLng)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
