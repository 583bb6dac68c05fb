/*
 * Shows a chat's messages in a RecyclerView. Each item in a shared list becomes one of seventeen
 * row kinds, chosen by its date flag, its self flag and its message-type code. For each kind a
 * matching layout is inflated, and a configure method for that kind fills in the time, the
 * content, the sender-name visibility and the delivery ticks. Received media that is not yet on
 * the phone is fetched through download. That method shows a progress dialog fed by a separate
 * read of the same URL, while a Retrofit call writes the body under the sup folder on external
 * storage. After a successful write it updates the item, the database and the list, then asks the
 * server to delete its copy. Audio rows first try an external player and otherwise fall back to an
 * in-app AudioPlayer, and the adapter-wide is_playing flag gates that fallback.
 */
package com.allafen.app.SocketChat;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.maps.model.LatLng;
import com.allafen.app.R;
import com.allafen.app.SocketChat.audio.AudioPlayer;
import com.allafen.app.SocketChat.messageforward.ForwardMessageBO;
import com.allafen.app.UploadToServer.FileDownloadService;
import com.allafen.app.UploadToServer.ServiceGenerator;
import com.allafen.app.ViewHolders.ViewHolderAudioReceived;
import com.allafen.app.ViewHolders.ViewHolderAudioSent;
import com.allafen.app.ViewHolders.ViewHolderContactReceived;
import com.allafen.app.ViewHolders.ViewHolderContactSent;
import com.allafen.app.ViewHolders.ViewHolderImageReceived;
import com.allafen.app.ViewHolders.ViewHolderImageSent;
import com.allafen.app.ViewHolders.ViewHolderLocationReceived;
import com.allafen.app.ViewHolders.ViewHolderLocationSent;
import com.allafen.app.ViewHolders.ViewHolderMessageReceived;
import com.allafen.app.ViewHolders.ViewHolderMessageSent;
import com.allafen.app.ViewHolders.ViewHolderReceivedStickers;
import com.allafen.app.ViewHolders.ViewHolderServerMessage;
import com.allafen.app.ViewHolders.ViewHolderStickerSent;
import com.allafen.app.ViewHolders.ViewHolderVideoReceived;
import com.allafen.app.ViewHolders.ViewHolderVideoSent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Every configure method reads the static mListData by the bound position, so the list given to
 * the newest constructor is the one all instances draw from.
 */
public class ChatMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Id passed to onCreateDialog; its value must match the case label there, or no progress
     * dialog is built and pDialog stays unset.
     */
    public static final int progress_bar_type = 0;

    /**
     * View-type codes 0 to 16. getItemViewType returns them and onCreateViewHolder and
     * onBindViewHolder switch on them, so every value must stay distinct.
     */
    private final int MESSAGERECEIVED = 0;
    private final int MESSAGESENT = 1;
    private final int IMAGERECEIVED = 2;
    private final int IMAGESENT = 3;
    private final int VIDEORECEIVED = 4;
    private final int VIDEOSENT = 5;
    private final int LOCATIONRECEIVED = 6;
    private final int LOCATIONSENT = 7;
    private final int CONTACTRECEIVED = 8;
    private final int CONTACTSENT = 9;
    private final int AUDIORECEIVED = 10;
    private final int AUDIOSENT = 11;
    private final int STICKERSRECEIVED = 12;
    private final int STICKERSSENT = 13;
    /**
     * Returned for every item whose date flag is set, whatever its message type.
     */
    private final int SERVERMESSAGE = 14;
    /**
     * The two doodle kinds reuse the image layouts and image holder classes, so the holder casts
     * in onBindViewHolder and writeResponseBodyToDisk treat them as images.
     */
    private final int DOODLERECEIVED = 15;
    private final int DOODLESENT = 16;

    /**
     * Holds 0 when idle and 1 while an in-app fallback player runs. It is shared by every audio
     * row of this adapter: a play tap that reaches the fallback does nothing while it is 1, and it
     * returns to 0 on pause or on completion.
     */
    int is_playing = 0;
    // Received audio whose download has started, by message id: a rebind does not start it again.
    private final HashSet<String> downloading = new HashSet<>();
    /**
     * Cast to Activity for shared-element transitions and to ChatMessagesScreen for runOnUiThread,
     * so it must be that screen and not an application context.
     */
    private Context mContext;
    /**
     * Static, so the same list object is reachable without an adapter instance; the constructor
     * overwrites it each time an adapter is built.
     */
    public static ArrayList<ChatMessageItem> mListData = new ArrayList<>();
    /**
     * Truncated to an int, so a display density of 2.75 becomes 2 and 1.5 becomes 1; image rows
     * multiply it by 150 to get a pixel size.
     */
    private int density;
    /**
     * Sticker key to file-path string, loaded once here; sticker rows cast the looked-up value to
     * String, so every value must be a String or null.
     */
    private Map<String, Object> stickers;
    /**
     * Receives a ForwardMessageBO when a text, image or video row is long-pressed.
     */
    private ChatMessageAdapterNotifier chatMessageAdapterNotifier;

    /**
     * Takes the caller's list by reference, so adding to that list and then calling a notify
     * method is how new messages appear.
     */
    public ChatMessageAdapter(Context context, ArrayList<ChatMessageItem> mListData, ChatMessageAdapterNotifier chatMessageAdapterNotifier) {
        ChatMessageAdapter.mListData = mListData;
        mContext = context;
        this.chatMessageAdapterNotifier = chatMessageAdapterNotifier;
        // Example: density 3.0 gives 3, so a 150-unit image box becomes 450 pixels wide.
        density = (int) context.getResources().getDisplayMetrics().density;
        // Read once per adapter; stickers stored in the database later are missing from this map
        // until a new adapter is built.
        stickers = AppController.getInstance().getStickersFromDb();
    }

    /**
     * Counts date rows as well as message rows, since both live in the same list.
     */
    @Override
    public int getItemCount() {
        return mListData.size();
    }

    @Override
    public int getItemViewType(int position) {

        // Read before the date check; it is only compared in the else branch, so a date row's type
        // value is never dereferenced.
        String type = mListData.get(position).getMessageType();


        // Date rows are tested first, so a date item's self flag and type do not matter.
        if (mListData.get(position).isDate())
            return SERVERMESSAGE;
        else {
            if (mListData.get(position).isSelf()) {
                // Codes "0" text, "1" image, "2" video, "3" location, "4" contact, "7" doodle, "6"
                // sticker; any other code, including "5" as used by download, falls through to
                // audio. Example: a self item with type "7" gives DOODLESENT, 16.
                return type.equals("0") ? MESSAGESENT : type.equals("1") ? IMAGESENT : type.equals("2") ? VIDEOSENT : type.equals("3") ? LOCATIONSENT : type.equals("4") ? CONTACTSENT : type.equals("7") ? DOODLESENT : type.equals("6") ? STICKERSSENT : AUDIOSENT;

            } else {

                // Mirror of the sent chain with the received codes; an unknown code such as "9"
                // gives AUDIORECEIVED, which then expects audio fields on the item.
                return type.equals("0") ? MESSAGERECEIVED : type.equals("1") ? IMAGERECEIVED : type.equals("2") ? VIDEORECEIVED : type.equals("3") ? LOCATIONRECEIVED : type.equals("4") ? CONTACTRECEIVED : type.equals("6") ? STICKERSRECEIVED : type.equals("7") ? DOODLERECEIVED : AUDIORECEIVED;
            }

        }
    }

    /**
     * The int argument is the code from getItemViewType; each layout is inflated without attaching
     * to the parent, as RecyclerView requires.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        // Every branch assigns a holder, and the default case covers any code not listed, so a
        // null holder is never returned.
        switch (i) {
            case MESSAGERECEIVED:
                View v1 = inflater.inflate(R.layout.message_received, viewGroup, false);
                viewHolder = new ViewHolderMessageReceived(v1);
                break;
            case MESSAGESENT:
                View v2 = inflater.inflate(R.layout.message_sent, viewGroup, false);
                viewHolder = new ViewHolderMessageSent(v2);
                break;

            case IMAGERECEIVED:
                View v3 = inflater.inflate(R.layout.image_received, viewGroup, false);
                viewHolder = new ViewHolderImageReceived(v3);
                break;
            case IMAGESENT:
                View v4 = inflater.inflate(R.layout.image_sent, viewGroup, false);
                viewHolder = new ViewHolderImageSent(v4);
                break;
            case VIDEORECEIVED:
                View v5 = inflater.inflate(R.layout.video_received, viewGroup, false);
                viewHolder = new ViewHolderVideoReceived(v5);
                break;
            case VIDEOSENT:
                View v6 = inflater.inflate(R.layout.video_sent, viewGroup, false);
                viewHolder = new ViewHolderVideoSent(v6);
                break;
            case LOCATIONRECEIVED:
                View v7 = inflater.inflate(R.layout.location_received, viewGroup, false);
                viewHolder = new ViewHolderLocationReceived(v7);
                break;
            case LOCATIONSENT:
                View v8 = inflater.inflate(R.layout.location_sent, viewGroup, false);
                viewHolder = new ViewHolderLocationSent(v8);
                break;
            case CONTACTRECEIVED:
                View v9 = inflater.inflate(R.layout.contact_received, viewGroup, false);
                viewHolder = new ViewHolderContactReceived(v9);
                break;
            case CONTACTSENT:
                View v10 = inflater.inflate(R.layout.contact_sent, viewGroup, false);
                viewHolder = new ViewHolderContactSent(v10);
                break;
            case AUDIORECEIVED:
                View v11 = inflater.inflate(R.layout.audio_received, viewGroup, false);
                viewHolder = new ViewHolderAudioReceived(v11);
                break;
            case STICKERSRECEIVED:
                View v12 = inflater.inflate(R.layout.stickers_receive, viewGroup, false);
                viewHolder = new ViewHolderReceivedStickers(v12);
                break;
            case STICKERSSENT:
                View v13 = inflater.inflate(R.layout.stickers_sent, viewGroup, false);
                viewHolder = new ViewHolderStickerSent(v13);
                break;

            case SERVERMESSAGE:
                View v14 = inflater.inflate(R.layout.servermessage, viewGroup, false);
                viewHolder = new ViewHolderServerMessage(v14);
                break;
            // Doodles share the image layouts, so the holder classes stay the same and only the
            // bind method differs.
            case DOODLERECEIVED:
                View v15 = inflater.inflate(R.layout.image_received, viewGroup, false);
                viewHolder = new ViewHolderImageReceived(v15);
                break;
            case DOODLESENT:
                View v16 = inflater.inflate(R.layout.image_sent, viewGroup, false);
                viewHolder = new ViewHolderImageSent(v16);
                break;

            // AUDIOSENT and any unmatched code share this case, which pairs with the default of
            // the bind switch.
            case AUDIOSENT:
            default:
                View v17 = inflater.inflate(R.layout.audio_sent, viewGroup, false);
                viewHolder = new ViewHolderAudioSent(v17);
                break;

        }
        return viewHolder;
    }

    /**
     * Implemented by the screen that hosts the list; the ForwardMessageBO carries a label ("Text",
     * "Image" or "Video") and the text or file path to forward.
     */
    public interface ChatMessageAdapterNotifier {
        void onMessageLongPressed(ForwardMessageBO forwardMessageBO);
    }

    /**
     * Dispatches on the holder's own view type rather than recomputing it, so the cast always
     * matches the class made in onCreateViewHolder; the index is passed on to read mListData.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // DOODLESENT is bound by the plain image-sent method, while DOODLERECEIVED has its own
        // method.
        switch (viewHolder.getItemViewType()) {
            case MESSAGERECEIVED:
                ViewHolderMessageReceived vh1 = (ViewHolderMessageReceived) viewHolder;
                configureViewHolderMessageReceived(vh1, i);
                break;
            case MESSAGESENT:
                ViewHolderMessageSent vh2 = (ViewHolderMessageSent) viewHolder;
                configureViewHolderMessageSent(vh2, i);
                break;

            case IMAGERECEIVED:
                ViewHolderImageReceived vh3 = (ViewHolderImageReceived) viewHolder;
                configureViewHolderImageReceived(vh3, i);
                break;
            case IMAGESENT:
                ViewHolderImageSent vh4 = (ViewHolderImageSent) viewHolder;
                configureViewHolderImageSent(vh4, i);
                break;
            case VIDEORECEIVED:
                ViewHolderVideoReceived vh5 = (ViewHolderVideoReceived) viewHolder;
                configureViewHolderVideoReceived(vh5, i);
                break;
            case VIDEOSENT:
                ViewHolderVideoSent vh6 = (ViewHolderVideoSent) viewHolder;
                configureViewHolderVideoSent(vh6, i);
                break;
            case LOCATIONRECEIVED:
                ViewHolderLocationReceived vh7 = (ViewHolderLocationReceived) viewHolder;
                configureViewHolderLocationReceived(vh7, i);
                break;
            case LOCATIONSENT:
                ViewHolderLocationSent vh8 = (ViewHolderLocationSent) viewHolder;
                configureViewHolderLocationSent(vh8, i);
                break;
            case CONTACTRECEIVED:
                ViewHolderContactReceived vh9 = (ViewHolderContactReceived) viewHolder;
                configureViewHolderContactReceived(vh9, i);
                break;
            case CONTACTSENT:
                ViewHolderContactSent vh10 = (ViewHolderContactSent) viewHolder;
                configureViewHolderContactSent(vh10, i);
                break;
            case AUDIORECEIVED:
                ViewHolderAudioReceived vh11 = (ViewHolderAudioReceived) viewHolder;
                configureViewHolderAudioReceived(vh11, i);
                break;
            case STICKERSRECEIVED:
                ViewHolderReceivedStickers vh12 = (ViewHolderReceivedStickers) viewHolder;
                configureViewHolderStickersReceived(vh12, i);
                break;
            case STICKERSSENT:
                ViewHolderStickerSent vh13 = (ViewHolderStickerSent) viewHolder;
                configureViewHolderStickersSent(vh13, i);
                break;
            case SERVERMESSAGE:
                ViewHolderServerMessage vh14 = (ViewHolderServerMessage) viewHolder;
                configureViewHolderServerMessage(vh14, i);
                break;
            case DOODLERECEIVED:
                ViewHolderImageReceived vh15 = (ViewHolderImageReceived) viewHolder;
                configureViewHolderDoodleReceived(vh15, i);
                break;
            case DOODLESENT:
                ViewHolderImageSent vh16 = (ViewHolderImageSent) viewHolder;
                configureViewHolderImageSent(vh16, i);
                break;
            case AUDIOSENT:
            default:
                ViewHolderAudioSent vh17 = (ViewHolderAudioSent) viewHolder;
                configureViewHolderAudioSent(vh17, i);
                break;

        }


    }


    /**
     * Plain text from another user: the sender line, the 12-hour time, the text, and a long-press
     * that forwards the text.
     */
    private void configureViewHolderMessageReceived(ViewHolderMessageReceived holder, int position) {

        final ChatMessageItem message = mListData.get(position);
        if (message != null) {

            // In group chats the name is shown only at the start of a run from one sender.
            // Example: rows [date, A, A, B] show the name on rows 1 and 3 and hide it on row 2.
            if (message.isGroupMessage()) {

                try {
                    // At position 0 this index is -1, so get throws and the catch below shows the
                    // name as a first row would.
                    ChatMessageItem messagePrevious = mListData.get(position - 1);
                    if (messagePrevious.isDate() || messagePrevious.isSelf() || !messagePrevious.getSenderNumber().equals(message.getSenderNumber())) {
                        holder.senderName.setVisibility(View.VISIBLE);
                        holder.senderName.setText(message.getSenderName());
                    } else {
                        holder.senderName.setVisibility(View.GONE);
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                    holder.senderName.setVisibility(View.VISIBLE);
                    holder.senderName.setText(message.getSenderName());
                }

            } else {
                holder.senderName.setVisibility(View.GONE);
            }
            // convert24to12hourformat returns null when the stored time cannot be parsed, which
            // leaves the time label empty.
            holder.time.setText(convert24to12hourformat(message.getTS()));
            // Only OutOfMemoryError is caught, so a very large text skips setting the label
            // instead of crashing the bind.
            try {
                holder.message.setText(message.getTextMessage());
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            // The listener is set anew on every bind, so a recycled row forwards the message it
            // now shows, not the one it held before.
            holder.parentView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    chatMessageAdapterNotifier.onMessageLongPressed(new ForwardMessageBO("Text", message.getTextMessage()));
                    return true;
                }
            });

        }
    }

    /**
     * Date or system line. The gap view is shown when the text contains "created", for example a
     * group-created notice, and hidden otherwise, which resets recycled rows.
     */
    private void configureViewHolderServerMessage(ViewHolderServerMessage holder, int position) {

        final ChatMessageItem message = mListData.get(position);
        if (message != null) {
            // The match is case-sensitive, so "Created" does not show the gap.
            if (message.getTextMessage().contains("created")) {
                holder.gap.setVisibility(View.VISIBLE);
            } else {
                holder.gap.setVisibility(View.GONE);
            }
            holder.serverupdate.setText(message.getTextMessage());

        }
    }


    /**
     * Received photo. Until downloaded it shows the thumbnail under a download overlay; a tap then
     * asks for confirmation and starts download, and once the status is 1 a tap opens the full
     * image.
     */
    private void configureViewHolderImageReceived(final ViewHolderImageReceived holder, int position) {

        final ChatMessageItem message = mListData.get(position);

        if (message != null) {

            // Same group-run rule as text rows, with an extra catch so that a null sender number
            // on the previous row also just shows the name.
            if (message.isGroupMessage()) {

                try {
                    ChatMessageItem messagePrevious = mListData.get(position - 1);
                    if (messagePrevious.isDate() || messagePrevious.isSelf() || !messagePrevious.getSenderNumber().equals(message.getSenderNumber())) {
                        holder.senderName.setVisibility(View.VISIBLE);
                        holder.senderName.setText(message.getSenderName());
                    } else {
                        holder.senderName.setVisibility(View.GONE);
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                    holder.senderName.setVisibility(View.VISIBLE);
                    holder.senderName.setText(message.getSenderName());
                } catch (Exception e) {
                    e.printStackTrace();
                    holder.senderName.setVisibility(View.VISIBLE);
                    holder.senderName.setText(message.getSenderName());
                }

            } else {
                holder.senderName.setVisibility(View.GONE);
            }
            // Time is set before the image work, so it still appears if the image step runs out of
            // memory.
            holder.time.setText(convert24to12hourformat(message.getTS()));
            // The try covers the loading and the click wiring, so an OutOfMemoryError while
            // measuring leaves the row without a click handler for this bind.
            try {
                if (message.isSelf()) {
                    // With inJustDecodeBounds only the file header is read, giving outWidth and
                    // outHeight without allocating pixels; a missing or unreadable file leaves
                    // both at 0.
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(message.getImagePath(), options);
                    final int height = options.outHeight;
                    final int width = options.outWidth;
                    int heightRatio;
                    // Box height is the image height scaled to a 150-unit width, capped at 150 and
                    // computed in ints. Example: 1200x800 gives 800*150/1200 = 100, 600x1200 gives
                    // 300 and is capped at 150, and width 0 gives 150.
                    if (width == 0) {
                        heightRatio = 150;
                    } else {
                        // Integer division truncates, so 1000x333 gives 49 rather than 49.95.
                        heightRatio = height * 150 / width;
                        if (heightRatio > 150)
                            heightRatio = 150;
                    }
                    // override asks Glide for density*150 by density*heightRatio pixels; at
                    // density 3 with ratio 100 that is 450x300, and fitCenter keeps the aspect
                    // inside that box.
                    Glide.with(mContext)
                            .load(message.getImagePath())
                            .override(density * 150, density * heightRatio)
                            .crossFade()
                            .fitCenter()
                            .placeholder(R.drawable.orca_attach_photo_pressed)
                            .into(holder.imageView);

                } else {
                    // Download status 1 means the full file is on the phone and getImagePath
                    // points to it; download sets both after a successful write.
                    if (message.getDownloadStatus() == 1) {

                        final BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(message.getImagePath(), options);
                        final int height = options.outHeight;
                        final int width = options.outWidth;
                        int heightRatio;
                        if (width == 0) {
                            heightRatio = 150;
                        } else {
                            heightRatio = height * 150 / width;
                            if (heightRatio > 150)
                                heightRatio = 150;
                        }

                        // Both overlays are hidden here as well as shown in the else branch, so a
                        // recycled holder does not keep the previous row's state.
                        holder.download.setVisibility(View.GONE);
                        holder.transpLayer.setVisibility(View.GONE);
                        Glide.with(mContext)
                                .load(message.getImagePath())
                                .override(density * 150, density * heightRatio)
                                .crossFade()
                                .fitCenter()
                                .placeholder(R.drawable.orca_attach_photo_pressed)
                                .into(holder.imageView);

                    } else {
                        // Not yet downloaded: the overlay stays visible and the box is sized from
                        // the thumbnail file instead of the image path.
                        holder.download.setVisibility(View.VISIBLE);
                        holder.transpLayer.setVisibility(View.VISIBLE);

                        // Measures the thumbnail because the full image does not exist locally
                        // yet; getImagePath is still the remote URL at this point.
                        final BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(message.getThumbnailPath(), options);
                        final int height = options.outHeight;
                        final int width = options.outWidth;
                        int heightRatio;
                        if (width == 0) {
                            heightRatio = 150;
                        } else {
                            heightRatio = height * 150 / width;
                            if (heightRatio > 150)
                                heightRatio = 150;
                        }

                        Glide.with(mContext)
                                .load(message.getThumbnailPath())
                                .override(density * 150, density * heightRatio)
                                .crossFade()
                                .fitCenter()
                                .placeholder(R.drawable.orca_attach_photo_pressed)
                                .into(holder.imageView);

                    }
                }
                // Decides at tap time, not at bind time, so if download finishes between bind and
                // tap the tap already opens the full image.
                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Opening the full screen uses a shared-element transition named "image",
                        // which needs mContext to be an Activity.
                        if (message.isSelf()) {
                            Intent i = new Intent(mContext, FullScreenImage.class);
                            i.putExtra("imagePath", message.getImagePath());
                            ActivityOptionsCompat options =
                                    ActivityOptionsCompat.
                                            makeSceneTransitionAnimation((Activity) mContext,
                                                    holder.imageView,
                                                    "image");
                            mContext.startActivity(i, options.toBundle());
                        } else {

                            // Same check as at bind, read again because download updates the item
                            // in place.
                            if (message.getDownloadStatus() == 1) {
                                Intent i = new Intent(mContext, FullScreenImage.class);
                                i.putExtra("imagePath", message.getImagePath());
                                ActivityOptionsCompat options =
                                        ActivityOptionsCompat.
                                                makeSceneTransitionAnimation((Activity) mContext,
                                                        holder.imageView,
                                                        "image");
                                mContext.startActivity(i, options.toBundle());
                            } else {

                                // Confirm dialog text is the download prompt string followed by
                                // the item's size and " size image?".
                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext, 0);
                                builder.setTitle(R.string.download_confirmation);
                                // getSize is appended as given, so its text must already carry a
                                // unit.
                                builder.setMessage(mContext.getString(R.string.download_prompt) + message.getSize() + " size image?");
                                builder.setPositiveButton(R.string.Continue, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        String receiver_uid = message.getReceiverUid();
                                        String message_id = message.getMessageId();
                                        String imagePath = message.getImagePath();
                                        // A null path skips the host rewrite and is passed to
                                        // download as is.
                                        if (imagePath != null) {
                                            if (imagePath.contains("chatmedia.example")) {
                                                imagePath = imagePath.replace("chatmedia.example", "203.0.113.10");
                                            }
                                        }
                                        // Target is sup/ plus receiver uid plus message id plus
                                        // ".jpg"; writeResponseBodyToDisk refuses any name that
                                        // resolves outside that folder, and the holder is passed
                                        // so download can toggle its progress bar.
                                        download(imagePath, message.getThumbnailPath(), Environment.getExternalStorageDirectory().getPath() + "/sup/" + receiver_uid + message_id + ".jpg", AppController.getInstance().findDocumentIdOfReceiver(receiver_uid), message, holder);
                                        dialog.dismiss();
                                    }
                                });
                                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                                builder.show();
                            }

                        }

                    }
                });

            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            // Forwards the image path, which is the remote URL until download replaces it with the
            // local file path.
            holder.imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    chatMessageAdapterNotifier.onMessageLongPressed(new ForwardMessageBO("Image", message.getImagePath()));
                    return true;
                }
            });
        }
    }


    /**
     * Received doodle, close to the image case. Here the confirm dialog is also reachable from the
     * download button, the transparent layer is not touched, and the download overlay is not shown
     * again for rows not yet downloaded.
     */
    private void configureViewHolderDoodleReceived(final ViewHolderImageReceived holder, int position) {

        final ChatMessageItem message = mListData.get(position);
        if (message != null) {
            if (message.isGroupMessage()) {

                try {
                    ChatMessageItem messagePrevious = mListData.get(position - 1);
                    if (messagePrevious.isDate() || messagePrevious.isSelf() || !messagePrevious.getSenderNumber().equals(message.getSenderNumber())) {
                        holder.senderName.setVisibility(View.VISIBLE);
                        holder.senderName.setText(message.getSenderName());
                    } else {
                        holder.senderName.setVisibility(View.GONE);
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                    holder.senderName.setVisibility(View.VISIBLE);
                    holder.senderName.setText(message.getSenderName());
                }

            } else {
                holder.senderName.setVisibility(View.GONE);
            }
            holder.time.setText(convert24to12hourformat(message.getTS()));
            try {
                // Same measuring and sizing as image rows, with DiskCacheStrategy.SOURCE so Glide
                // caches the original file rather than the resized result.
                if (message.isSelf()) {
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(message.getImagePath(), options);
                    final int height = options.outHeight;
                    final int width = options.outWidth;
                    int heightRatio;
                    if (width == 0) {
                        heightRatio = 150;
                    } else {
                        heightRatio = height * 150 / width;
                        if (heightRatio > 150)
                            heightRatio = 150;
                    }

                    Glide.with(mContext)
                            .load(message.getImagePath())
                            .override(density * 150, density * heightRatio)
                            .crossFade()
                            .fitCenter()
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .placeholder(R.drawable.orca_attach_photo_pressed)
                            .into(holder.imageView);

                } else {
                    if (message.getDownloadStatus() == 1) {
                        final BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(message.getImagePath(), options);
                        final int height = options.outHeight;
                        final int width = options.outWidth;
                        int heightRatio;
                        if (width == 0) {
                            heightRatio = 150;
                        } else {
                            heightRatio = height * 150 / width;
                            if (heightRatio > 150)
                                heightRatio = 150;
                        }
                        // Only the download button is hidden here; the doodle path does not set
                        // transpLayer in either branch.
                        holder.download.setVisibility(View.GONE);
                        Glide.with(mContext)
                                .load(message.getImagePath())
                                .override(density * 150, density * heightRatio)
                                .crossFade()
                                .fitCenter()
                                .placeholder(R.drawable.orca_attach_photo_pressed)
                                .into(holder.imageView);

                    } else {
                        // Built at bind time but shown only when the download button is tapped, so
                        // no dialog appears on its own during scrolling.
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, 0);
                        builder.setTitle(R.string.download_confirmation);
                        builder.setMessage(mContext.getString(R.string.download_prompt) + message.getSize() + " size doodle?");
                        builder.setPositiveButton(R.string.Continue, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String receiver_uid = message.getReceiverUid();
                                String message_id = message.getMessageId();
                                String imagePath = message.getImagePath();
                                if (imagePath != null) {
                                    if (imagePath.contains("chatmedia.example")) {
                                        imagePath = imagePath.replace("chatmedia.example", "203.0.113.10");
                                    }
                                }
                                download(imagePath, message.getThumbnailPath(), Environment.getExternalStorageDirectory().getPath() + "/sup/" + receiver_uid + message_id + ".jpg", AppController.getInstance().findDocumentIdOfReceiver(receiver_uid), message, holder);
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        // Replaces any earlier listener on the button, so a recycled holder opens
                        // the dialog for this row's message.
                        holder.download.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                builder.show();
                            }
                        });
                    }
                }
                // A tap on the image itself shows a second, separately built confirm dialog while
                // the doodle is not yet downloaded, so both the button and the image lead to
                // download.
                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (message.isSelf()) {
                            Intent i = new Intent(mContext, FullScreenImage.class);
                            i.putExtra("imagePath", message.getImagePath());
                            ActivityOptionsCompat options =
                                    ActivityOptionsCompat.
                                            makeSceneTransitionAnimation((Activity) mContext,
                                                    holder.imageView,
                                                    "image");
                            mContext.startActivity(i, options.toBundle());
                        } else {
                            if (message.getDownloadStatus() == 1) {
                                Intent i = new Intent(mContext, FullScreenImage.class);
                                i.putExtra("imagePath", message.getImagePath());
                                ActivityOptionsCompat options =
                                        ActivityOptionsCompat.
                                                makeSceneTransitionAnimation((Activity) mContext,
                                                        holder.imageView,
                                                        "image");
                                mContext.startActivity(i, options.toBundle());
                            } else {
                                // Its text ends in " size image?", while the button's dialog ends
                                // in " size doodle?".
                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext, 0);
                                builder.setTitle(R.string.download_confirmation);
                                builder.setMessage(mContext.getString(R.string.download_prompt) + message.getSize() + " size image?");
                                builder.setPositiveButton(R.string.Continue, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        String receiver_uid = message.getReceiverUid();
                                        String message_id = message.getMessageId();
                                        String imagePath = message.getImagePath();
                                        if (imagePath != null) {
                                            if (imagePath.contains("chatmedia.example")) {
                                                imagePath = imagePath.replace("chatmedia.example", "203.0.113.10");
                                            }
                                        }
                                        download(imagePath, message.getThumbnailPath(), Environment.getExternalStorageDirectory().getPath() + "/sup/" + receiver_uid + message_id + ".jpg", AppController.getInstance().findDocumentIdOfReceiver(receiver_uid), message, holder);
                                        dialog.dismiss();
                                    }
                                });
                                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                                builder.show();
                            }
                        }
                    }
                });

            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            holder.imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    chatMessageAdapterNotifier.onMessageLongPressed(new ForwardMessageBO("Image", message.getImagePath()));
                    return true;
                }
            });

        }
    }

    /**
     * Received video: a frame thumbnail once downloaded, the sender's thumbnail under overlays
     * before, and a tap that either plays the file or asks to download it.
     */
    private void configureViewHolderVideoReceived(final ViewHolderVideoReceived holder, int position) {

        final ChatMessageItem message = mListData.get(position);
        if (message != null) {
            if (message.isGroupMessage()) {

                try {
                    ChatMessageItem messagePrevious = mListData.get(position - 1);
                    if (messagePrevious.isDate() || messagePrevious.isSelf() || !messagePrevious.getSenderNumber().equals(message.getSenderNumber())) {
                        holder.senderName.setVisibility(View.VISIBLE);
                        holder.senderName.setText(message.getSenderName());
                    } else {
                        holder.senderName.setVisibility(View.GONE);
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                    holder.senderName.setVisibility(View.VISIBLE);
                    holder.senderName.setText(message.getSenderName());
                }

            } else {
                holder.senderName.setVisibility(View.GONE);
            }
            holder.time.setText(convert24to12hourformat(message.getTS()));
            // Clears any Glide request still bound to this view from an earlier bind, so a late
            // load cannot replace the bitmap set directly below.
            Glide.clear(holder.thumbnail);
            // createVideoThumbnail decodes a frame on the calling thread and returns null when it
            // cannot, which leaves the view empty.
            try {
                if (message.isSelf()) {
                    holder.thumbnail.setImageBitmap(ThumbnailUtils.createVideoThumbnail(
                            message.getVideoPath(),
                            MediaStore.Images.Thumbnails.MINI_KIND));
                } else {
                    // A downloaded video is read from getVideoPath, which download set to the
                    // local .mp4 file.
                    if (message.getDownloadStatus() == 1) {
                        holder.download.setVisibility(View.GONE);
                        holder.transparentLayer.setVisibility(View.GONE);
                        holder.thumbnail.setImageBitmap(ThumbnailUtils.createVideoThumbnail(
                                message.getVideoPath(),
                                MediaStore.Images.Thumbnails.MINI_KIND));
                    } else {
                        // Shows the remote or stored thumbnail through Glide without a size
                        // override, unlike image rows.
                        holder.download.setVisibility(View.VISIBLE);
                        holder.transparentLayer.setVisibility(View.VISIBLE);
                        Glide.with(mContext)
                                .load(message.getThumbnailPath())
                                .crossFade()
                                .fitCenter()
                                .placeholder(R.drawable.orca_attach_photo_pressed)
                                .into(holder.thumbnail);
                    }
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            // The keyboard is hidden first so the player does not open over an active input
            // method.
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (message.isSelf()) {
                        InputMethodManager imm = (InputMethodManager) mContext
                                .getSystemService(Context.INPUT_METHOD_SERVICE);

                        // Uses the thumbnail's window token, so this needs the row to be attached
                        // at tap time.
                        imm.hideSoftInputFromWindow(holder.thumbnail.getWindowToken(), 0);

                        try {
                            Intent intent = new Intent();
                            intent.setAction(android.content.Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse(message.getVideoPath()), "video/*");
                            mContext.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Intent i = new Intent(mContext, FullScreenVideo.class);
                            i.putExtra("videoPath", message.getVideoPath());
                            mContext.startActivity(i);
                        }
                    } else {

                        if (message.getDownloadStatus() == 1) {
                            InputMethodManager imm = (InputMethodManager) mContext
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);

                            imm.hideSoftInputFromWindow(holder.thumbnail.getWindowToken(), 0);

                            try {
                                Intent intent = new Intent();
                                intent.setAction(android.content.Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.parse(message.getVideoPath()), "video/*");
                                mContext.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Intent i = new Intent(mContext, FullScreenVideo.class);
                                i.putExtra("videoPath", message.getVideoPath());
                                mContext.startActivity(i);
                            }
                        } else {
                            // Confirm text ends with " size video?" after the size.
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext, 0);
                            builder.setTitle(R.string.download_confirmation);
                            builder.setMessage(mContext.getString(R.string.download_prompt) + message.getSize() + " size video?");
                            builder.setPositiveButton(R.string.Continue, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Read inside the click so the values reflect the item at the
                                    // moment of confirming.
                                    String message_id = message.getMessageId();
                                    String receiver_uid = message.getReceiverUid();
                                    String videoPath = message.getVideoPath();
                                    if (videoPath != null) {
                                        if (videoPath.contains("chatmedia.example")) {
                                            videoPath = videoPath.replace("chatmedia.example", "203.0.113.10");
                                        }
                                    }
                                    // Same naming as images with ".mp4"; download rewrites
                                    // getVideoPath to this file on success.
                                    download(videoPath, message.getThumbnailPath(), Environment.getExternalStorageDirectory().getPath() + "/sup/" + receiver_uid + message_id + ".mp4", AppController.getInstance().findDocumentIdOfReceiver(receiver_uid), message, holder);
                                    dialog.dismiss();
                                }
                            });
                            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                            builder.show();

                        }
                    }
                }
            });
            // Forwards the video path, remote or local depending on download status.
            holder.thumbnail.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    chatMessageAdapterNotifier.onMessageLongPressed(new ForwardMessageBO("Video", message.getVideoPath()));
                    return true;
                }
            });

        }
    }

    /**
     * Received location: parses the coordinates into the holder's positionSelected; this method
     * does not draw a map itself.
     */
    private void configureViewHolderLocationReceived(ViewHolderLocationReceived holder, int position) {

        ChatMessageItem message = mListData.get(position);
        if (message != null) {
            if (message.isGroupMessage()) {
                try {
                    ChatMessageItem messagePrevious = mListData.get(position - 1);
                    if (messagePrevious.isDate() || messagePrevious.isSelf() || !messagePrevious.getSenderNumber().equals(message.getSenderNumber())) {
                        holder.senderName.setVisibility(View.VISIBLE);
                        holder.senderName.setText(message.getSenderName());
                    } else {
                        holder.senderName.setVisibility(View.GONE);
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                    holder.senderName.setVisibility(View.VISIBLE);
                    holder.senderName.setText(message.getSenderName());
                }
            } else {
                holder.senderName.setVisibility(View.GONE);
            }

            holder.time.setText(convert24to12hourformat(message.getTS()));

            // Only the part before "@@" is used. Example: "(12.5, 77.25)@@Some place" gives
            // "(12.5, 77.25)", which splits on the comma into "(12.5" and " 77.25)".
            String arr[] = message.getPlaceInfo().split("@@");
            String latlngs[] = arr[0].split(",");

            // trim and then drop the first character: "(12.5" becomes "12.5".
            String lat = latlngs[0].trim().substring(1);
            // Drops the last character: " 77.25)" becomes " 77.25"; Double.parseDouble ignores the
            // leading space.
            String lng = latlngs[1].substring(0, latlngs[1].length() - 1);

            // No exception is caught in this method, so a value without the bracketed pair throws
            // out of the bind.
            holder.positionSelected = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
        }
    }

    private void configureViewHolderContactReceived(ViewHolderContactReceived holder, int position) {

        ChatMessageItem message = mListData.get(position);
        if (message != null) {
            if (message.isGroupMessage()) {
                try {
                    ChatMessageItem messagePrevious = mListData.get(position - 1);
                    if (messagePrevious.isDate() || messagePrevious.isSelf() || !messagePrevious.getSenderNumber().equals(message.getSenderNumber())) {
                        holder.senderName.setVisibility(View.VISIBLE);
                        holder.senderName.setText(message.getSenderName());
                    } else {
                        holder.senderName.setVisibility(View.GONE);
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                    holder.senderName.setVisibility(View.VISIBLE);
                    holder.senderName.setText(message.getSenderName());
                }
            } else {
                holder.senderName.setVisibility(View.GONE);
            }
            holder.time.setText(convert24to12hourformat(message.getTS()));

            // Example: "Ann@@555 1234/mobile" gives name "Ann" and number "555 1234".
            String contactInfo = message.getContactInfo();
            String contactName = null, contactNumber = null;
            // Without "@@", arr[1] throws, but contactName is already set, so the name shows and
            // the check below sets the number to "No Number".
            try {
                String arr[] = contactInfo.split("@@");
                contactName = arr[0];
                String number[] = arr[1].split("/");
                contactNumber = number[0];
            } catch (StringIndexOutOfBoundsException e) {
                holder.contactNumber.setText("No Number");
            } catch (Exception e) {
                holder.contactNumber.setText("No Number");
            }

            // Labels are set even when parsing failed; setText with null shows an empty label
            // until the checks below replace it.
            try {
                holder.contactName.setText(contactName);
                holder.contactNumber.setText(contactNumber);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            // When contactInfo is null both stay null, so the name becomes "Unknown"; the number
            // fallback sits in the else branch and is not applied then.
            if (contactName == null || contactName.isEmpty()) {
                holder.contactName.setText("Unknown");
            } else {
                if (contactNumber == null || contactNumber.isEmpty()) {
                    holder.contactNumber.setText("No Number");
                }
            }
        }
    }

    /**
     * Received voice note: starts the download automatically while status is 0; once downloaded,
     * shows duration and progress and plays on tap.
     */
    private void configureViewHolderAudioReceived(final ViewHolderAudioReceived holder, int position) {

        final ChatMessageItem message = mListData.get(position);
        // A new player per bind; the play and pause listeners below capture this one, so pause
        // acts on the player started from the same bind.
        AudioPlayer audioPlayer = new AudioPlayer();
        if (message != null) {
            if (message.isGroupMessage()) {

                try {
                    ChatMessageItem messagePrevious = mListData.get(position - 1);
                    if (messagePrevious.isDate() || messagePrevious.isSelf() || !messagePrevious.getSenderNumber().equals(message.getSenderNumber())) {
                        holder.senderName.setVisibility(View.VISIBLE);
                        holder.senderName.setText(message.getSenderName());
                    } else {
                        holder.senderName.setVisibility(View.GONE);
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                    holder.senderName.setVisibility(View.VISIBLE);
                    holder.senderName.setText(message.getSenderName());
                }

            } else {
                holder.senderName.setVisibility(View.GONE);
            }

            holder.time.setText(convert24to12hourformat(message.getTS()));

            // The download button is hidden in both branches; received audio downloads without a
            // tap.
            if (message.isSelf()) {
                holder.download.setVisibility(View.GONE);
            } else {
                holder.download.setVisibility(View.GONE);

                // Status 0 shows the spinner and hides the seek bar; download's success path
                // reverses this on the UI thread.
                if (message.getDownloadStatus() == 0) {
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.seekbarLayout.setVisibility(View.GONE);

                    // Time labels are cleared so a recycled holder does not show the previous
                    // note's duration while this one downloads.
                    String receiver_uid = message.getReceiverUid();
                    String message_id = message.getMessageId();
                    holder.currTime.setText("");
                    holder.totalDuration.setText("");

                    String audioPath = message.getAudioPath();
                    if (audioPath != null) {
                        if (audioPath.contains("chatmedia.example")) {
                            audioPath = audioPath.replace("chatmedia.example", "203.0.113.10");
                        }
                    }
                    // add returns false for an id already present, so later binds of the same row
                    // do not start a second download. The file is sup/ plus receiver uid plus
                    // message id plus ".mp3".
                    if (downloading.add(message_id))
                        download(audioPath, null, Environment.getExternalStorageDirectory().getPath() + "/sup/" + receiver_uid + message_id + ".mp3", AppController.getInstance().findDocumentIdOfReceiver(receiver_uid), message, holder);
                } else {
                    // getDuration reads the length in milliseconds from the local file's metadata;
                    // it returns 0 when the file has no duration entry.
                    File audioFile = new File(message.getAudioPath());
                    int audiolength = getDuration(audioFile);
                    holder.currTime.setText("00:00");
                    holder.totalDuration.setText(AudioPlayer.millisecToTime(audiolength));
                    // A note already played to the end shows a full seek bar; onComplete below
                    // sets that flag and triggers a rebind.
                    if (!message.isPlayed())
                        holder.seekBar.setProgress(0);
                    else
                        holder.seekBar.setProgress(audiolength);
                }
            }

            // Ignores taps while status is 0, since there is no local file to play yet.
            holder.playButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The local file must exist and sit under a path configured for the provider
                    // below, or the URI cannot be built.
                    if (message.getDownloadStatus() != 0) {
                        if (message.isSelf()) {
                            holder.download.setVisibility(View.GONE);
                            File audioFile = new File(message.getAudioPath());
                            try {

                                // Tries a fixed music package first through a content URI with a
                                // read grant; a missing package raises ActivityNotFoundException,
                                // which leads to the in-app player.
                                Intent intent = new Intent();
                                intent.setAction(android.content.Intent.ACTION_VIEW);
                                // The authority is the package name plus ".provider" and must
                                // match the FileProvider declared for the app.
                                Uri fileUri = FileProvider.getUriForFile(mContext,
                                        mContext.getApplicationContext().getPackageName() + ".provider",
                                        audioFile);
                                Log.i("audiolocation", fileUri.toString());

                                intent.setDataAndType(fileUri, "audio/*");
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                // setPackage restricts the intent to that one package, so other
                                // audio apps are not offered and its absence means the fallback.
                                intent.setPackage("com.google.android.music");
                                mContext.startActivity(intent);

                            } catch (ActivityNotFoundException e) {
                                // The fallback starts only when no other row's fallback is
                                // playing; a second tap while one plays changes nothing.
                                if (is_playing == 0) {
                                    is_playing = 1;

                                    // The seek bar is handed to the player, which moves it during
                                    // playback; updatePlaybackTime fills in the time labels.
                                    audioPlayer.init(mContext, audioFile, holder.seekBar);
                                    audioPlayer.setOnEventListener(new AudioPlayer.OnAudioPlayerEventListener() {
                                        @Override
                                        public void onComplete() {
                                            // Resets the shared flag, swaps the buttons back,
                                            // marks the item played and rebinds everything, so the
                                            // row then shows a full seek bar.
                                            is_playing = 0;
                                            holder.playButton.setVisibility(View.VISIBLE);
                                            holder.pauseButton.setVisibility(View.INVISIBLE);
                                            // Kept on the item only in memory; this method stores
                                            // nothing in the database.
                                            message.setPlayed(true);
                                            ChatMessageAdapter.this.notifyDataSetChanged();
                                        }

                                        @Override
                                        public void updatePlaybackTime(String current, String total) {
                                            holder.currTime.setText(current);
                                            holder.totalDuration.setText(total);
                                        }
                                    });
                                    audioPlayer.play();
                                    holder.playButton.setVisibility(View.INVISIBLE);
                                    holder.pauseButton.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            // Same flow as the other branch, building the content URI inline.
                            File audioFile = new File(message.getAudioPath());
                            try {
                                Intent intent = new Intent();
                                intent.setAction(android.content.Intent.ACTION_VIEW);

                                // Same authority rule: the package name plus ".provider".
                                intent.setDataAndType(FileProvider.getUriForFile(mContext,
                                        mContext.getApplicationContext().getPackageName() + ".provider", audioFile), "audio/*");
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.setPackage("com.google.android.music");
                                mContext.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                if (is_playing == 0) {
                                    is_playing = 1;

                                    audioPlayer.init(mContext, audioFile, holder.seekBar);
                                    audioPlayer.setOnEventListener(new AudioPlayer.OnAudioPlayerEventListener() {
                                        @Override
                                        public void onComplete() {
                                            is_playing = 0;
                                            holder.playButton.setVisibility(View.VISIBLE);
                                            holder.pauseButton.setVisibility(View.INVISIBLE);
                                            message.setPlayed(true);
                                            ChatMessageAdapter.this.notifyDataSetChanged();
                                        }

                                        @Override
                                        public void updatePlaybackTime(String current, String total) {
                                            holder.currTime.setText(current);
                                            holder.totalDuration.setText(total);
                                        }
                                    });
                                    audioPlayer.play();
                                    holder.playButton.setVisibility(View.INVISIBLE);
                                    holder.pauseButton.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                }

            });
            // Clears the shared flag, so any row's fallback can then start; only the player
            // captured at this bind is paused.
            holder.pauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    is_playing = 0;
                    audioPlayer.pause();
                    holder.playButton.setVisibility(View.VISIBLE);
                    holder.pauseButton.setVisibility(View.INVISIBLE);
                }
            });

        }
    }

    /**
     * Returns milliseconds as an int from the file's duration metadata, or 0 when that entry is
     * absent.
     */
    private static int getDuration(File file) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        // Uses the absolute path of the given file; the row methods build it from getAudioPath.
        mediaMetadataRetriever.setDataSource(file.getAbsolutePath());
        String duration =
                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // The value is parsed as a decimal string; for example "65000" gives 65000, that is 65
        // seconds.
        if (duration != null) {
            return Integer.parseInt(duration);
        }
        return 0;
    }


    /**
     * Own text message: name, time, text, delivery ticks and a forwarding long-press.
     */
    private void configureViewHolderMessageSent(ViewHolderMessageSent holder, int position) {

        final ChatMessageItem message = mListData.get(position);
        if (message != null) {
            // Sender name is set every time with no visibility change, unlike received rows.
            holder.senderName.setText(message.getSenderName());
            holder.time.setText(convert24to12hourformat(message.getTS()));
            try {
                holder.message.setText(message.getTextMessage());
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            // Delivery codes: "3" shows the blue double tick, "2" the green double tick, "1" the
            // single tick, and any other value the clock. Each branch sets all four views, so a
            // recycled row loses its old ticks.
            String status = message.getDeliveryStatus();

            // Compared as strings, so a numeric 3 stored as "03" shows the clock.
            if (status.equals("3")) {
                holder.clock.setVisibility(View.GONE);
                holder.singleTick.setVisibility(View.GONE);
                holder.doubleTickGreen.setVisibility(View.GONE);
                holder.doubleTickBlue.setVisibility(View.VISIBLE);
            } else if (status.equals("2")) {
                holder.clock.setVisibility(View.GONE);
                holder.singleTick.setVisibility(View.GONE);
                holder.doubleTickGreen.setVisibility(View.VISIBLE);
                holder.doubleTickBlue.setVisibility(View.GONE);
            } else if (status.equals("1")) {
                holder.clock.setVisibility(View.GONE);
                holder.singleTick.setVisibility(View.VISIBLE);
                holder.doubleTickGreen.setVisibility(View.GONE);
                holder.doubleTickBlue.setVisibility(View.GONE);
            } else {
                // Reached for "0" or any code not listed.
                holder.clock.setVisibility(View.VISIBLE);
                holder.singleTick.setVisibility(View.GONE);
                holder.doubleTickGreen.setVisibility(View.GONE);
                holder.doubleTickBlue.setVisibility(View.GONE);
            }

            holder.parentView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    chatMessageAdapterNotifier.onMessageLongPressed(new ForwardMessageBO("Text", message.getTextMessage()));
                    return true;
                }
            });
        }
    }

    /**
     * Own image or doodle: loads the local file sized like received images, falls back to
     * getImageUrl, shows ticks and opens full screen on tap.
     */
    private void configureViewHolderImageSent(ViewHolderImageSent holder, final int position) {
        final ChatMessageItem message = mListData.get(position);
        if (message != null) {
            holder.time.setText(convert24to12hourformat(message.getTS()));

            // Without a local path the row shows getImageUrl directly through setImageURI.
            if (message.getImagePath() != null) {
                try {
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(message.getImagePath(), options);
                    final int height = options.outHeight;
                    final int width = options.outWidth;
                    int heightRatio;
                    if (width == 0) {
                        heightRatio = 150;
                    } else {
                        heightRatio = height * 150 / width;
                        if (heightRatio > 150)
                            heightRatio = 150;
                    }

                    // SOURCE caching keeps the original file in Glide's disk cache rather than the
                    // resized copy.
                    Glide.with(mContext)
                            .load(message.getImagePath())
                            .override(density * 150, density * heightRatio)
                            .crossFade()
                            .fitCenter()
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .placeholder(R.drawable.orca_attach_photo_pressed)
                            .into(holder.imageView);

                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    // Any non-memory failure in measuring or the Glide call also falls back to the
                    // URL.
                    holder.imageView.setImageURI(message.getImageUrl());
                }
            } else {
                // Same fallback as above, taken before any measuring when there is no local path.
                holder.imageView.setImageURI(message.getImageUrl());
            }
            // Opens FullScreenImage with a shared-element transition named "image"; mContext must
            // be an Activity for that.
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent i = new Intent(mContext, FullScreenImage.class);
                    i.putExtra("imagePath", message.getImagePath());
                    ActivityOptionsCompat options =
                            ActivityOptionsCompat.
                                    makeSceneTransitionAnimation((Activity) mContext,
                                            holder.imageView,
                                            "image");
                    mContext.startActivity(i, options.toBundle());
                    // The row position goes into a static field on FullScreenImage rather than
                    // into the intent extras.
                    FullScreenImage.ImgPosition = position;

                }
            });

            // Same delivery-code mapping as text rows.
            String status = message.getDeliveryStatus();

            if (status.equals("3")) {
                holder.clock.setVisibility(View.GONE);
                holder.singleTick.setVisibility(View.GONE);
                holder.doubleTickGreen.setVisibility(View.GONE);
                holder.doubleTickBlue.setVisibility(View.VISIBLE);
            } else if (status.equals("2")) {
                holder.clock.setVisibility(View.GONE);
                holder.singleTick.setVisibility(View.GONE);
                holder.doubleTickGreen.setVisibility(View.VISIBLE);
                holder.doubleTickBlue.setVisibility(View.GONE);
            } else if (status.equals("1")) {
                holder.clock.setVisibility(View.GONE);
                holder.singleTick.setVisibility(View.VISIBLE);
                holder.doubleTickGreen.setVisibility(View.GONE);
                holder.doubleTickBlue.setVisibility(View.GONE);
            } else {
                holder.clock.setVisibility(View.VISIBLE);
                holder.singleTick.setVisibility(View.GONE);
                holder.doubleTickGreen.setVisibility(View.GONE);
                holder.doubleTickBlue.setVisibility(View.GONE);
            }
            holder.imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    chatMessageAdapterNotifier.onMessageLongPressed(new ForwardMessageBO("Image", message.getImagePath()));
                    return true;
                }
            });
        }
    }

    /**
     * Own sticker: the text message is a key into the sticker map, and the mapped file is decoded
     * straight into the view.
     */
    private void configureViewHolderStickersSent(ViewHolderStickerSent holder, int position) {

        ChatMessageItem message = mListData.get(position);
        if (message != null) {

            String key = message.getTextMessage();
            holder.senderName.setText(message.getSenderName());

            holder.time.setText(convert24to12hourformat(message.getTS()));

            // A key missing from the map gives null here, and FileInputStream then throws the
            // NullPointerException caught below.
            String imagepath = (String) stickers.get(key);

            try {
                FileInputStream streamIn = null;
                // Decoded in full on the UI thread with no size limit, using the file size as
                // stored.
                streamIn = new FileInputStream(imagepath);
                Bitmap bitmap = BitmapFactory.decodeStream(streamIn);
                holder.imageView.setImageBitmap(bitmap);
                streamIn.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }

            String status = message.getDeliveryStatus();

            if (status.equals("3")) {
                holder.clock.setVisibility(View.GONE);
                holder.singleTick.setVisibility(View.GONE);
                holder.doubleTickGreen.setVisibility(View.GONE);
                holder.doubleTickBlue.setVisibility(View.VISIBLE);
            } else if (status.equals("2")) {
                holder.clock.setVisibility(View.GONE);
                holder.singleTick.setVisibility(View.GONE);
                holder.doubleTickGreen.setVisibility(View.VISIBLE);
                holder.doubleTickBlue.setVisibility(View.GONE);
            } else if (status.equals("1")) {
                holder.clock.setVisibility(View.GONE);
                holder.singleTick.setVisibility(View.VISIBLE);
                holder.doubleTickGreen.setVisibility(View.GONE);
                holder.doubleTickBlue.setVisibility(View.GONE);
            } else {
                holder.clock.setVisibility(View.VISIBLE);
                holder.singleTick.setVisibility(View.GONE);
                holder.doubleTickGreen.setVisibility(View.GONE);
                holder.doubleTickBlue.setVisibility(View.GONE);
            }

        }

    }

    /**
     * Received sticker: same group-name rule as other received rows and the same map lookup; the
     * download button is hidden.
     */
    private void configureViewHolderStickersReceived(ViewHolderReceivedStickers holder, int position) {

        ChatMessageItem message = mListData.get(position);
        if (message != null) {

            // The sticker key travels as the message text, so both phones must have the same key
            // in their stores.
            String key = message.getTextMessage();
            if (message.isGroupMessage()) {

                try {
                    ChatMessageItem messagePrevious = mListData.get(position - 1);
                    if (messagePrevious.isDate() || messagePrevious.isSelf() || !messagePrevious.getSenderNumber().equals(message.getSenderNumber())) {
                        holder.senderName.setVisibility(View.VISIBLE);
                        holder.senderName.setText(message.getSenderName());
                    } else {
                        holder.senderName.setVisibility(View.GONE);
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                    holder.senderName.setVisibility(View.VISIBLE);
                    holder.senderName.setText(message.getSenderName());
                }

            } else {
                holder.senderName.setVisibility(View.GONE);
            }


            holder.time.setText(convert24to12hourformat(message.getTS()));

            // Null when the key is not in this phone's map.
            String imagepath = (String) stickers.get(key);

            try {
                FileInputStream streamIn = null;
                streamIn = new FileInputStream(imagepath);
                Bitmap bitmap = BitmapFactory.decodeStream(streamIn);
                holder.imageView.setImageBitmap(bitmap);
                streamIn.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NullPointerException ex) {
                // A sticker missing from this phone's store has no path, as in the sent rows.
                ex.printStackTrace();
            }

            // Stickers are never fetched here, so the download control is hidden on every bind.
            holder.download.setVisibility(View.GONE);
        }
    }

    /**
     * Own video: a frame thumbnail from the local path, a tap that plays it, delivery ticks and
     * forwarding.
     */
    private void configureViewHolderVideoSent(ViewHolderVideoSent holder, final int position) {

        final ChatMessageItem message = mListData.get(position);
        if (message != null) {
            holder.senderName.setText(message.getSenderName());
            holder.time.setText(convert24to12hourformat(message.getTS()));

            // Clears a pending Glide load on a recycled holder before the bitmap is set directly.
            Glide.clear(holder.thumbnail);
            try {
                holder.thumbnail.setImageBitmap(ThumbnailUtils.createVideoThumbnail(
                        message.getVideoPath(),
                        MediaStore.Images.Thumbnails.MINI_KIND));
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (message.isSelf()) {
                        try {
                            Intent intent = new Intent();
                            intent.setAction(android.content.Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse(message.getVideoPath()), "video/*");
                            mContext.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Intent i = new Intent(mContext, FullScreenVideo.class);
                            i.putExtra("videoPath", message.getVideoPath());
                            mContext.startActivity(i);
                        }
                    }
                }
            });

            String status = message.getDeliveryStatus();

            if (status.equals("3")) {
                holder.clock.setVisibility(View.GONE);
                holder.singleTick.setVisibility(View.GONE);
                holder.doubleTickGreen.setVisibility(View.GONE);
                holder.doubleTickBlue.setVisibility(View.VISIBLE);
            } else if (status.equals("2")) {
                holder.clock.setVisibility(View.GONE);
                holder.singleTick.setVisibility(View.GONE);
                holder.doubleTickGreen.setVisibility(View.VISIBLE);
                holder.doubleTickBlue.setVisibility(View.GONE);
            } else if (status.equals("1")) {
                holder.clock.setVisibility(View.GONE);
                holder.singleTick.setVisibility(View.VISIBLE);
                holder.doubleTickGreen.setVisibility(View.GONE);
                holder.doubleTickBlue.setVisibility(View.GONE);
            } else {
                holder.clock.setVisibility(View.VISIBLE);
                holder.singleTick.setVisibility(View.GONE);
                holder.doubleTickGreen.setVisibility(View.GONE);
                holder.doubleTickBlue.setVisibility(View.GONE);
            }

            holder.thumbnail.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    chatMessageAdapterNotifier.onMessageLongPressed(new ForwardMessageBO("Video", message.getVideoPath()));
                    return true;
                }
            });

        }

    }

    /**
     * Own location: same "(lat, lng)@@..." parsing as received rows, plus delivery ticks.
     */
    private void configureViewHolderLocationSent(ViewHolderLocationSent holder, int position) {

        ChatMessageItem message = mListData.get(position);
        if (message != null) {
            holder.senderName.setText(message.getSenderName());
            holder.time.setText(convert24to12hourformat(message.getTS()));

            // Example: "(12.5, 77.25)@@Home" gives "(12.5" and " 77.25)".
            String arr[] = message.getPlaceInfo().split("@@");
            String latlngs[] = arr[0].split(",");

            // No trim before dropping the first character, so the value must start right at the
            // bracket; parseDouble handles the space left in the longitude.
            String lat = latlngs[0].substring(1);
            String lng = latlngs[1].substring(0, latlngs[1].length() - 1);

            holder.positionSelected = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));

            String status = message.getDeliveryStatus();

            if (status.equals("3")) {
                holder.clock.setVisibility(View.GONE);
                holder.singleTick.setVisibility(View.GONE);
                holder.doubleTickGreen.setVisibility(View.GONE);
                holder.doubleTickBlue.setVisibility(View.VISIBLE);
            } else if (status.equals("2")) {
                holder.clock.setVisibility(View.GONE);
                holder.singleTick.setVisibility(View.GONE);
                holder.doubleTickGreen.setVisibility(View.VISIBLE);
                holder.doubleTickBlue.setVisibility(View.GONE);
            } else if (status.equals("1")) {
                holder.clock.setVisibility(View.GONE);
                holder.singleTick.setVisibility(View.VISIBLE);
                holder.doubleTickGreen.setVisibility(View.GONE);
                holder.doubleTickBlue.setVisibility(View.GONE);
            } else {
                holder.clock.setVisibility(View.VISIBLE);
                holder.singleTick.setVisibility(View.GONE);
                holder.doubleTickGreen.setVisibility(View.GONE);
                holder.doubleTickBlue.setVisibility(View.GONE);
            }

        }


    }

    private void configureViewHolderContactSent(ViewHolderContactSent holder, int position) {

        ChatMessageItem message = mListData.get(position);
        if (message != null) {
            holder.senderName.setText(message.getSenderName());
            holder.time.setText(convert24to12hourformat(message.getTS()));
            String contactInfo = message.getContactInfo();

            // Every label is set inside this try, so a parse failure sets only the number to "No
            // Number" and leaves the name label as it was.
            try {
                String arr[] = contactInfo.split("@@");
                String contactName = arr[0];
                String number[] = arr[1].split("/");
                String contactNumber = number[0];

                holder.contactName.setText(contactName);
                holder.contactNumber.setText(contactNumber);

                // An empty name, as from "@@555", shows "Unknown"; the number check only runs when
                // a name exists.
                if (contactName == null || contactName.isEmpty()) {
                    holder.contactName.setText("Unknown");
                } else {
                    if (contactNumber == null || contactNumber.isEmpty()) {
                        holder.contactNumber.setText("No Number");
                    }
                }
            } catch (StringIndexOutOfBoundsException e) {
                holder.contactNumber.setText("No Number");
            } catch (Exception e) {
                holder.contactNumber.setText("No Number");
            } catch (OutOfMemoryError e) {
                // OutOfMemoryError is not an Exception, so it needs its own catch to reach this
                // point.
                e.printStackTrace();
            }

            String status = message.getDeliveryStatus();

            if (status.equals("3")) {
                holder.clock.setVisibility(View.GONE);
                holder.singleTick.setVisibility(View.GONE);
                holder.doubleTickGreen.setVisibility(View.GONE);
                holder.doubleTickBlue.setVisibility(View.VISIBLE);
            } else if (status.equals("2")) {
                holder.clock.setVisibility(View.GONE);
                holder.singleTick.setVisibility(View.GONE);
                holder.doubleTickGreen.setVisibility(View.VISIBLE);
                holder.doubleTickBlue.setVisibility(View.GONE);
            } else if (status.equals("1")) {
                holder.clock.setVisibility(View.GONE);
                holder.singleTick.setVisibility(View.VISIBLE);
                holder.doubleTickGreen.setVisibility(View.GONE);
                holder.doubleTickBlue.setVisibility(View.GONE);
            } else {
                holder.clock.setVisibility(View.VISIBLE);
                holder.singleTick.setVisibility(View.GONE);
                holder.doubleTickGreen.setVisibility(View.GONE);
                holder.doubleTickBlue.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Own voice note: duration and zero progress at bind; a tap tries the fixed music package and
     * otherwise plays in-app.
     */
    private void configureViewHolderAudioSent(ViewHolderAudioSent holder, int position) {

        final ChatMessageItem message = mListData.get(position);
        // Captured by both listeners, so pause stops the player made for this bind.
        AudioPlayer audioPlayer = new AudioPlayer();
        if (message != null) {
            holder.senderName.setText(message.getSenderName());
            holder.time.setText(convert24to12hourformat(message.getTS()));

            // The local recording's duration fills the total label before anything is played.
            File audioFile = new File(message.getAudioPath());
            int audiolength = getDuration(audioFile);
            holder.currTime.setText("00:00");
            holder.totalDuration.setText(AudioPlayer.millisecToTime(audiolength));
            // Progress is reset on every bind; sent notes have no played flag, unlike received
            // ones.
            holder.seekBar.setProgress(0);

            // The file is rebuilt from the path at tap time, so the current path is used.
            holder.playButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    File audioFile = new File(message.getAudioPath());
                    try {
                        Intent intent = new Intent();
                        intent.setAction(android.content.Intent.ACTION_VIEW);
                        // Here the intent carries Uri.parse of the raw path, not a FileProvider
                        // URI as in received rows.
                        intent.setDataAndType(Uri.parse(message.getAudioPath()), "audio/*");
                        intent.setPackage("com.google.android.music");
                        mContext.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // Same shared-flag gate as received rows: nothing starts while another
                        // fallback plays.
                        if (is_playing == 0) {
                            is_playing = 1;

                            audioPlayer.init(mContext, audioFile, holder.seekBar);
                            audioPlayer.setOnEventListener(new AudioPlayer.OnAudioPlayerEventListener() {
                                @Override
                                public void onComplete() {
                                    // Resets the flag and buttons only; unlike received rows it
                                    // neither marks the note played nor rebinds.
                                    is_playing = 0;
                                    holder.playButton.setVisibility(View.VISIBLE);
                                    holder.pauseButton.setVisibility(View.INVISIBLE);
                                }

                                @Override
                                public void updatePlaybackTime(String current, String total) {
                                    holder.currTime.setText(current);
                                    holder.totalDuration.setText(total);
                                }
                            });

                            audioPlayer.play();
                            holder.playButton.setVisibility(View.INVISIBLE);
                            holder.pauseButton.setVisibility(View.VISIBLE);


                        }
                    }
                }

            });
            // Clears the shared flag and pauses this bind's player.
            holder.pauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    is_playing = 0;
                    audioPlayer.pause();
                    holder.playButton.setVisibility(View.VISIBLE);
                    holder.pauseButton.setVisibility(View.INVISIBLE);
                }
            });

            String status = message.getDeliveryStatus();

            if (status.equals("3")) {
                holder.clock.setVisibility(View.GONE);
                holder.singleTick.setVisibility(View.GONE);
                holder.doubleTickGreen.setVisibility(View.GONE);
                holder.doubleTickBlue.setVisibility(View.VISIBLE);
            } else if (status.equals("2")) {
                holder.clock.setVisibility(View.GONE);
                holder.singleTick.setVisibility(View.GONE);
                holder.doubleTickGreen.setVisibility(View.VISIBLE);
                holder.doubleTickBlue.setVisibility(View.GONE);
            } else if (status.equals("1")) {
                holder.clock.setVisibility(View.GONE);
                holder.singleTick.setVisibility(View.VISIBLE);
                holder.doubleTickGreen.setVisibility(View.GONE);
                holder.doubleTickBlue.setVisibility(View.GONE);
            } else {
                holder.clock.setVisibility(View.VISIBLE);
                holder.singleTick.setVisibility(View.GONE);
                holder.doubleTickGreen.setVisibility(View.GONE);
                holder.doubleTickBlue.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Turns a 24-hour "H:mm" time into "h:mm a". Example: "14:05" gives "2:05 PM" and "9:30" gives
     * "9:30 AM"; a value that cannot be parsed returns null.
     */
    public String convert24to12hourformat(String time) {
        String datein12hour = null;
        try {
            // parse reads from the start and ignores trailing text, so "14:05:30" still gives 2:05
            // PM.
            SimpleDateFormat sdf = new SimpleDateFormat("H:mm");
            Date dateObj = sdf.parse(time);
            // The AM/PM marker comes from the default locale.
            datein12hour = new SimpleDateFormat("h:mm a").format(dateObj);
        } catch (final ParseException e) {
            e.printStackTrace();
        }
        // Stays null on ParseException, which callers pass straight to setText.
        return datein12hour;
    }

    ////////////////////////////////////////////////////// Download File ///////////////////////////////////////////////////////////////////////////////////////

    private ProgressDialog pDialog;

    /**
     * Runs two transfers of the same URL. DownloadFileFromURL only counts bytes to drive the
     * progress dialog, while the Retrofit call writes the body to filePath. On success it deletes
     * the server copy and the thumbnail, updates the item, the database and the list; on a failed
     * write of audio it shows the row's error message.
     */
    private void download(String url, String thumbnailPath, String filePath, String receiver_docKey, final ChatMessageItem message, final RecyclerView.ViewHolder viewHolder) {
        Log.d("log009 ", "url: " + url);
        Log.d("log009 ", "thumbnailPath: " + thumbnailPath);
        Log.i("ahahType",message.getMessageType());
        // Must be set before execute: AsyncTask runs onPreExecute at once on the calling thread,
        // and that method reads this field to decide on the dialog.
        current_download_type = message.getMessageType();
        // The progress task is started before the Retrofit call is queued, and the two run
        // independently.
        new DownloadFileFromURL().execute(url);

        // The URL is dynamic, so the service's base URL does not limit which host is fetched.
        FileDownloadService downloadService = ServiceGenerator.createService(FileDownloadService.class);
        Call<ResponseBody> call = downloadService.downloadFileWithDynamicUrlAsync(url);

        // Retrofit on Android delivers these callbacks on the main thread, so the write is pushed
        // to an AsyncTask.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                // A non-successful HTTP status does nothing further: no write, no status change
                // and no UI reset.
                if (response.isSuccessful()) {
                    // The body is streamed inside doInBackground, off the main thread.
                    new AsyncTask<Void, Long, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            // Returns false without writing when filePath resolves outside the sup
                            // folder, and also on any IOException.
                            boolean writtenToDisk = writeResponseBodyToDisk(response.body(), filePath, viewHolder, message.getMessageType());
                            if (writtenToDisk) {
                                // The remote copy is deleted only after the local write has
                                // succeeded, using the URL after the host rewrite.
                                deleteFileFromServer(url);
                                // The local thumbnail is deleted once the full file exists; null
                                // for audio, which has none.
                                if (thumbnailPath != null) {
                                    final File fdelete = new File(thumbnailPath);
                                    if (fdelete.exists()) {
                                        fdelete.delete();
                                    }
                                }
                                // Status 1 is set before the paths change; configure methods read
                                // both to choose the downloaded branch.
                                message.setDownloadStatus(1);
                                String type = message.getMessageType();
                                // Type "1" image and "7" doodle update the image path, "2" video
                                // the video path, and "5" audio the audio path; for audio the
                                // spinner also gives way to the seek bar.
                                if (type.equals("1")) {
                                    message.setImagePath(filePath);
                                } else if (type.equals("2")) {
                                    message.setVideoPath(filePath);
                                } else if (type.equals("5")) {
                                    ((ChatMessagesScreen) mContext).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((ViewHolderAudioReceived) viewHolder).progressBar.setVisibility(View.GONE);
                                            ((ViewHolderAudioReceived) viewHolder).seekbarLayout.setVisibility(View.VISIBLE);
                                        }
                                    });
                                    // Set on the worker thread; the notify posted next makes the
                                    // rows read the new path.
                                    message.setAudioPath(filePath);
                                } else if (type.equals("7")) {
                                    // Doodles keep their file in the image-path field, like
                                    // images.
                                    message.setImagePath(filePath);
                                }
                                ((ChatMessagesScreen) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Posted to the UI thread because adapter notifications
                                        // must not come from the background thread.
                                        ChatMessageAdapter.this.notifyDataSetChanged();
                                    }
                                });
                                // Persists status and local path, keyed by the receiver's document
                                // id and the message id, so the download is not asked for again
                                // after a reload.
                                AppController.getInstance().getDbController().updateDownloadStatusAndPath(receiver_docKey, filePath, message.getMessageId());
                            } else {
                                // Only audio shows a failure in the row; image and video rows are
                                // left as they were.
                                if (message.getMessageType().equals("5")) {
                                    ((ChatMessagesScreen) mContext).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((ViewHolderAudioReceived) viewHolder).progressBar.setVisibility(View.GONE);
                                            ((ViewHolderAudioReceived) viewHolder).errorMessage.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                            }
                            return null;
                        }
                    }.execute();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure is only logged; no row state changes.
                t.printStackTrace();
            }
        });
    }


    /**
     * Type of the most recent download, shared by every DownloadFileFromURL; "5" (audio)
     * suppresses the dialog and the byte counting.
     */
    String current_download_type;

    /**
     * Inner class, so it reads the adapter's current_download_type and pDialog at each callback
     * rather than values fixed at start.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {

        /**
         * Before starting background thread
         * Show Progress Bar Dialog
         */
        @Override
        protected void onPreExecute() {
            // Runs on the calling thread before doInBackground, so the dialog exists before any
            // progress arrives.
            super.onPreExecute();

            // Audio downloads run without a dialog; their rows show an inline spinner instead.
            if (!current_download_type.equals("5"))
                onCreateDialog(progress_bar_type);
        }

        /**
         * Reads the file in the background to report download progress
         */
        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {
                // Only the first argument is used; download passes exactly one URL.
                URL url = new URL(f_url[0]);
                URLConnection conection = url.openConnection();
                // This connection only provides the length; the bytes are read from a second
                // connection opened by url.openStream.
                conection.connect();
                // getting file length
                int lenghtOfFile = conection.getContentLength();

                // input stream to read file - with 8k buffer
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                // Chunks are read and dropped; the file itself is written by the Retrofit path.
                byte data[] = new byte[1024];
                long total = 0;
                // For audio the stream is opened and closed without reading.
                if (!current_download_type.equals("5")) {


                    // Percent is total*100/length in long arithmetic. Example: 25,000 of 50,000
                    // bytes gives 50.
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // publishing the progress....
                        // After this onProgressUpdate will be called
                        publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    }
                }

                // Reached only when no exception occurs; the catch below does not close the
                // stream.
                input.close();

            } catch (Exception e) {
                // Any failure, including a bad URL or a lost connection, ends the task with only a
                // log entry; onPostExecute still runs.
                Log.e("Error: ", e.getMessage());
            }

            // The result is unused; onPostExecute ignores its argument.
            return null;
        }

        /**
         * Updating progress bar
         */
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            if (!current_download_type.equals("5"))
                pDialog.setProgress(Integer.parseInt(progress[0]));
        }

        /**
         * After completing background task
         * Dismiss the progress dialog
         **/
        @Override
        protected void onPostExecute(String file_url) {
            // Dismisses whichever dialog pDialog holds at that moment, which is the latest one
            // created.
            if (!current_download_type.equals("5"))
                pDialog.dismiss();
        }

    }

    /**
     * Builds and shows a horizontal 0 to 100 progress dialog for id 0 and stores it in pDialog;
     * any other id returns null without showing anything.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // progress_bar_type is 0, the only id handled.
            case progress_bar_type:
                pDialog = new ProgressDialog(mContext);
                pDialog.setMessage("Downloading file. Please wait...");
                pDialog.setIndeterminate(false);
                pDialog.setMax(100);
                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // Cancelable, so Back closes the dialog; no cancel listener is set, and neither
                // transfer is stopped.
                pDialog.setCancelable(true);
                pDialog.show();
                return pDialog;
            default:
                return null;
        }
    }

    /**
     * Copies the response body to filePath in 4 KB chunks, showing the row's progress bar during
     * the copy and hiding it afterwards. It returns true only after the stream ends and the output
     * is flushed, and false when the path is outside the sup folder or on IOException.
     */
    private boolean writeResponseBodyToDisk(ResponseBody body, String filePath, final RecyclerView.ViewHolder viewHolder, final String messageType) {
        try {
            // filePath is built from receiver uid and message id, so it is checked before any file
            // is opened.
            File file = new File(filePath);
            // Returning here skips the inner try, so no stream is opened and the progress bar is
            // not touched.
            if (!isInsideMediaFolder(file)) {
                return false;
            }

            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                // A 4 KB buffer; each read copies at most 4096 bytes.
                byte[] fileReader = new byte[4096];

                inputStream = body.byteStream();
                // Creates or truncates the target, so a second download of the same message
                // overwrites the first file.
                outputStream = new FileOutputStream(file);

                // Ends only when read returns -1; a read error leaves through the IOException
                // catch.
                while (true) {
                    int read = inputStream.read(fileReader);

                    if (read == -1) {
                        break;
                    }

                    outputStream.write(fileReader, 0, read);

                    // A runnable is posted for every chunk. Types "1" and "7" use the image
                    // holder, "2" the video holder, and any other type the audio holder, so the
                    // holder passed in must match the type.
                    if (messageType.equals("1")) {
                        ((ChatMessagesScreen) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((ViewHolderImageReceived) viewHolder).progressBar.setVisibility(View.VISIBLE);
                            }
                        });
                    } else if (messageType.equals("2")) {
                        ((ChatMessagesScreen) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((ViewHolderVideoReceived) viewHolder).progressBar.setVisibility(View.VISIBLE);
                            }
                        });
                    } else if (messageType.equals("7")) {
                        ((ChatMessagesScreen) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((ViewHolderImageReceived) viewHolder).progressBar.setVisibility(View.VISIBLE);
                            }
                        });
                    } else {
                        ((ChatMessagesScreen) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((ViewHolderAudioReceived) viewHolder).progressBar.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }

                // Flushed before returning true so the caller can trust the file is complete when
                // it marks the download done.
                outputStream.flush();

                return true;
            } catch (IOException e) {
                return false;
            } finally {
                // Runs for both the success and the IOException return; an exception from close
                // replaces that return and the outer catch turns it into false.
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
                // Hides the progress bar on the UI thread with the same type-to-holder mapping as
                // during the copy.
                if (messageType.equals("1")) {
                    ((ChatMessagesScreen) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((ViewHolderImageReceived) viewHolder).progressBar.setVisibility(View.GONE);
                        }
                    });
                } else if (messageType.equals("2")) {
                    ((ChatMessagesScreen) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((ViewHolderVideoReceived) viewHolder).progressBar.setVisibility(View.GONE);
                        }
                    });
                } else if (messageType.equals("7")) {
                    ((ChatMessagesScreen) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((ViewHolderImageReceived) viewHolder).progressBar.setVisibility(View.GONE);
                        }
                    });
                } else {
                    ((ChatMessagesScreen) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((ViewHolderAudioReceived) viewHolder).progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * True only when the canonical path lies strictly inside the sup folder on external storage.
     * Example: sup/a1.jpg passes, sup/../a1.jpg resolves to the parent and fails, and the folder
     * itself fails because a separator must follow the base.
     */
    private static boolean isInsideMediaFolder(File file) throws IOException {
        // Resolved to a canonical form so symbolic links and ".." parts in the base do not affect
        // the comparison.
        File base = new File(Environment.getExternalStorageDirectory().getPath() + "/sup/").getCanonicalFile();
        // Adding the separator keeps a sibling such as "sup2" from matching the "sup" prefix.
        return file.getCanonicalPath().startsWith(base.getPath() + File.separator);
    }

    /**
     * Asks the server to delete a fetched file by sending its last path segment as ImageName in a
     * JSON POST; the reply is ignored and errors are only logged.
     */
    private void deleteFileFromServer(String imagePath) {
        // Example: a URL ending in "/media/abc123.jpg" gives "abc123.jpg"; a query string would
        // stay attached to that name.
        String arr[] = imagePath.split("/");
        JSONObject obj = new JSONObject();
        try {
            // put only throws JSONException for invalid values; a plain string name is stored as
            // is.
            obj.put("ImageName", arr[arr.length - 1]);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A fixed HTTP endpoint and POST body built above; the listener deliberately does nothing
        // with the response.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, "http://203.0.113.10:9000/api/deleteImage", obj,
                new com.android.volley.Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        // Adding request to request queue
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Uses a 20 second timeout with zero retries, so a slow server gets exactly one attempt,
        // and tags the request for the shared Volley queue.
        AppController.getInstance().addToRequestQueue(jsonObjReq, "deleteFileApiRequest");
    }

}
