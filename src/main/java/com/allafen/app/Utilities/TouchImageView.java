package com.allafen.app.Utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The full-screen image's view. FullScreenImage takes every touch on it for its swipes, so it
 * shows the image as a plain ImageView does.
 */
public class TouchImageView extends ImageView {

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
