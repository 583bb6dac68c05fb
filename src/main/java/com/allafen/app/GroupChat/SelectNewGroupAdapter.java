/*
 * RecyclerView adapter that shows a list of ContactsSocketPojo as rows with a name, a status line,
 * a circular avatar and a checkbox. Each new view holder styles its text fields with asset fonts
 * through the adapter's context. onBindViewHolder reads the contact at that position from the list
 * passed to the constructor and loads its avatar with Glide. The list is kept by reference, so
 * changes the caller makes show up after the usual notify calls.
 */
package com.allafen.app.GroupChat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.allafen.app.ContactSync.ContactsSocketPojo;
import com.allafen.app.R;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import java.util.List;

public class SelectNewGroupAdapter extends
		RecyclerView.Adapter<SelectNewGroupAdapter.MyViewHolder> {


	/**
	 * An inner class, so its constructor can reach the adapter's context field to load fonts; two
	 * Typefaces are created from assets for each holder made.
	 */
	public class MyViewHolder extends RecyclerView.ViewHolder {

		protected TextView tvName;
		protected EmojiconTextView tvStatus;
		protected ImageView ivUser;
		CheckBox selected;

		public MyViewHolder(View view) {

			super(view);

			tvName = (TextView) view.findViewById(R.id.userName_contacts);
			tvStatus = (EmojiconTextView) view.findViewById(R.id.status_contacts);
			selected = (CheckBox) view.findViewById(R.id.selectedmember);
			ivUser = (ImageView) view.findViewById(R.id.userPhoto_contacts);

			Typeface type = Typeface.createFromAsset(context.getAssets(),
					"fonts/Roboto-Medium.ttf");
			tvName.setTypeface(type);
			tvName.setTextColor(Color.parseColor("#252525"));

			type = Typeface.createFromAsset(context.getAssets(),
					"fonts/robotoregular.ttf");
			tvStatus.setTypeface(type);

			tvStatus.setTextColor(Color.parseColor("#676767"));

		}

	}

	private Context context;


	/**
	 * The caller's list itself, not a copy; getItemCount and binding both read it directly.
	 */
	private List<ContactsSocketPojo> mDisplayedValues;

	public SelectNewGroupAdapter(Context context,
								 List<ContactsSocketPojo> data) {
		this.context = context;
		mDisplayedValues = data;
	}

	@Override
	public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		View itemView = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.group_item_selected, parent, false);

		return new MyViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(final MyViewHolder holder, final int position) {

		if ((position == 0) || (position > 0)) {

			final ContactsSocketPojo contact = mDisplayedValues.get(position);
			holder.tvName.setText(contact.getFirstName());
			try {
				// A null status throws here and lands in the catch, so null and "" both show the
				// same default line.
				if (contact.getStatus().contentEquals("")) {
					holder.tvStatus.setText("Available on SupNew");

				} else {
					holder.tvStatus.setText(contact.getStatus());

				}
			} catch (Exception e) {

				holder.tvStatus.setText("Available on SupNew");


			}

			try {

				if ((contact.getAvatarImageUrl()!=null ) && !(contact.getAvatarImageUrl().trim().equals(""))) {

					// A placeholder frame shows while the image loads, and the overridden
					// setResource below replaces the plain bitmap with a circular drawable.
					Glide.with(context).load(contact.getAvatarImageUrl()).
							asBitmap().
							fitCenter().placeholder(R.mipmap.chat_attachment_profile_default_image_frame).
							into(new BitmapImageViewTarget(holder.ivUser) {
								@Override
								protected void setResource(Bitmap resource) {
									// Wraps the decoded bitmap in a RoundedBitmapDrawable marked
									// circular, so the avatar is drawn clipped to a circle.
									RoundedBitmapDrawable circularBitmapDrawable =
											RoundedBitmapDrawableFactory.create(context.getResources(), resource);
									circularBitmapDrawable.setCircular(true);
									holder.ivUser.setImageDrawable(circularBitmapDrawable);
								}
							});

				} else {

					Glide.with(context).load(contact.getAvatarImageUrl()).
							asBitmap().
							fitCenter().placeholder(R.mipmap.chat_attachment_profile_default_image_frame).
							into(new BitmapImageViewTarget(holder.ivUser) {
								@Override
								protected void setResource(Bitmap resource) {
									RoundedBitmapDrawable circularBitmapDrawable =
											RoundedBitmapDrawableFactory.create(context.getResources(), resource);
									circularBitmapDrawable.setCircular(true);
									holder.ivUser.setImageDrawable(circularBitmapDrawable);
								}
							});


				}

			} catch (Exception e) {

				// A failure while starting the load is only printed, and the row's other fields
				// stay bound.
				e.printStackTrace();
			}



		}

	}

	@Override
	public int getItemCount() {
		// Counts every entry in the shared list, with no filtering.
		return mDisplayedValues.size();
	}
}
