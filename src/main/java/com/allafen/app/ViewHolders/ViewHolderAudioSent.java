/*
 * Looks up the views of a sent audio row once, when the holder is made, and keeps them in public
 * fields that the chat adapter sets on each bind.
 */
package com.allafen.app.ViewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.allafen.app.R;

/**
 * Row of a sent audio message: play and pause, the seek bar, the times and the ticks.
 */
public class ViewHolderAudioSent extends RecyclerView.ViewHolder {

    public TextView currTime, totalDuration, senderName, time;
    public ImageView playButton, pauseButton, clock, singleTick, doubleTickGreen, doubleTickBlue;
    public SeekBar seekBar;

    public ViewHolderAudioSent(final View itemView) {
        super(itemView);
        currTime = (TextView) itemView.findViewById(R.id.curr_time);
        totalDuration = (TextView) itemView.findViewById(R.id.total_time);
        // The play button's id is imageView26; pause has its own separate view.
        playButton = (ImageView) itemView.findViewById(R.id.imageView26);
        pauseButton = (ImageView) itemView.findViewById(R.id.pause);
        senderName = (TextView) itemView.findViewById(R.id.lblMsgFrom);
        seekBar = (SeekBar) itemView.findViewById(R.id.seek_bar);
        time = (TextView) itemView.findViewById(R.id.ts);
        clock = (ImageView) itemView.findViewById(R.id.clock);
        // The single tick uses the id single_tick_green; the clock, the single tick and the green
        // and blue double ticks are each their own image view.
        singleTick = (ImageView) itemView.findViewById(R.id.single_tick_green);
        doubleTickGreen = (ImageView) itemView.findViewById(R.id.double_tick_green);
        doubleTickBlue = (ImageView) itemView.findViewById(R.id.double_tick_blue);
    }
}
