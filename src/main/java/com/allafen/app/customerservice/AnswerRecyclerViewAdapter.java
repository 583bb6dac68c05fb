/*
 * Shows stored QuestionItem rows from a Realm result set as chat rows in a RecyclerView, with one
 * of four layouts per row. getItemViewType maps each item's userType, ignoring case, to a view
 * type. onCreateRealmViewHolder inflates the matching layout, and ViewHolder looks up only the
 * views that layout contains. onBindRealmViewHolder then fills those views, and for image rows it
 * decodes Base64 content and loads it through Glide. All three steps must use the same userType
 * mapping, because a holder built for a text row has no image view and a holder built for an image
 * row has no answer text view.
 */
package com.allafen.app.customerservice;

import android.content.Context;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.allafen.app.R;

import io.realm.RealmBasedRecyclerViewAdapter;
import io.realm.RealmResults;
import io.realm.RealmViewHolder;

import java.text.SimpleDateFormat;

public class AnswerRecyclerViewAdapter extends RealmBasedRecyclerViewAdapter<QuestionItem, AnswerRecyclerViewAdapter.ViewHolder> {

    /**
     * Each of these four codes selects both a layout in onCreateRealmViewHolder and the set of
     * views the ViewHolder constructor looks up.
     */
    private final int TYPE_USER_TEXT = 0;
    private final int TYPE_USER_IMAGE = 1;
    private final int TYPE_ADMIN_TEXT = 2;
    private final int TYPE_ADMIN_IMAGE = 3;
    /**
     * Used as the Glide request context when loading image rows.
     */
    private final Context context;

    public AnswerRecyclerViewAdapter(Context context,
                                     RealmResults<QuestionItem> realmResults,
                                     boolean automaticUpdate,
                                     boolean animateIdType) {
        // automaticUpdate and animateIdType are passed straight to the Realm adapter base class,
        // which holds realmResults.
        super(context, realmResults, automaticUpdate, animateIdType);
        this.context = context;
    }

    @Override
    public ViewHolder onCreateRealmViewHolder(ViewGroup viewGroup, int viewType) {
        // Stays null only for a viewType outside 0 to 3, and getItemViewType returns only those
        // four codes, so every real call inflates a layout.
        View v = null;
        switch (viewType) {
            case TYPE_USER_TEXT:
                // attachToRoot is false so the RecyclerView attaches the row itself, while layout
                // params still come from the parent.
                v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.recycler_answer_item_text, viewGroup, false);
                break;
            case TYPE_USER_IMAGE:
                v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.recycler_answer_item_image, viewGroup, false);
                break;
            case TYPE_ADMIN_TEXT:
                v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.recycler_answer_item_text_admin, viewGroup, false);
                break;
            case TYPE_ADMIN_IMAGE:
                v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.recycler_answer_item_admin_image, viewGroup, false);
                break;
        }
        // viewType is passed on so the holder looks up only the views that the chosen layout
        // contains.
        return new ViewHolder(v, viewType);
    }

    @Override
    public void onBindRealmViewHolder(ViewHolder viewHolder, int i) {
        // Uses a twelve-hour clock with an AM/PM marker and the default locale's month name, so an
        // hour of 14 shows as 02 with PM.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy hh:mm a");
        // A timestamp that update could not parse stays null, and formatting a null Date throws
        // here.
        String currentDateandTime = sdf.format(realmResults.get(i).getTimestamp());
        final String type = realmResults.get(i).getUserType();

        // Comparisons ignore case, so a stored "admin_image" takes the image branch. A userType
        // matching none of the four binds nothing here, while getItemViewType gives it the user
        // text layout.
        if (type.equalsIgnoreCase("ADMIN")) {
            viewHolder.dateTime.setText(currentDateandTime);
            viewHolder.answer.setText(realmResults.get(i).getContent());
        } else if (type.equalsIgnoreCase("ADMIN_IMAGE")) {
            viewHolder.dateTime.setText(currentDateandTime);

            // For image rows, content holds the Base64-encoded image itself, not a file path.
            byte[] decodedBytes = Base64.decode(realmResults.get(i).getContent(), Base64.DEFAULT);

            // Decode the Byte[] into bitmap
            Glide.with(context)
                    .load(decodedBytes)
                    .into(viewHolder.answerImage);
        } else if (type.equalsIgnoreCase("USER")) {
            viewHolder.dateTime.setText(currentDateandTime);
            viewHolder.answer.setText(realmResults.get(i).getContent());
        } else if (type.equalsIgnoreCase("USER_IMAGE")) {
            viewHolder.dateTime.setText(currentDateandTime);

            // Base64.decode throws IllegalArgumentException if content is not valid Base64.
            byte[] decodedBytes = Base64.decode(realmResults.get(i).getContent(), Base64.DEFAULT);

            // Decode the Byte[] into bitmap
            Glide.with(context)
                    .load(decodedBytes)
                    .into(viewHolder.answerImage);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // This default means any unrecognised userType is shown with the user text layout.
        int tp = TYPE_USER_TEXT;
        // A null userType throws NullPointerException at equalsIgnoreCase, here and again in
        // onBindRealmViewHolder.
        final String type = realmResults.get(position).getUserType();
        if (type.equalsIgnoreCase("ADMIN")) {
            tp = TYPE_ADMIN_TEXT;
        } else if (type.equalsIgnoreCase("ADMIN_IMAGE")) {
            tp = TYPE_ADMIN_IMAGE;
        } else if (type.equalsIgnoreCase("USER")) {
            tp = TYPE_USER_TEXT;
        } else if (type.equalsIgnoreCase("USER_IMAGE")) {
            tp = TYPE_USER_IMAGE;
        }
        return tp;
    }

    @Override
    public int getItemCount() {
        // Counts every item in the bound results with no filtering, so each stored QuestionItem
        // gets its own row.
        return realmResults.size();
    }

    public class ViewHolder extends RealmViewHolder {

        /**
         * Only the fields for the holder's type are assigned. Text types leave answerImage null
         * and image types leave answer null, so binding must follow the same type.
         */
        protected TextView dateTime, answer;
        protected ImageView answerImage;

        public ViewHolder(View itemView, int tp) {
            super(itemView);
            switch (tp) {
                case TYPE_USER_TEXT:
                    dateTime = (TextView) itemView.findViewById(R.id.datetime);
                    answer = (TextView) itemView.findViewById(R.id.answer);
                    break;
                case TYPE_USER_IMAGE:
                    dateTime = (TextView) itemView.findViewById(R.id.datetime);
                    answerImage = (ImageView) itemView.findViewById(R.id.answerimage);
                    break;
                case TYPE_ADMIN_TEXT:
                    dateTime = (TextView) itemView.findViewById(R.id.datetime);
                    answer = (TextView) itemView.findViewById(R.id.answer);
                    break;
                case TYPE_ADMIN_IMAGE:
                    dateTime = (TextView) itemView.findViewById(R.id.datetime);
                    answerImage = (ImageView) itemView.findViewById(R.id.answerimage);
                    break;
            }
        }
    }

    public interface ShowContentNotifier {
        void showThisContent(String contentToShow, String contentType);
    }

    public interface OnCatListFragmentInteractionListener {

    }
}
