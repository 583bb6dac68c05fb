/*
 * Shows the in-call controls for an audio call and forwards button presses to the host activity
 * through OnCallEvents. onCreateView chooses the displayed name and picture from the intent's
 * CallerId extra: either the current user's own session data or a contact lookup in the local
 * database. It also wires the hang-up, mute and speaker clicks. The host must implement
 * OnCallEvents. startStopWatch may run only while the inflated view is alive, because it reads the
 * static views that onCreateView sets.
 */
package com.allafen.app.AudioVideoCall;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.allafen.app.Database.CouchDbController;
import com.allafen.app.R;
import com.allafen.app.SocketChat.AppController;
import com.allafen.app.Utilities.Common;
import com.allafen.app.Utilities.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.webrtc.RendererCommon;

/**
 * Call screen for an audio call: caller name, picture, mute and speaker toggles, and a stopwatch.
 * Views live in static fields so the static startStopWatch can reach them; the latest onCreateView
 * overwrites them, and onDestroyView clears them while they are still its own.
 */
public class AudioCallFragment extends Fragment {
    private ImageView thumbnail;
    private static TextView tvCallerName;
    private static TextView tvStopWatch;
    private static View controlView;
    static ImageView cancelButton;
    static ImageView mute, speaker;
    /**
     * Null until startStopWatch looks it up in the inflated layout and starts it counting from the
     * current elapsed time.
     */
    static Chronometer stopWatch;
    /**
     * Whole seconds since the stopwatch base, recomputed on each tick; onDestroyView does not
     * reset it, so it keeps its last value.
     */
    static long countUp;

    /**
     * Host activity cast in onAttach; the hang-up, mute and speaker listeners all forward to it.
     */
    private OnCallEvents callEvents;
    private RendererCommon.ScalingType scalingType;
    private boolean videoCallEnabled = true;
    /**
     * Both flags start off, matching the dim filter that onCreateView puts on the mute and speaker
     * icons.
     */
    boolean isMute = false;
    boolean isSpeaker = false;
    /**
     * Replaced by the database lookup in onCreateView, which may return null.
     */
    Map<String, String> myUserDetail = new HashMap<String, String>();
    CouchDbController db = AppController.getInstance().getDbController();

    /**
     * Call control interface for container activity.
     */
    public interface OnCallEvents {
        void onCallHangUp();

        void onMute();

        void onSpeaker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        controlView = inflater.inflate(R.layout.audio_new, container, false);

        // Create UI controls.
        thumbnail = (ImageView) controlView.findViewById(R.id.thumbnail);
        cancelButton = (ImageView) controlView.findViewById(R.id.diconnect_btn);
        mute = (ImageView) controlView.findViewById(R.id.mute);
        speaker = (ImageView) controlView.findViewById(R.id.speaker);
        // Both icons start dimmed: any filter already on their drawables is cleared, then the dim
        // filter marks the off state that the click handlers toggle.
        mute.getDrawable().clearColorFilter();
        speaker.getDrawable().clearColorFilter();
        speaker.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
        mute.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
        tvCallerName = (TextView) controlView.findViewById(R.id.tvCallerName);

        // The intent must carry a CallerId extra, since equals is called on it directly.
        String caller_id = getActivity().getIntent().getStringExtra("CallerId");
        // When the id is the current user's own number, the name comes from Common.callerName,
        // which CallAdapter sets before starting a call, and the picture comes from the user's own
        // profile.
        if (caller_id.equals(SessionManager.getInstance(getActivity())
                .getPhoneNumberOfCurrentUser())) {
            tvCallerName.setText(Common.callerName);
            String image = SessionManager.getInstance(getActivity()).getUserProfilePic();

            Glide.with(getActivity()).load(image).asBitmap().fitCenter().placeholder
                    (R.mipmap.chat_attachment_profile_default_image_frame).into(new BitmapImageViewTarget(thumbnail) {
                @Override
                protected void setResource(Bitmap resource) {
                    RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(AudioCallFragment.this.getResources(), resource);
                    circularBitmapDrawable.setCircular(true);
                    thumbnail.setImageDrawable(circularBitmapDrawable);
                }
            });

        } else {
            // Looks the number up among the stored contacts; the result may be null or may lack
            // any of the keys read below.
            myUserDetail = db.userNameWithNumber(AppController.getInstance().getContactsDocId(), caller_id);
            if (myUserDetail != null) {
                // The saved contact name comes first, then a masked number for private entries,
                // else the raw number. For example, a private caller id of "12345" shows
                // "12******"; the masking needs at least two characters for substring(0, 2).
                if (myUserDetail.get("contactName") != null) {
                    tvCallerName.setText(myUserDetail.get("contactName"));

                } else if (myUserDetail.get("isPrivate") != null && myUserDetail.get("isPrivate").equalsIgnoreCase("true")) {
                    tvCallerName.setText(caller_id.substring(0, 2) + "******");
                } else {
                    tvCallerName.setText(caller_id);
                }
            } else {
                tvCallerName.setText(caller_id);
            }

            // Without a contact picture URL no load is started, and the thumbnail keeps the image
            // from the layout.
            if (myUserDetail != null && myUserDetail.get("contactPicUrl") != null) {
                String image = myUserDetail.get("contactPicUrl");


                Glide.with(getActivity()).load(image).asBitmap().fitCenter().placeholder
                        (R.mipmap.chat_attachment_profile_default_image_frame).into(new BitmapImageViewTarget(thumbnail) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(AudioCallFragment.this.getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        thumbnail.setImageDrawable(circularBitmapDrawable);
                    }
                });
            }
        }
        // Add buttons click events.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                callEvents.onCallHangUp();
            }
        });
        mute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                callEvents.onMute();
                // The activity is told first, then the flag flips and the icon follows it: dimmed
                // when off, unfiltered when on.
                isMute = !isMute;
                if (!isMute) {
                    mute.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);


                } else {
                    mute.getDrawable().clearColorFilter();
                }
            }
        });
        speaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                callEvents.onSpeaker();
                // Same toggle as mute: onSpeaker is called, then the flag flips, and the icon is
                // dimmed only when the speaker is off.
                isSpeaker = !isSpeaker;
                if (!isSpeaker) {
                    speaker.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);


                } else {
                    speaker.getDrawable().clearColorFilter();
                }
            }
        });
        scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
        return controlView;
    }

    @Override
    public void onStart() {
        super.onStart();

        boolean captureSliderEnabled = false;
        Bundle args = getArguments();
        if (args != null) {
            String roomId = args.getString("org.appspot.apprtc.ROOMID");
            // With arguments present, videoCallEnabled takes the VIDEO_CALL flag, or true when the
            // key is absent; without arguments it keeps its initial true.
            videoCallEnabled = args.getBoolean("org.appspot.apprtc.VIDEO_CALL", true);
            captureSliderEnabled = videoCallEnabled
                    && args.getBoolean("org.appsopt.apprtc.VIDEO_CAPTUREQUALITYSLIDER", false);
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (controlView == getView()) {
            controlView = null;
            tvCallerName = null;
            tvStopWatch = null;
            cancelButton = null;
            mute = null;
            speaker = null;
            stopWatch = null;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException unless the host activity implements OnCallEvents.
        callEvents = (OnCallEvents) activity;
    }

    /**
     * Must run between onCreateView and onDestroyView, because it reads controlView and speaker,
     * which are null outside that span.
     */
    public static void startStopWatch() {
        stopWatch = (Chronometer) controlView.findViewById(R.id.chrono);
        tvStopWatch = (TextView) controlView.findViewById(R.id.tvStopWatch);
        stopWatch.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // Elapsed whole seconds since the base. For 3725 seconds, 3725/3600 = 1 hour,
                // (3725/60)%60 = 2 minutes and 3725%60 = 5 seconds, giving 01:02:05.
                countUp = (SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000;
                String asText = String.format("%02d:%02d:%02d", countUp / 3600, (countUp / 60) % 60, countUp % 60);
                tvStopWatch.setText(asText);
            }
        });
        // Setting the base to the current elapsed time makes the display begin at 00:00:00.
        stopWatch.setBase(SystemClock.elapsedRealtime());
        stopWatch.start();
        // Two clicks call onSpeaker twice on the activity and leave isSpeaker and the icon tint
        // where they were.
        speaker.performClick();
        speaker.performClick();
    }
}
