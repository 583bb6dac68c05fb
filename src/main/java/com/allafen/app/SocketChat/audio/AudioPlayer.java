/*
 * Wraps one MediaPlayer tied to one SeekBar, and init must run before play or pause, which do
 * nothing while no player is loaded. While playing, a runnable repeats every 500 ms to move the
 * bar and report current and total time as mm:ss. On completion the bar is filled, the player is
 * released and the listener is told, so replaying needs init again.
 */
package com.allafen.app.SocketChat.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.widget.SeekBar;

import java.io.File;
import java.util.Locale;

/**
 * Plays one audio file and moves its seek bar; the listener hears the playing time and the end.
 */
public class AudioPlayer {

    public interface OnAudioPlayerEventListener {
        void onComplete();

        void updatePlaybackTime(String current, String total);
    }

    private MediaPlayer mediaPlayer;
    private SeekBar seekBar;
    private OnAudioPlayerEventListener listener;
    private final Handler handler = new Handler();
    /**
     * Reschedules itself every 500 ms until pause, completion or release removes it. It reads
     * mediaPlayer, so it must be removed before the player is set to null.
     */
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            seekBar.setProgress(mediaPlayer.getCurrentPosition());
            if (listener != null) {
                listener.updatePlaybackTime(millisecToTime(mediaPlayer.getCurrentPosition()), millisecToTime(mediaPlayer.getDuration()));
            }
            handler.postDelayed(this, 500);
        }
    };

    /**
     * Loads file for playing; the user's moves of seekBar seek in it.
     */
    public void init(Context context, File file, SeekBar seekBar) {
        // Frees any earlier player and stops its updates, so a second init does not leave the
        // first one running.
        release();
        this.seekBar = seekBar;
        // MediaPlayer.create returns null when the file can't be played. The player then stays
        // null, and play and pause do nothing.
        mediaPlayer = MediaPlayer.create(context, Uri.fromFile(file));
        if (mediaPlayer == null) {
            return;
        }
        // The bar's range is the duration in milliseconds, the same unit as getCurrentPosition, so
        // progress maps across directly.
        seekBar.setMax(mediaPlayer.getDuration());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
                // Only user drags seek. Progress set by the runnable also fires this callback, but
                // with fromUser false.
                if (fromUser && mediaPlayer != null) {
                    mediaPlayer.seekTo(position);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                handler.removeCallbacks(progress);
                // Fills the bar to the end, since the last 500 ms tick may have stopped short of
                // the duration.
                AudioPlayer.this.seekBar.setProgress(mp.getDuration());
                release();
                if (listener != null) {
                    listener.onComplete();
                }
            }
        });
    }

    public void setOnEventListener(OnAudioPlayerEventListener listener) {
        this.listener = listener;
    }

    public void play() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
            handler.post(progress);
        }
    }

    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            handler.removeCallbacks(progress);
        }
    }

    private void release() {
        if (mediaPlayer != null) {
            handler.removeCallbacks(progress);
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Milliseconds as "mm:ss".
     */
    public static String millisecToTime(int millisec) {
        int seconds = millisec / 1000;
        // For example, 125400 ms gives 125 seconds, shown as "02:05". Minutes are not capped at
        // 59.
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
