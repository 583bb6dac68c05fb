/*
 * Feeds a grid of sticker names: getView decodes each name's file, found through
 * MapToStickers.normalMap, into a square ImageView, and a tap passes the name to the listener
 * given by setStickerClickListener.
 */
package com.allafen.app.Stickers;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * The stickers of the picker's grid, each shown from its file; a tap names it to the listener.
 */
public class StickersAdapter extends BaseAdapter {

    private final Context mContext;
    private final ArrayList<String> mData;
    private StickersGridView.OnStickerClickedListener mListener;

    public StickersAdapter(Context context, ArrayList<String> data) {
        mContext = context;
        mData = data;
    }

    public void setStickerClickListener(StickersGridView.OnStickerClickedListener listener) {
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ImageView view = (ImageView) convertView;
        if (view == null) {
            // Sixty-four density-independent pixels converted to pixels; at density 2.0 the tile
            // is 128 by 128.
            int size = (int) (64 * mContext.getResources().getDisplayMetrics().density);
            view = new ImageView(mContext);
            view.setLayoutParams(new AbsListView.LayoutParams(size, size));
        }
        // The bitmap is decoded from its file on every bind, recycled views included.
        view.setImageBitmap(BitmapFactory.decodeFile((String) MapToStickers.normalMap.get(mData.get(position))));
        // Set again on each bind, since a recycled view would otherwise still report the sticker
        // of its previous position.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at tap time, so a listener set after the views exist still gets the taps.
                if (mListener != null) {
                    mListener.onStickerClicked(mData.get(position));
                }
            }
        });
        return view;
    }
}
