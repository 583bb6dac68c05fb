package com.allafen.app.Stickers;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.allafen.app.SocketChat.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The sticker picker, a popup over the chat's input; onStickerClickedListener hears the sticker
 * chosen.
 */
public class StickersPopup extends PopupWindow {

    public StickersGridView.OnStickerClickedListener onStickerClickedListener;

    public StickersPopup(Context context) {
        super(ViewGroup.LayoutParams.MATCH_PARENT, (int) (250 * context.getResources().getDisplayMetrics().density));
        setContentView(new StickersGridView(context, Stickers.DATA, this).rootView);
    }

    /**
     * The stickers the app ships (assets/stickers) as files, named in Stickers.DATA and found by
     * name in MapToStickers.normalMap.
     */
    public static void loadStickers(Context context) {
        if (!Stickers.DATA.isEmpty()) {
            return;
        }
        File dir = new File(context.getFilesDir(), "stickers");
        dir.mkdirs();
        try {
            for (String name : context.getAssets().list("stickers")) {
                File file = new File(dir, name);
                Utilities.copy(context.getAssets().open("stickers/" + name), new FileOutputStream(file));
                Stickers.DATA.add(name);
                MapToStickers.normalMap.put(name, file.getPath());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
