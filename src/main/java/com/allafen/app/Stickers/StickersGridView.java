/*
 * Builds a grid of stickers and passes each tap on to the listener held by a StickersPopup. The
 * constructor inflates the sticker_grid layout, attaches a StickersAdapter over the given list,
 * and exposes the inflated view through rootView for the caller to place.
 */
package com.allafen.app.Stickers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;

import com.allafen.app.R;

import java.util.ArrayList;

public class StickersGridView {

    private StickersPopup mStickersPopup;
    private ArrayList<String> mData;
    public View rootView;

    public StickersGridView(Context context, ArrayList<String> stickers, StickersPopup stickersPopup) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mStickersPopup = stickersPopup;
        rootView = inflater.inflate(R.layout.sticker_grid, null);
        GridView gridView = (GridView) rootView.findViewById(R.id.Emoji_GridView);
        mData = stickers;

        StickersAdapter mAdapter = new StickersAdapter(rootView.getContext(), mData);
        // The popup's listener is read when a click happens, not here, so it can be set or
        // replaced after this view is built; a click while it is null is dropped.
        mAdapter.setStickerClickListener(new OnStickerClickedListener() {
            @Override
            public void onStickerClicked(String sticker) {
                if (mStickersPopup.onStickerClickedListener != null) {
                    mStickersPopup.onStickerClickedListener.onStickerClicked(sticker);
                }
            }
        });
        gridView.setAdapter(mAdapter);
    }

    public interface OnStickerClickedListener {
        void onStickerClicked(String sticker);
    }
}
