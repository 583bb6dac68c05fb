package com.allafen.app.ViewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allafen.app.R;

/**
 * Row of a received video: its thumbnail under a dark layer and a download mark until the video
 * is fetched.
 */
public class ViewHolderVideoReceived extends RecyclerView.ViewHolder {

    public TextView senderName, time;
    public ImageView thumbnail, download;
    public View transparentLayer;
    public ProgressBar progressBar;

    public ViewHolderVideoReceived(final View itemView) {
        super(itemView);
        senderName = (TextView) itemView.findViewById(R.id.lblMsgFrom);
        thumbnail = (ImageView) itemView.findViewById(R.id.vidshow);
        time = (TextView) itemView.findViewById(R.id.ts);
        download = (ImageView) itemView.findViewById(R.id.download);
        transparentLayer = itemView.findViewById(R.id.transp_layer);
        progressBar = (ProgressBar) itemView.findViewById(R.id.progress);
    }
}
