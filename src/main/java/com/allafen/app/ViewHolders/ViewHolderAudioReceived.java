/*
 * Holds the views of one received-audio chat row: play and pause buttons, seek bar, current and
 * total time, sender name, timestamp, download icon, progress bar and error text. The constructor
 * looks each up once by id, and adapter code then binds through the public fields.
 */
package com.allafen.app.ViewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.allafen.app.R;

public class ViewHolderAudioReceived extends RecyclerView.ViewHolder {

    public TextView  currTime, totalDuration, senderName, time, errorMessage;
    public ImageView download, playButton, pauseButton;
    public SeekBar seekBar;
    public ProgressBar progressBar;
    public LinearLayout seekbarLayout;

    /**
     * Each lookup assumes the inflated layout contains that id; findViewById returns null for a
     * missing one, leaving the field null.
     */
    public ViewHolderAudioReceived(final View itemView) {
        super(itemView);

        currTime = (TextView) itemView.findViewById(R.id.curr_time);
        totalDuration = (TextView) itemView.findViewById(R.id.total_time);
        playButton = (ImageView) itemView.findViewById(R.id.imageView26);
        pauseButton = (ImageView) itemView.findViewById(R.id.pause);
        senderName = (TextView) itemView.findViewById(R.id.lblMsgFrom);
        seekBar = (SeekBar) itemView.findViewById(R.id.seek_bar);
        time = (TextView) itemView.findViewById(R.id.ts);
        progressBar = (ProgressBar) itemView.findViewById(R.id.progress);
        download = (ImageView) itemView.findViewById(R.id.download);
        seekbarLayout = (LinearLayout) itemView.findViewById(R.id.parent_layout);
        errorMessage = (TextView) itemView.findViewById(R.id.errorMessage);
    }
}
