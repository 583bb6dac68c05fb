package com.allafen.app.ViewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.allafen.app.R;

/**
 * A line of the server between the messages: a date or a group notice; gap adds space above a
 * group's creation.
 */
public class ViewHolderServerMessage extends RecyclerView.ViewHolder {

    public TextView serverupdate;
    public View gap;

    public ViewHolderServerMessage(final View itemView) {
        super(itemView);
        serverupdate = (TextView) itemView.findViewById(R.id.serverupdate);
        gap = itemView.findViewById(R.id.gap);
    }
}
