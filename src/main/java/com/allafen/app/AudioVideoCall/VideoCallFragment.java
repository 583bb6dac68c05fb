/*
 * Builds the in-call control overlay for a video call: it shows the caller's name and a circular
 * photo, and passes hang-up, camera-switch and mute taps to the host activity through
 * OnCallEvents. The caller's name comes from Common.callerName and the user's own profile picture
 * when the "CallerId" intent extra equals the current user's phone number. Otherwise it comes from
 * the contact record in the local database. The views are held in static fields so that the static
 * startStopWatch can reach them. That method only works after onCreateView has run and before
 * onDestroyView clears those fields.
 */
package com.allafen.app.AudioVideoCall;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.allafen.app.Database.CouchDbController;
import com.allafen.app.R;
import com.allafen.app.SocketChat.AppController;
import com.allafen.app.Utilities.Common;
import com.allafen.app.Utilities.SessionManager;

import java.util.Map;

public class VideoCallFragment extends Fragment {
    /**
     * Static so that startStopWatch can find the chronometer views. It is set on each inflate and
     * cleared only by the fragment whose view it still holds.
     */
    private static View controlView;
    private OnCallEvents callEvents;
    private ImageButton cancelCall;
    private ImageButton camera;
    private ImageButton mute;
    /**
     * Both toggles are kept only in this fragment and start false. They are flipped on each tap,
     * not read back from the call.
     */
    boolean isMute = false;
    boolean isFrontCamera = false;
    static Chronometer stopWatch;
    private static TextView tvStopWatch;
    /**
     * Whole seconds since the stopwatch base, recomputed on every chronometer tick.
     */
    static long countUp;
    private LinearLayout ll_cloud_bg;
    TextView tvCallerName;
    static ImageView userImage;
    CouchDbController db = AppController.getInstance().getDbController();
    Map<String, String> myUserDetail;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        controlView = inflater.inflate(R.layout.activity_video_new, container, false);
        ll_cloud_bg = (LinearLayout) controlView.findViewById(R.id.ll_cloud_bg);
        camera = (ImageButton) controlView.findViewById(R.id.camera);
        cancelCall = (ImageButton) controlView.findViewById(R.id.cancelCall);
        mute = (ImageButton) controlView.findViewById(R.id.mute);

        // The camera icon starts tinted, which matches isFrontCamera starting false. The click
        // handler removes the tint while the front camera is on.
        camera.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
        tvCallerName = (TextView) controlView.findViewById(R.id.tvCallerName);
        userImage = (ImageView) controlView.findViewById(R.id.userImage);

        // The activity must pass the caller's number under "CallerId". Matching it against the
        // current user's number selects the own-profile branch.
        String caller_id = getActivity().getIntent().getStringExtra("CallerId");
        if (caller_id.equals(SessionManager.getInstance(getActivity()).getPhoneNumberOfCurrentUser())) {
            tvCallerName.setText(Common.callerName);
            String image = SessionManager.getInstance(getActivity()).getUserProfilePic();
            if (userImage == null)
                userImage = (ImageView) controlView.findViewById(R.id.userImage);
            Glide.with(getActivity())
                    .load(image)
                    .asBitmap()
                    .fitCenter()
                    .placeholder(R.mipmap.chat_attachment_profile_default_image_frame)
                    .into(new BitmapImageViewTarget(userImage) {
                        // Wraps the loaded bitmap in a circular drawable so the photo is shown as
                        // a circle rather than its original shape.
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            userImage.setImageDrawable(circularBitmapDrawable);
                        }
                    });

        } else {
            // Uses the contacts document id from AppController when it is set, and falls back to
            // the chat document stored in the session.
            if (AppController.getInstance().getContactsDocId() != null) {
                myUserDetail = db.userNameWithNumber(AppController.getInstance().getContactsDocId(), caller_id);
            } else {
                myUserDetail = db.userNameWithNumber(SessionManager.getInstance(getActivity()).getChatDoc(), caller_id);
            }
            if (myUserDetail != null) {
                if (myUserDetail.get("contactName") != null)
                    tvCallerName.setText(myUserDetail.get("contactName"));
                else {
                    // A private contact with no saved name shows only the first two characters of
                    // the number plus six asterisks. For example, "+4915512345" is shown as
                    // "+4******".
                    if (myUserDetail.get("isPrivate") != null && myUserDetail.get("isPrivate").equalsIgnoreCase("true"))
                        tvCallerName.setText(caller_id.substring(0, 2) + "******");
                    else
                        tvCallerName.setText(caller_id);
                }

            } else {
                tvCallerName.setText(caller_id);
            }

            // Without a contactPicUrl no load is started, and the image view keeps whatever the
            // layout gives it.
            if (myUserDetail != null && myUserDetail.get("contactPicUrl") != null) {
                String image = myUserDetail.get("contactPicUrl");
                if (userImage == null)
                    userImage = (ImageView) controlView.findViewById(R.id.userImage);
                Glide.with(getActivity())
                        .load(image)
                        .asBitmap()
                        .fitCenter()
                        .placeholder(R.mipmap.chat_attachment_profile_default_image_frame)
                        .into(new BitmapImageViewTarget(userImage) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(getResources(), resource);
                                circularBitmapDrawable.setCircular(true);
                                userImage.setImageDrawable(circularBitmapDrawable);
                            }
                        });

            }
        }
        // Wire up the call control buttons.
        cancelCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callEvents.onCallHangUp();
            }
        });

        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callEvents.onCameraSwitch();
                // The flag is flipped after the activity is notified. The tint is applied while
                // the flag is false and cleared while it is true.
                isFrontCamera = !isFrontCamera;
                if (!isFrontCamera) {
                    camera.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);

                } else {
                    camera.getDrawable().clearColorFilter();
                }
            }

        });
        mute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callEvents.onMute();
                // Once toggled, true shows the "on" mute icon and false shows the "off" icon.
                isMute = !isMute;
                if (!isMute) {


                    mute.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.video_call_mute_icon_off));
                } else {
                    mute.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.video_call_mute_icon_on));

                }

            }
        });

        return controlView;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Clears the static views when they are still this fragment's, so they do not keep the closed
     * call screen alive.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The comparison with getView() keeps a newer instance's static views if that instance has
        // already replaced them.
        if (controlView == getView()) {
            controlView = null;
            stopWatch = null;
            tvStopWatch = null;
            userImage = null;
        }
    }

    /**
     * Call control interface for container activity.
     */
    public interface OnCallEvents {
        void onCallHangUp();

        void onCameraSwitch();

        void onMute();

    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnCallEvents, or this cast throws ClassCastException.
        callEvents = (OnCallEvents) activity;
    }


    /**
     * Requires an inflated view, because it dereferences controlView and userImage. It hides the
     * photo and finds the chronometer views. It then sets the base to the current time, so the
     * display counts up from 00:00:00.
     */
    public static void startStopWatch() {
        userImage.setVisibility(View.INVISIBLE);
        stopWatch = (Chronometer) controlView.findViewById(R.id.chrono);
        tvStopWatch = (TextView) controlView.findViewById(R.id.tvStopWatch);
        stopWatch.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // Elapsed milliseconds divided by 1000. For example, 3725 seconds is formatted as
                // hours 1, minutes 2 and seconds 5, giving "01:02:05".
                countUp = (SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000;
                String asText = String.format("%02d:%02d:%02d", countUp / 3600, (countUp / 60) % 60,
                        countUp % 60);
                tvStopWatch.setText(asText);
            }
        });
        stopWatch.setBase(SystemClock.elapsedRealtime());
        stopWatch.start();
    }

    /**
     * Hides the background layout. It needs onCreateView to have set ll_cloud_bg.
     */
    public void hideCloudLayout() {
        ll_cloud_bg.setVisibility(View.GONE);
    }
}
