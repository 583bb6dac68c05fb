/*
 * Caches the sender name, timestamp, sticker image, download icon and progress bar of a received
 * sticker row so that adapter binding can set them without repeated id lookups.
 */
package com.allafen.app.ViewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allafen.app.R;

public class ViewHolderReceivedStickers extends RecyclerView.ViewHolder {
    //Stickers/Emotes
    public TextView senderName, time;
    public ImageView imageView,download;
    public ProgressBar progressBar;
    /**
     * The ids carry an srev prefix, so this holder needs the layout that defines those ids.
     */
    public ViewHolderReceivedStickers(final View itemView) {
        super(itemView);
        senderName = (TextView) itemView.findViewById(R.id.srevlblMsgFrom);
        imageView = (ImageView) itemView.findViewById(R.id.srevimgshow);
        time = (TextView) itemView.findViewById(R.id.srevts);
        progressBar = (ProgressBar) itemView.findViewById(R.id.srevprogress);
        download = (ImageView) itemView.findViewById(R.id.srevdownload);
    }
}
