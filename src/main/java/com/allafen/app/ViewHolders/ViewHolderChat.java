/*
 * Holds the views of one chat-list row, found once by id when the holder is created, so binding a
 * row only sets texts and images on the public fields.
 */
package com.allafen.app.ViewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.allafen.app.R;

/**
 * Row of the chat list: picture, name, latest message with its date, unread count and tick.
 */
public class ViewHolderChat extends RecyclerView.ViewHolder {

    public TextView storeName, newMessage, newMessageTime, newMessageDate, newMessageCount;
    public ImageView storeImage, tick;

    public ViewHolderChat(final View itemView) {
        super(itemView);
        storeName = (TextView) itemView.findViewById(R.id.storeName);
        storeImage = (ImageView) itemView.findViewById(R.id.storeImage);
        newMessage = (TextView) itemView.findViewById(R.id.newMessage);
        // The time and the date of the latest message are two separate text views.
        newMessageTime = (TextView) itemView.findViewById(R.id.newMessageTime);
        newMessageDate = (TextView) itemView.findViewById(R.id.newMessageDate);
        newMessageCount = (TextView) itemView.findViewById(R.id.newMessageCount);
        // One image view carries the tick, unlike the message rows with a view for each tick
        // state.
        tick = (ImageView) itemView.findViewById(R.id.tick);
    }
}
