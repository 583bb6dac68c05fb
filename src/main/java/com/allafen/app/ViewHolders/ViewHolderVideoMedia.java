/*
 * Caches the single thumbnail image of a video item so an adapter can set it directly.
 */
package com.allafen.app.ViewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.allafen.app.R;

public class ViewHolderVideoMedia extends RecyclerView.ViewHolder {

    public ImageView thumbnail;

    public ViewHolderVideoMedia(final View itemView) {
        super(itemView);
        thumbnail = (ImageView) itemView.findViewById(R.id.vidshow);
    }
}
