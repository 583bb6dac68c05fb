/*
 * Binds chat summary rows to a RecyclerView and filters them by receiver name. Two list references
 * are kept: the original list and the filtered list, which the bound rows read. getItemCount and
 * binding both use the filtered list, so row positions always index it. getFilter replaces the
 * filtered list when results are published and then refreshes the view. An empty query restores
 * the original list reference.
 */
package com.allafen.app.SocketChat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.allafen.app.R;
import com.allafen.app.ViewHolders.ViewHolderChat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ChatListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    /**
     * The constructor replaces both empty defaults with the caller's own list object. Until a
     * filter runs, both fields point to that same list, so the caller's later changes to it show
     * up here.
     */
    private ArrayList<ChatListItem> mFilteredListData = new ArrayList<>();
    private ArrayList<ChatListItem> mOriginalListData = new ArrayList<>();
    private Context mContext;

    public ChatListAdapter(Context context, ArrayList<ChatListItem> listData) {
        this.mOriginalListData = listData;
        this.mFilteredListData = listData;

        this.mContext = context;
    }

    @Override
    public int getItemCount() {
        return mFilteredListData.size();
    }

    @Override
    public int getItemViewType(int position) {
        // There is a single view type: every row uses lp_f3_chat and ViewHolderChat.
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.lp_f3_chat, viewGroup, false);
        RecyclerView.ViewHolder viewHolder = new ViewHolderChat(v);


        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because onCreateViewHolder only ever creates ViewHolderChat instances.
        configureViewHolderChat((ViewHolderChat) viewHolder, i);
    }

    /**
     * Fills one row with the name, last message, date label, unread count, tick icon and round
     * avatar. A position outside the filtered list is caught and the row is left unchanged.
     */
    private void configureViewHolderChat(final ViewHolderChat vh, int position) {
        try {
            ChatListItem chat = mFilteredListData.get(position);
            // The typeface is loaded from assets again on every bind.
            Typeface face = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Medium.ttf");
            vh.storeName.setTypeface(face);
            vh.storeName.setTextColor(Color.parseColor("#252525"));
            vh.newMessage.setText(chat.getNewMessage());
            vh.storeName.setText(chat.getReceiverName());
            try {
                vh.newMessageTime.setVisibility(View.GONE);
                vh.newMessageDate.setVisibility(View.VISIBLE);
                // The first nine characters of formatedDate are read as a time, and characters 9
                // to 24 are shown as the date for older messages.
                String formatedDate = Utilities.formatDate(Utilities.tsFromGmt(chat.getNewMessageTime()));
                // The first eight characters of the GMT timestamps act as a day key. Equal keys
                // mean today; the key of 24 hours ago means yesterday.
                if (chat.getNewMessageTime().substring(0,8).equals(Utilities.tsInGmt().substring(0,8))) {
                    String time = convert24to12hourformat(formatedDate.substring(0, 9));
                    vh.newMessageDate.setText(time);
                } else if (Utilities.epochtoGmt(String.valueOf(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS)).substring(0,8).equals(chat.getNewMessageTime().substring(0,8))) {
                    vh.newMessageDate.setText(mContext.getResources().getString(R.string.Yesterday));
                } else {
                    vh.newMessageDate.setText(formatedDate.substring(9, 24));
                }

                // The unread badge is hidden and cleared when there is nothing new, so a recycled
                // holder never keeps an old count.
                if (chat.hasNewMessage()) {
                    vh.newMessageCount.setVisibility(View.VISIBLE);
                    vh.newMessageCount.setText(chat.getNewMessageCount());
                } else {
                    vh.newMessageCount.setText("");
                    vh.newMessageCount.setVisibility(View.GONE);
                }

                // Tick status "0" shows a clock, "1" a single tick, "2" a double tick and "3" a
                // blue tick. Any other value keeps whatever drawable the recycled holder already
                // had.
                if (chat.isShowTick()) {
                    vh.tick.setVisibility(View.VISIBLE);
                    if (chat.getTickStatus().equals("0")) {
                        vh.tick.setImageDrawable(mContext.getResources().getDrawable(R.drawable.clock));
                    } else if (chat.getTickStatus().equals("1")) {
                        vh.tick.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_single_tick));
                    } else if (chat.getTickStatus().equals("2")) {
                        vh.tick.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_double_tick));
                    } else if (chat.getTickStatus().equals("3")) {
                        vh.tick.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_blue_tick));
                    }
                } else {
                    vh.tick.setVisibility(View.GONE);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            // With no image URL, the default frame resource is loaded through the same circular
            // target, so every row's avatar is round.
            if (chat.getReceiverImageUrl() != null) {
                Glide.with(mContext)
                        .load(chat.getReceiverImageUrl())
                                .asBitmap()
                                .fitCenter()
                                .placeholder(R.mipmap.chat_attachment_profile_default_image_frame)
                                .into(new BitmapImageViewTarget(vh.storeImage) {
                                          @Override
                                          protected void setResource(Bitmap resource) {
                                              // The decoded bitmap is wrapped in a circular
                                              // drawable before it is set, instead of letting
                                              // Glide set it as it is.
                                              RoundedBitmapDrawable circularBitmapDrawable =
                                                      RoundedBitmapDrawableFactory.create(mContext.getResources(), resource);
                                              circularBitmapDrawable.setCircular(true);
                                              vh.storeImage.setImageDrawable(circularBitmapDrawable);
                                          }
                                      }
                                );
            } else {
                Glide.with(mContext)
                        .load(R.mipmap.chat_attachment_profile_default_image_frame)
                                .asBitmap()
                                .fitCenter()
                                .placeholder(R.mipmap.chat_attachment_profile_default_image_frame)
                                .into(new BitmapImageViewTarget(vh.storeImage) {
                                          @Override
                                          protected void setResource(Bitmap resource) {
                                              RoundedBitmapDrawable circularBitmapDrawable =
                                                      RoundedBitmapDrawableFactory.create(mContext.getResources(), resource);
                                              circularBitmapDrawable.setCircular(true);
                                              vh.storeImage.setImageDrawable(circularBitmapDrawable);
                                          }
                                      }
                                );
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the text as "H:mm" and reformats it as "h:mm a", for example "14:05" becomes "2:05
     * PM". The parser stops after the minutes, so trailing characters in the nine-character input
     * are ignored. Both formats use the default locale, so the AM/PM marker is localized.
     * Unparseable input returns null.
     */
    public String convert24to12hourformat(String d) {
        String datein12hour = null;
        try {
            SimpleDateFormat date24Format = new SimpleDateFormat("H:mm");
            Date dateObj = date24Format.parse(d);
            datein12hour = new SimpleDateFormat("h:mm a").format(dateObj);
            return datein12hour;
        }catch (ParseException e) {
            e.printStackTrace();
        }
        return datein12hour;
    }

    @Override
    public Filter getFilter() {
        // Each call builds a new Filter. Filtering runs off the main thread, and publishResults
        // then updates the list on the main thread.
        return new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The cast holds because performFiltering always stores an ArrayList in
                // results.values.
                mFilteredListData = (ArrayList<ChatListItem>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                ArrayList<ChatListItem> filteredResults;
                if (constraint.length() == 0) {
                    // An empty query hands back the original list object itself, not a copy.
                    filteredResults = mOriginalListData;
                } else {
                    filteredResults = getFilteredResults(constraint.toString().toLowerCase());
                }

                FilterResults results = new FilterResults();
                results.values = filteredResults;


                return results;
            }
        };
    }

    /**
     * Matches a case-insensitive substring: the caller lowercases the query and each receiver name
     * is lowercased here. For example, "ann" matches "Joanne". The order of the original list is
     * kept.
     */
    protected ArrayList<ChatListItem> getFilteredResults(String constraint) {
        ArrayList<ChatListItem> results = new ArrayList<>();

        for (ChatListItem item : mOriginalListData) {
            if (item.getReceiverName().toLowerCase().contains(constraint)) {
                results.add(item);
            }
        }

        return results;
    }

    /**
     * Returns the list currently on screen. When no filter is active, this is the same object the
     * constructor received.
     */
    public ArrayList<ChatListItem> getList() {
        return mFilteredListData;
    }

}
