package com.allafen.app.ViewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allafen.app.R;

/**
 * Row of a received image or doodle: the thumbnail under a dark layer and a download mark until
 * the image is fetched.
 */
public class ViewHolderImageReceived extends RecyclerView.ViewHolder {

    public TextView senderName, time;
    public ImageView imageView, download;
    public View transpLayer;
    public ProgressBar progressBar;

    public ViewHolderImageReceived(final View itemView) {
        super(itemView);
        senderName = (TextView) itemView.findViewById(R.id.lblMsgFrom);
        imageView = (ImageView) itemView.findViewById(R.id.imgshow);
        time = (TextView) itemView.findViewById(R.id.ts);
        download = (ImageView) itemView.findViewById(R.id.download);
        transpLayer = itemView.findViewById(R.id.transp_layer);
        progressBar = (ProgressBar) itemView.findViewById(R.id.progress);
    }
}
