/*
 * Keeps a received text row's views, found by id once when the holder is made.
 */
package com.allafen.app.ViewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.allafen.app.R;

/**
 * Row of a received text message.
 */
public class ViewHolderMessageReceived extends RecyclerView.ViewHolder {

    public TextView senderName, message, time;
    public View parentView;

    public ViewHolderMessageReceived(final View itemView) {
        super(itemView);
        // The inner view with id parent_layout is kept apart from itemView itself.
        parentView = itemView.findViewById(R.id.parent_layout);
        senderName = (TextView) itemView.findViewById(R.id.lblMsgFrom);
        message = (TextView) itemView.findViewById(R.id.txtMsg);
        time = (TextView) itemView.findViewById(R.id.ts);
    }
}
