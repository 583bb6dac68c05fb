/*
 * Shows a list of ContactsSocketPojo rows in a ListView, each with a name, a status line and a
 * circular avatar, and narrows the rows by a name substring. The constructor stores the caller's
 * list as both the displayed and the original list. Until filter results are published, edits the
 * caller makes to that list appear after notifyDataSetChanged. getView reuses row views through a
 * ViewHolder kept in the view tag. getFilter builds a Filter: performFiltering matches against
 * mOriginalValues, and publishResults swaps in the matched list and refreshes the rows.
 */
package com.allafen.app.ContactSync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.allafen.app.R;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import java.util.ArrayList;
import java.util.List;

public class ContactsAdapterSocket extends BaseAdapter implements
        Filterable {
    /**
     * Used to inflate rows, load fonts and strings, start Glide requests and show the no-match
     * toast.
     */
    private Context context;
    /**
     * Read by getCount, getItem and getView; publishResults replaces it each time filter results
     * arrive.
     */
    private List<ContactsSocketPojo> mDisplayedValues;
    /**
     * Source for every filter pass, so an empty constraint brings back the full list.
     */
    private List<ContactsSocketPojo> mOriginalValues;

    /**
     * Both fields point to the caller's list itself, not a copy.
     */
    public ContactsAdapterSocket(Context context, List<ContactsSocketPojo> items) {
        this.context = context;
        this.mDisplayedValues = items;
        this.mOriginalValues = items;
    }

    @Override
    public int getCount() {
        return mDisplayedValues.size();
    }

    @Override
    public ContactsSocketPojo getItem(int position) {
        return mDisplayedValues.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id does not stay with a contact when filtering or
        // sorting changes the rows.
        return position;
    }

    /**
     * Holds a row's child views so findViewById runs only when the row is first inflated.
     */
    static class ViewHolder {
        protected TextView tvName;
        protected EmojiconTextView tvStatus;
        protected ImageView ivUser;

    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        // Only a freshly inflated row gets its typefaces and colors set, and a recycled row keeps
        // them.
        if (convertView == null) {
            LayoutInflater inflator = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null root drops the layout's root layout parameters, which is the
            // lint warning suppressed above.
            convertView = inflator.inflate(R.layout.contacts_list_view, null);
            viewHolder = new ViewHolder();

            viewHolder.tvName = (TextView) convertView
                    .findViewById(R.id.userName_contacts);
            viewHolder.tvStatus = (EmojiconTextView) convertView
                    .findViewById(R.id.status_contacts);
            viewHolder.ivUser = (ImageView) convertView
                    .findViewById(R.id.userPhoto_contacts);


            // Each new row loads its typeface from assets again.
            Typeface face = Typeface.createFromAsset(context.getAssets(),
                    "fonts/Roboto-Medium.ttf");
            viewHolder.tvName.setTypeface(face);
            viewHolder.tvName.setTextColor(Color.parseColor("#252525"));

            face = Typeface
                    .createFromAsset(context.getAssets(), "fonts/robotoregular.ttf");
            viewHolder.tvStatus.setTypeface(face);
            viewHolder.tvStatus.setTextColor(Color
                    .parseColor("#676767"));

            // Storing the holder in the tag lets recycled views skip the child lookups.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        if (position == 0 || position > 0) {
            ContactsSocketPojo contact = mDisplayedValues.get(position);
            viewHolder.tvName.setText(contact.getFirstName());
            try {
                // An empty status shows the fallback string. A null status makes contentEquals
                // throw a NullPointerException, and the catch below shows the same fallback.
                if (contact.getStatus().contentEquals("")) {
                    viewHolder.tvStatus.setText(context.getResources().getString(R.string.abaiableonsub));
                } else {
                    viewHolder.tvStatus.setText(contact.getStatus());
                }
            } catch (Exception e) {
                viewHolder.tvStatus.setText(context.getResources().getString(R.string.abaiableonsub));

            }
            try {
                if (contact.getAvatarImageUrl() != null && !contact.getAvatarImageUrl().trim().equals("")) {

                    // Glide decodes the image as a Bitmap so the custom target below can wrap it.
                    // The placeholder shows until the load finishes.
                    Glide.with(context).load(contact.getAvatarImageUrl())
                            .asBitmap()
                            .fitCenter()
                            .placeholder(R.mipmap.chat_attachment_profile_default_image_frame)
                            .into(new BitmapImageViewTarget(viewHolder.ivUser) {
                                // Wraps the decoded bitmap in a RoundedBitmapDrawable made
                                // circular, so the avatar is drawn as a circle instead of the raw
                                // bitmap.
                                @Override
                                protected void setResource(Bitmap resource) {
                                    RoundedBitmapDrawable circularBitmapDrawable =
                                            RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                                    circularBitmapDrawable.setCircular(true);
                                    viewHolder.ivUser.setImageDrawable(circularBitmapDrawable);
                                }
                            });
                } else {
                    Glide.with(context).load(contact.getAvatarImageUrl())
                            .asBitmap()
                            .fitCenter()
                            .placeholder(R.mipmap.chat_attachment_profile_default_image_frame)
                            .into(new BitmapImageViewTarget(viewHolder.ivUser) {
                                @Override
                                protected void setResource(Bitmap resource) {
                                    RoundedBitmapDrawable circularBitmapDrawable =
                                            RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                                    circularBitmapDrawable.setCircular(true);
                                    viewHolder.ivUser.setImageDrawable(circularBitmapDrawable);
                                }
                            });
                }
            } catch (Exception e) {

                // A failure here is only logged, and the row is still returned with its text set.
                e.printStackTrace();
            }
        }
        return convertView;
    }

    
    /**
     * Each call creates a new Filter instance over this adapter's fields.
     */
    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {

                // The value is either mOriginalValues itself, for an empty constraint, or a new
                // list of copies. With a non-empty constraint the adapter stops sharing the
                // caller's list.
                mDisplayedValues = (ArrayList<ContactsSocketPojo>) results.values;
                // Zero rows can come from a query with no matches or from an empty original list.
                if (mDisplayedValues.size() == 0) {
                    Toast.makeText(context, "No Contacts Matching Your Query...",
                            Toast.LENGTH_SHORT).show();
                }
                notifyDataSetChanged();
            }

            // Android's Filter runs this on a worker thread and delivers the result to
            // publishResults on the UI thread.
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new FilterResults();
                ArrayList<ContactsSocketPojo> filteredList = new ArrayList<ContactsSocketPojo>();

                // A copy is taken only when no original list exists yet.
                if (mOriginalValues == null) {
                    mOriginalValues = new ArrayList<ContactsSocketPojo>(
                            mDisplayedValues); // saves the original data in
                    // mOriginalValues
                }

                // A null or empty constraint returns the whole original list with its size as the
                // count.
                if (constraint == null || constraint.length() == 0) {
                    results.count = mOriginalValues.size();
                    results.values = mOriginalValues;
                } else {
                    // Lowercasing the constraint and each name makes the substring test
                    // case-insensitive. For example, "An" matches both "Daniel" and "ANNA". A
                    // contact with a null first name never matches.
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < mOriginalValues.size(); i++) {
                        String firstName = mOriginalValues.get(i)
                                .getFirstName();
                        if (firstName != null && firstName.toLowerCase().contains(constraint)) {
                            // Only uid, first name, status and avatar URL are copied into each new
                            // match object.
                            ContactsSocketPojo mycontact = new ContactsSocketPojo();
                            mycontact.setUid(mOriginalValues.get(i).getUid());
                            mycontact.setFirstName(mOriginalValues.get(i)
                                    .getFirstName());
                            mycontact.setStatus(mOriginalValues.get(i)
                                    .getStatus());
                            mycontact.setAvatarImageUrl(mOriginalValues.get(i)
                                    .getAvatarImageUrl());
                            filteredList.add(mycontact);
                        }
                    }
                    results.count = filteredList.size();
                    results.values = filteredList;
                }
                return results;
            }
        };
        return filter;
    }

}
