/*
 * Fills a RecyclerView with the call log. Each CallModel row shows its name, call type, round
 * picture, an incoming or outgoing icon, and a time label that names the weekday for calls in the
 * current week and the date otherwise. When the device is online, tapping a row's call button
 * opens a dialog offering an audio or video call back. The chosen button starts the call through
 * CallingApis, sets Common.callerName and stores a new outgoing entry in the call document. The
 * context passed in must be an Activity, because the click handler casts it to run on the UI
 * thread.
 */
package com.allafen.app.AudioVideoCall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.allafen.app.Database.CouchDbController;
import com.allafen.app.R;
import com.allafen.app.SocketChat.AppController;
import com.allafen.app.Utilities.Common;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CallAdapter extends RecyclerView.Adapter<CallAdapter.MyViewHolder> {

    /**
     * Used for resources, assets, Glide, dialogs and runOnUiThread; the click path casts it to
     * Activity.
     */
    private Context mcontext;
    /**
     * Kept as the reference passed in; getItemCount reads its size on each call.
     */
    private List<CallModel> callList;
    private CouchDbController db = AppController.getInstance().getDbController();
    /**
     * Written when a call button is tapped and read when a dialog button is pressed, so it holds
     * the time of the latest tap on any row.
     */
    private String currentDateTimeString;
    private Drawable statusIcon;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView name, timeingcall;
        public TextView call_type;
        public ImageView Image;
        public ImageView status, Statuscall;
        public RelativeLayout newMessageDatecall;

        public MyViewHolder(View view) {
            super(view);
            Image = (ImageView) view.findViewById(R.id.userImage);
            name = (TextView) view.findViewById(R.id.usernamecall);
            status = (ImageView) view.findViewById(R.id.callStatus);
            Statuscall = (ImageView) view.findViewById(R.id.Statuscall);
            timeingcall = (TextView) view.findViewById(R.id.timeingcall);
            newMessageDatecall = (RelativeLayout) view.findViewById(R.id.newMessageDatecall);
            call_type=(TextView) view.findViewById(R.id.call_type);
        }
    }


    public CallAdapter(Context activity, List<CallModel> callList) {
        this.mcontext = activity;
        this.callList = callList;

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.miscallsingleitem, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {

        // A null entry binds nothing, so the row keeps whatever its views already hold.
        final CallModel call = callList.get(position);
        if (call != null) {

            holder.name.setText(call.getToFrom());
            // The stored call type is shown after a dash and a space.
            holder.call_type.setText("- " + call.getCallType());

            // The font is read from assets on every bind.
            Typeface face = Typeface.createFromAsset(mcontext.getAssets(),
                    "fonts/Roboto-Medium.ttf");
            holder.name.setTypeface(face);
            holder.name.setTextColor(Color.parseColor("#252525"));

            // Both branches issue the same Glide request and round the result into a circle; the
            // placeholder shows until a bitmap arrives.
            if (call.getPictureUrl()!=null && !call.getPictureUrl().isEmpty()) {

                Glide.with(mcontext).load(call.getPictureUrl()).asBitmap().fitCenter().placeholder
                        (R.mipmap.chat_attachment_profile_default_image_frame).into(new BitmapImageViewTarget(holder.Image) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(mcontext.getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        holder.Image.setImageDrawable(circularBitmapDrawable);
                    }
                });
            } else {

                Glide.with(mcontext).load(call.getPictureUrl()).asBitmap().fitCenter().placeholder
                        (R.mipmap.chat_attachment_profile_default_image_frame).into(new BitmapImageViewTarget(holder.Image) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(mcontext.getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        holder.Image.setImageDrawable(circularBitmapDrawable);
                    }
                });
            }


            // receive_called is stored as the string "true" for a received call; any other value
            // (a call made from this log stores "false") shows the outgoing icon.
            if (call.getReceiveCalled().equals("true")) {
                statusIcon = ContextCompat.getDrawable(mcontext, R.drawable.call_incoming_call_icon);
                holder.status.setImageDrawable(statusIcon);
            } else {

                statusIcon = ContextCompat.getDrawable(mcontext, R.drawable.call_outgoing_call_icon);
                holder.status.setImageDrawable(statusIcon);

            }

            // The stored time must hold a date and a time separated by a space, as in the
            // "yyyy-MM-dd HH:mm:ss z" text written by the click handler below; without a space,
            // mydate[1] does not exist.
            String[] mydate = call.getTime().split(" ");
            // convert24to12hourformat reads only the leading hours and minutes, so "14:05:30"
            // becomes "2:05 PM".
            String last = convert24to12hourformat(mydate[1]);
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            Date date = null;
            boolean issameweek = false;
            try {
                date = format.parse(mydate[0]);
                // A date in the current calendar week gets a weekday name; any other date is shown
                // as its yyyy-MM-dd text.
                issameweek = isDateInCurrentWeek(date);
                final Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                String[] days = mcontext.getResources().getStringArray(R.array.days);
                String day;

                // DAY_OF_WEEK runs from 1 (Sunday) to 7. Values 1 to 6 index the days array minus
                // one; 7 uses days[6].
                if (calendar.get(Calendar.DAY_OF_WEEK) <= 6) {
                    day = days[calendar.get(Calendar.DAY_OF_WEEK) - 1];
                } else {
                    day = days[6];
                }
                if (issameweek) {

                    // The weekday and time are joined by a comma and two spaces, so the label ends
                    // in ",  2:05 PM" for a 14:05 call.
                    holder.timeingcall.setText(day + ",  " + last);
                } else {


                    holder.timeingcall.setText(mydate[0] + " " + last);
                }


            } catch (ParseException e) {
                // Unparseable date: leave the time label unchanged
            }


            holder.newMessageDatecall.setOnClickListener(new View.OnClickListener(){



                @Override
                public void onClick(View v) {

                }
            });



            holder.Statuscall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Built fresh on each tap and filled only by whichever dialog button is
                    // pressed.
                    final Map<String, String> miscallItem = new HashMap<String, String>();


                    AlertDialog.Builder builder;
                    // On Lollipop and later the dialog uses the Material light alert theme.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(mcontext, android.R.style.Theme_Material_Light_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(mcontext);
                    }
                    builder.setTitle(mcontext.getResources().getString(R.string.Start_Call));
                    Long epoch;
                    Calendar c = Calendar.getInstance();
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
                   // Formats now with seconds and zone, then parses it back below. The round trip
                   // drops milliseconds, so the id becomes the current time in milliseconds with
                   // its last three digits zero.
                   currentDateTimeString = df.format(c.getTime());

                    SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
                    Date date = null;
                    try {
                        date = df2.parse(currentDateTimeString);
                    } catch (ParseException e1) {
                        e1.printStackTrace();
                    }
                    epoch = date.getTime();

                    builder.setMessage(mcontext.getResources().getString(R.string.Start_Audio_Video_call));
                    builder.setPositiveButton(mcontext.getResources().getString(R.string.AudioCall), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {


                            miscallItem.put("Phonenumber", call.getNumber());
                            miscallItem.put("to_from", call.getToFrom());
                            // The entry records an outgoing call stamped with the tap time, in the
                            // same text format that onBindViewHolder splits on spaces.
                            miscallItem.put("time", currentDateTimeString);
                            miscallItem.put("pictureUrl", call.getPictureUrl());
                            miscallItem.put("receive_called", "false");
                            miscallItem.put("id", String.valueOf(epoch));
                            miscallItem.put("call_type", mcontext.getResources().getString(R.string.AudioCall));


                            // Audio passes "0" to initiateCall and video passes "1".
                            // Common.callerName receives the row's name, which AudioCallFragment
                            // shows when the caller id is the user's own number.
                            CallingApis.initiateCall(mcontext, call.getNumber(), "0");
                            Common.callerName = call.getToFrom();
                            // Saves the entry under the app's call document id.
                            db.addNewCall(AppController.getInstance().getCallDocId(), miscallItem);

                        }
                    });
                    builder.setNegativeButton(mcontext.getResources().getString(R.string.VideoCall), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            miscallItem.put("Phonenumber", call.getNumber());
                            miscallItem.put("to_from", call.getToFrom());
                            miscallItem.put("time", currentDateTimeString);
                            miscallItem.put("pictureUrl", call.getPictureUrl());
                            miscallItem.put("receive_called", "false");
                            miscallItem.put("id", String.valueOf(epoch));
                            miscallItem.put("call_type", mcontext.getResources().getString(R.string.VideoCall));


                            CallingApis.initiateCall(mcontext, call.getNumber(), "1");
                            Common.callerName = call.getToFrom();
                            db.addNewCall(AppController.getInstance().getCallDocId(), miscallItem);


                        }
                    });

                    ConnectivityManager conMgr = (ConnectivityManager)
                            mcontext.getSystemService(Context.CONNECTIVITY_SERVICE);
                    // The dialog is shown only when there is an active network that is both
                    // available and connected; otherwise a long toast reports no connection.
                    if (conMgr.getActiveNetworkInfo() != null
                            && conMgr.getActiveNetworkInfo().isAvailable()
                            && conMgr.getActiveNetworkInfo().isConnected()) {

                        ((Activity) mcontext).runOnUiThread(new Runnable() {
                            public void run() {
                                builder.show();
                            }
                        });


                    } else {
                        ((Activity) mcontext).runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(mcontext, mcontext.getResources().getString(R.string.No_Internet_Connection_Available), Toast.LENGTH_LONG).show();
                            }
                        });

                    }


                }

            });


        }

    }

    @Override
    public int getItemCount() {
        // callList must not be null.
        return callList.size();
    }

    /**
     * Parses the leading H:mm of the text and reformats it as h:mm a with the default locale's
     * AM/PM markers, so "9:07" gives "9:07 AM" and "21:07" gives "9:07 PM". Returns null when the
     * text does not start with hours and minutes.
     */
    public String convert24to12hourformat(String d) {
        SimpleDateFormat sdf = null;
        Date dateObj = null;
        String datein12hour = null;
        try {
            sdf = new SimpleDateFormat("H:mm");
            dateObj = sdf.parse(d);
            datein12hour = new SimpleDateFormat("h:mm a").format(dateObj);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return datein12hour;
    }

    /**
     * True only when the date falls in the same WEEK_OF_YEAR and YEAR as now, both taken from
     * default-locale calendars, so the day a week starts on follows the device locale.
     */
    public static boolean isDateInCurrentWeek(Date date) {
        Calendar currentCalendar = Calendar.getInstance();
        int week = currentCalendar.get(Calendar.WEEK_OF_YEAR);
        int year = currentCalendar.get(Calendar.YEAR);
        Calendar targetCalendar = Calendar.getInstance();
        targetCalendar.setTime(date);
        int targetWeek = targetCalendar.get(Calendar.WEEK_OF_YEAR);
        int targetYear = targetCalendar.get(Calendar.YEAR);
        return week == targetWeek && year == targetYear;
    }

}
