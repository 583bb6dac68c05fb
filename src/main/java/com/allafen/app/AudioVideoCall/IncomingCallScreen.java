/*
 * Shows a full-screen incoming-call prompt that wakes the device and appears over the lock screen,
 * rings the default ringtone, looks up the caller in the local contacts document and logs the call
 * as soon as it opens. The screen closes when the user taps accept or reject (sent on through
 * CallingApis), or when an Otto bus message named CallEvent2 reports Accept or Reject. It also
 * closes after 15 seconds without an accept, but only when the session says the app had been
 * killed. onCreate must read the intent extras and the contact lookup before setupView and
 * addNewCall, which both read them.
 */
package com.allafen.app.AudioVideoCall;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.allafen.app.Database.CouchDbController;
import com.allafen.app.R;
import com.allafen.app.SocketChat.AppController;
import com.allafen.app.Utilities.BaseActivity;
import com.allafen.app.Utilities.SessionManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class IncomingCallScreen extends BaseActivity implements
        View.OnClickListener {
    TextView tvCallerName, tvAudioVideoCall;
    ImageView btAcceptCall, btRejectCall, userImage;
    /**
     * These are filled from the intent extras "call_id", "call_from" and "callType", and stay null
     * when the intent has no extras.
     */
    String call_id, caller_id, user_id, callType;
    /**
     * These only track the toggle state of the mute and speaker buttons for their tint; no other
     * code in this class reads them.
     */
    boolean isMute = false;
    boolean isSpeaker = false;
    ImageButton speaker, mute;

    static MediaPlayer mp;
    Bus bus = AppController.getBus();
    CouchDbController db = AppController.getInstance().getDbController();
    /**
     * Holds the call-log entry that addNewCall builds and passes to db.addNewCall.
     */
    Map<String, String> miscallItem = new HashMap<>();
    /**
     * timer runs 60 seconds and only shows a toast; killedTimer is created only when the session
     * reports the app was killed, so it can be null.
     */
    CountDownTimer timer, killedTimer;
    Map<String, String> myUserDetail;
    Ringtone ringtone;
    /**
     * Set to the opening time in the pattern "yyyy-MM-dd HH:mm:ss z", set again by addNewCall, and
     * parsed back in onClick.
     */
    String currentDateTimeString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incoming_new);
        Window window = getWindow();
        // Together these flags let the prompt appear above the keyguard, turn the display on and
        // keep it on while ringing.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // date time
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        currentDateTimeString = df3.format(c.getTime());
        if (SessionManager.getInstance(this).getApplicationIsKilled()) {
            killedTimer = new CountDownTimer(15000, 1000) {
                public void onTick(long millisUntilFinished) {
                }

                // Finishes only if accept has not been tapped by the time the 15 seconds are up.
                public void onFinish() {
                    if (!isAcceptClicked) {
                        Toast.makeText(IncomingCallScreen.this, "Timeout", Toast.LENGTH_LONG).show();
                        finish();
                    }
                }
            };
            killedTimer.start();
        }
        // The buttons found here exist only after setContentView above.
        setupSpeakerMute();
        tvCallerName = (TextView) findViewById(R.id.tvCallerName);
        tvAudioVideoCall = (TextView) findViewById(R.id.tvAudioVideoCall);
        btAcceptCall = (ImageView) findViewById(R.id.btAcceptCall);
        btAcceptCall.setOnClickListener(this);
        btRejectCall = (ImageView) findViewById(R.id.btRejectCall);
        btRejectCall.setOnClickListener(this);
        userImage = (ImageView) findViewById(R.id.userImage);
        // Registered early so getMessage can receive CallEvent2 while the screen is up; onDestroy
        // unregisters.
        bus.register(this);
        CallingApis.checkForLiveCall(this);
        user_id = getSharedPreferences("global_settings", MODE_PRIVATE)
                .getString("userId", "");
        if (getIntent().getExtras() != null) {
            call_id = getIntent().getExtras().getString("call_id", "");
            caller_id = getIntent().getExtras().getString("call_from", "");
            callType = getIntent().getExtras().getString("callType", "");
        }
        // The lookup uses the contacts document id from AppController when one is set, otherwise
        // the chat document from the session. The result may be null, and every later reader
        // checks for that.
        if (AppController.getInstance().getContactsDocId()!= null)
            myUserDetail = db.userNameWithNumber(AppController.getInstance().getContactsDocId(), caller_id);
        else
            myUserDetail = db.userNameWithNumber(SessionManager.getInstance(this).getChatDoc(), caller_id);
        if (myUserDetail != null && myUserDetail.get("contactPicUrl")!= null) {
            String image = myUserDetail.get("contactPicUrl");
            // A placeholder shows until the picture loads; setResource then wraps the bitmap in a
            // circular drawable.
            Glide.with(this).load(image).asBitmap().fitCenter().placeholder(R.mipmap.chat_attachment_profile_default_image_frame).into(new BitmapImageViewTarget(userImage) {
                @Override
                protected void setResource(Bitmap resource) {
                    RoundedBitmapDrawable circularBitmapDrawable =
                            RoundedBitmapDrawableFactory.create(getResources(), resource);
                    circularBitmapDrawable.setCircular(true);
                    userImage.setImageDrawable(circularBitmapDrawable);
                }
            });
        }
        // If getting or playing the ringtone throws, the error is printed and the screen still
        // opens without sound.
        try {
            Uri notification = RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
            ringtone.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
        setupView();
        // Unlike killedTimer, this timer only shows a toast and does not close the screen.
        timer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                Toast.makeText(IncomingCallScreen.this, "Timeout", Toast.LENGTH_LONG).show();
            }
        };
        timer.start();
        // miss call
        addNewCall();
    }

    /**
     * Both buttons start tinted with 0x77000000 using SRC_ATOP. Each tap flips the flag, and
     * clearing the tint marks the button as on. For example, the first tap on mute sets isMute
     * true and clears the tint; the next tap restores it.
     */
    private void setupSpeakerMute() {
        speaker = (ImageButton) findViewById(R.id.speaker);
        mute = (ImageButton) findViewById(R.id.mute);
        speaker.getDrawable().clearColorFilter();
        speaker.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
        mute.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
        mute.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                isMute = !isMute;
                if (!isMute) {
                    mute.getDrawable().setColorFilter(0x77000000,
                            PorterDuff.Mode.SRC_ATOP);
                } else {

                    mute.getDrawable().clearColorFilter();
                }
            }
        });
        speaker.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                isSpeaker = !isSpeaker;
                if (!isSpeaker) {
                    speaker.getDrawable().setColorFilter(0x77000000,
                            PorterDuff.Mode.SRC_ATOP);
                } else {
                    speaker.getDrawable().clearColorFilter();
                }
            }
        });
    }

    private void setupView() {
        if (myUserDetail != null) {
            if (myUserDetail.get("contactName")!= null) {
                tvCallerName.setText(myUserDetail.get("contactName"));
            } else {
                // With no contact name, the caller is shown as the first two characters of
                // caller_id plus six asterisks, so "9876543210" becomes "98******".
                String maskMobileNumber = (caller_id.substring(0, 2)) + "******";
                tvCallerName.setText(maskMobileNumber);
            }
        } else {
            String maskMobileNumber = (caller_id.substring(0, 2)) + "******";
            tvCallerName.setText(maskMobileNumber);
        }
        // "0" shows Audio Call and any other value shows Video Call.
        if (callType.contentEquals("0")) {
            tvAudioVideoCall.setText("Audio Call");
        } else {
            tvAudioVideoCall.setText("Video Call");
        }

    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the incoming call screen is shown.
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // These calls share a try, so a failure in any one cannot skip bus.unregister below.
        try {
            timer.cancel();
            if (killedTimer != null)
                killedTimer.cancel();
            ringtone.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        bus.unregister(this);

    }

    /**
     * Set only by the accept tap and read by killedTimer's onFinish.
     */
    private boolean isAcceptClicked = false;

    @Override
    public void onClick(View view) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        Date date = null;
        try {
            date = df.parse(currentDateTimeString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        date.getTime();

        switch (view.getId()) {
            case R.id.btAcceptCall:
                // Accept tells the caller, opens the call with the same type and ids, then
                // finishes; the ringtone is stopped in onDestroy.
                isAcceptClicked = true;
                CallingApis.sendCallEvent(this, "Accept", caller_id, call_id);
                CallingApis.startCall(this, callType, call_id, caller_id);
                finish();
                break;
            case R.id.btRejectCall:
                // Reject tells the caller, stops the ringtone at once, then finishes.
                CallingApis.sendCallEvent(this, "Reject", caller_id, call_id);
                try {
                    ringtone.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * Otto calls this for each JSONObject posted on the bus while the screen is registered, and
     * only eventName CallEvent2 is acted on. Accept opens the call. Reject sends an end event,
     * stops the ringtone and finishes. If a key is missing, the JSONException is caught and
     * printed, and the screen stays open.
     */
    @Subscribe
    public void getMessage(JSONObject object) {
        try {
            if (object.getString("eventName").contentEquals("CallEvent2")) {
                String status = object.getString("status");
                if (status.contentEquals("Accept")) {
                    CallingApis.startCall(this, callType, call_id, caller_id);
                    finish();
                } else if (status.contentEquals("Reject")) {
                    CallingApis.sendCallEndEvent(this, caller_id, call_id);
                    ringtone.stop();
                    finish();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The call is logged as soon as the screen opens, before any answer, with receive_called set
     * to "true", so the call log shows it with the incoming-call icon.
     */
    private void addNewCall() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        currentDateTimeString = df3.format(c.getTime());

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        Date date = null;
        try {
            date = df.parse(currentDateTimeString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The epoch comes from the string, which has whole-second precision, so the entry id is in
        // milliseconds and always ends in 000.
        long epoch = date.getTime();
        // Name and picture are added only when a contact was found, and either value may still be
        // null.
        if (myUserDetail != null) {
            miscallItem.put("to_from", myUserDetail.get("contactName"));
            miscallItem.put("pictureUrl",myUserDetail.get("contactPicUrl"));

        }

        miscallItem.put("Phonenumber", caller_id);
        miscallItem.put("time", currentDateTimeString);
        miscallItem.put("receive_called", "true");
        miscallItem.put("id", String.valueOf(epoch));
        // "1" is logged as a video call; any other value is logged as an audio call.
        if (callType.equals("1"))
            miscallItem.put("call_type", "VIDEO CALL");
        else
            miscallItem.put("call_type", "AUDIO CALL");

        // The entry is stored in the call document whose id AppController holds.
        db.addNewCall(AppController.getInstance().getCallDocId(), miscallItem);
    }

}
