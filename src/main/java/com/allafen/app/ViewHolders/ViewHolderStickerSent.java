/*
 * Caches the views of a sent sticker row: sender name, timestamp, sticker image, and four status
 * icons (clock, single tick, green and blue double ticks), for adapter code to show or hide.
 */
package com.allafen.app.ViewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.allafen.app.R;

public class ViewHolderStickerSent extends RecyclerView.ViewHolder {
    //Stickers/Emotes
    public TextView senderName, time;
    public ImageView imageView, doubleTickBlue, singleTick, doubleTickGreen, clock;
 /**
  * Each field is filled from an id with the Stickers prefix; a layout lacking one leaves that
  * field null.
  */
 public ViewHolderStickerSent(final View itemView) {
     super(itemView);
     senderName = (TextView) itemView.findViewById(R.id.StickerslblMsgFrom);
     imageView = (ImageView) itemView.findViewById(R.id.Stickersimgshow);
     time = (TextView) itemView.findViewById(R.id.Stickersts);
     singleTick = (ImageView) itemView.findViewById(R.id.Stickerssingle_tick_green);
     doubleTickGreen = (ImageView) itemView.findViewById(R.id.Stickersdouble_tick_green);
     doubleTickBlue = (ImageView) itemView.findViewById(R.id.Stickersdouble_tick_blue);
     clock = (ImageView) itemView.findViewById(R.id.Stickersclock);
 }
}
