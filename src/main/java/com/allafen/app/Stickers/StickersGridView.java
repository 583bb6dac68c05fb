package com.allafen.app.Stickers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;

import com.allafen.app.R;

import java.util.ArrayList;

public class StickersGridView {

    private StickersPopup mEmojiconPopup;
    private ArrayList<String> mData;
    public View rootView;

    public StickersGridView(Context context, ArrayList<String> stickers, StickersPopup emojiconPopup) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mEmojiconPopup = emojiconPopup;
        rootView = inflater.inflate(R.layout.sticker_grid, null);
        GridView gridView = (GridView) rootView.findViewById(R.id.Emoji_GridView);
        mData = stickers;

        StickersAdapter mAdapter = new StickersAdapter(rootView.getContext(), mData);
        mAdapter.setEmojiClickListener(new OnEmojiconClickedListener() {
            @Override
            public void onEmojiconClicked(String emojicon) {
                if (mEmojiconPopup.onEmojiconClickedListener != null) {
                    mEmojiconPopup.onEmojiconClickedListener.onEmojiconClicked(emojicon);
                }
            }
        });
        gridView.setAdapter(mAdapter);
    }

    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(String emojicon);
    }
}
