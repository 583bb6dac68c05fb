/*
 * Shows the donation step screen: today's step count and progress markers, a seven-bar history
 * chart for a week, month or year, and a wallet balance that the user can donate from. Step
 * totals, the chosen timeline and the wallet balance are read from the "DONATION_MODULE" shared
 * preferences, and the chart bars from DatabaseManager step records. In onResume two broadcast
 * receivers are registered and every view is refreshed; onPause unregisters them, so the two calls
 * must stay paired. Timeline taps save the choice and redraw the chart, and the date arrows move
 * the displayed date that every chart query is keyed to. Donations are sent as a Volley JSON
 * request, and on success the remaining balance is written back to preferences and shown.
 */
package com.allafen.donation.ui.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.allafen.app.R;
import com.allafen.app.SocketChat.AppController;
import com.allafen.donation.db.DatabaseManager;
import com.allafen.donation.model.Steps;
import com.allafen.donation.ui.activity.TestActivity;
import com.allafen.donation.util.PhoneUtils;
import com.allafen.donation.util.Timeline;
import com.allafen.donation.util.Utils;
import com.allafen.donation.view.CurvedView;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StepFragment extends Fragment {
    private static final String TAG = StepFragment.class.getSimpleName();
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    public final static String MM_DD_YYYY = "MM/dd/yyyy";
    private static final String DATE_FORMAT = "d MMM yyyy";

    private String mParam1;
    private String mParam2;
    /**
     * Holds the wallet balance last parsed by getStepAmount; it is overwritten on each call.
     */
    private double amt = 0;
    /**
     * Amount typed in the donate dialog, kept so the asynchronous response handler can subtract it
     * from the wallet; donate-all does not set it.
     */
    private double inputAmt = 0;

    private CurvedView curvedView;
    private SimpleDateFormat sdf;
    private TextView mTimelineDate, tvWallet, mStepsCounter;
    private ImageView btnDateNext, btnDatePrevious;
    private Context context;
    private LinearLayout counterLayout, messageCounterLayout, timelineMonth, timelineWeek, timelineYear;
    private LinearLayout timeLineContainerLayout;

    private View rootView;
    private ProgressDialog progressBar;
    private Button btnDonate;
    private ImageView mIVStepsTimeline0;
    private ImageView mIVStepsTimeline2_5;
    private ImageView mIVStepsTimeline5;
    private ImageView mIVStepsTimeline7_5;
    private ImageView mIVStepsTimeline10;
    /**
     * Taps counted on the 10k marker, and a countdown that begins once more than five taps have
     * been counted; both persist across onResume calls because they are fields.
     */
    private int mStepCounterTap = 0;
    private int goForGold = 3;


    /**
     * Fired on the reset action: rereads STEP_COUNT from preferences, rather than any intent
     * extra, and redraws the counter, markers, chart, wallet and time-of-day background.
     */
    private BroadcastReceiver stepCounterResetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onRecieve :: donation step fragment stepCounterResetReceiver");
            updateStepCounterView(getStepsCountValue());
            updateStepsTimelineChart(getStepsCountValue());
            timeLineSelection(rootView, getTimelineSelection());
            updateAmountWallet();
            changeTimelineBackground();

        }
    };

    /**
     * {@link BroadcastReceiver} that receives step count updates.
     */
    private BroadcastReceiver stepCounterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onRecieve :: donation activity stepCounterReceiver");
            // The sensor flag is only logged; a missing "No_Of_Steps" extra defaults to 0, which
            // clears every progress marker.
            boolean hasStepSensor = intent.getBooleanExtra("isStepSensorPresent", false);
            Log.d(TAG, "hasStepSensor :: " + hasStepSensor);
            int noOfSteps = intent.getIntExtra("No_Of_Steps", 0);
            updateStepCounterView(noOfSteps);
            updateStepsTimelineChart(noOfSteps);
        }
    };

    public StepFragment() {
        // Required empty public constructor
    }
    /**
     * Packs both strings into the argument Bundle so the framework can recreate the fragment with
     * them; onCreate reads them back.
     */
    public static StepFragment newInstance(String param1, String param2) {
        StepFragment fragment = new StepFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

    }
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        final View mView = inflater.inflate(R.layout.fragment_step, container, false);

        // Must run before any DatabaseManager.getInstance call, including the chart queries that
        // timeLineSelection triggers further down.
        DatabaseManager.init(getActivity());
        sdf = new SimpleDateFormat(DATE_FORMAT);

        curvedView = (CurvedView) mView.findViewById(R.id.stepChart);
        mTimelineDate = (TextView) mView.findViewById(R.id.timeline_date);
        btnDateNext = (ImageView) mView.findViewById(R.id.btnDateNext);
        // Each arrow shifts the displayed date by one day and redraws the chart as WEEK, whatever
        // timeline is highlighted; the highlight itself is not changed.
        btnDateNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setNextDate();
                drawChart(mView, Timeline.WEEK);
            }
        });
        btnDatePrevious = (ImageView) mView.findViewById(R.id.btnDatePrevious);
        btnDatePrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setPreviousDate();
                drawChart(mView, Timeline.WEEK);
            }
        });
        btnDonate = (Button) mView.findViewById(R.id.donate);
        String donate = getResources().getString(R.string.donate);
        btnDonate.setText(donate);
        TextView walletAmount = (TextView) mView.findViewById(R.id.tv_lbl_angpao_wallet_amount);
        String wallet = getResources().getString(R.string.wallet_amount);
        walletAmount.setText(wallet);

        mTimelineDate = (TextView) mView.findViewById(R.id.timeline_date);
        tvWallet = (TextView) mView.findViewById(R.id.angpau);
        mStepsCounter = (TextView) mView.findViewById(R.id.counter);

        counterLayout = (LinearLayout) mView.findViewById(R.id.counterLayout);
        messageCounterLayout = (LinearLayout) mView.findViewById(R.id.counterMessageLayout);

        timeLineContainerLayout = (LinearLayout) mView.findViewById(R.id.timeline_container);

        timelineWeek = (LinearLayout) mView.findViewById(R.id.ll_week);
        // Each timeline tab highlights itself, redraws the chart and persists the choice so the
        // next onResume restores it.
        timelineWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timeLineSelection(mView, Timeline.WEEK.toString());
                saveTimelineSelection(Timeline.WEEK.toString());
            }
        });

        timelineMonth = (LinearLayout) mView.findViewById(R.id.ll_month);
        timelineMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timeLineSelection(mView, Timeline.MONTH.toString());
                saveTimelineSelection(Timeline.MONTH.toString());
            }
        });
        timelineYear = (LinearLayout) mView.findViewById(R.id.ll_year);
        timelineYear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timeLineSelection(mView, Timeline.YEAR.toString());
                saveTimelineSelection(Timeline.YEAR.toString());
            }
        });

        // Draws the initial chart from the saved timeline. The date label still holds its layout
        // text here, so getDateSet falls back to the current date if that text does not parse.
        timeLineSelection(mView, getTimelineSelection());

        mIVStepsTimeline0 = (ImageView) mView.findViewById(R.id.iv_step_timeline_0);
        mIVStepsTimeline2_5 = (ImageView) mView.findViewById(R.id.iv_step_timeline_2_5);
        mIVStepsTimeline5 = (ImageView) mView.findViewById(R.id.iv_step_timeline_5);
        mIVStepsTimeline7_5 = (ImageView) mView.findViewById(R.id.iv_step_timeline_7_5);
        mIVStepsTimeline10 = (ImageView) mView.findViewById(R.id.iv_step_timeline_10);


        // Kept for the receivers and onResume, which redraw through rootView rather than the local
        // view.
        this.rootView = mView;
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so updates arrive only while the fragment
        // is resumed; unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        getActivity().registerReceiver(stepCounterReceiver, new IntentFilter("com.allafen.donation.step_counter_action"));
        getActivity().registerReceiver(stepCounterResetReceiver, new IntentFilter("com.allafen.donation.step_counter_action_reset"));
        // With no step counter sensor, the counter is swapped for the no-sensor message; the rest
        // of the screen is still refreshed below.
        if(!hasStepSensor()) {
            counterLayout.setVisibility(View.GONE);
            messageCounterLayout.setVisibility(View.VISIBLE);
            TextView errorMessage = (TextView) messageCounterLayout.findViewById(R.id.tv_err_lbl_no_sensor);
            String msg = getResources().getString(R.string.no_sensor_msg);
            errorMessage.setText(msg);

        } else {
            counterLayout.setVisibility(View.VISIBLE);
            messageCounterLayout.setVisibility(View.GONE);
        }

        // Resets the displayed date to today on every resume, so any arrow navigation is lost.
        mTimelineDate.setText(getDateToday());
        updateStepCounterView(getStepsCountValue());
        updateStepsTimelineChart(getStepsCountValue());
        updateAmountWallet();
        timeLineSelection(rootView, getTimelineSelection());
        changeTimelineBackground();

        btnDonate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                donationDialog();
            }
        });

        // Loads every stored step record only to log it.
        List<Steps> allSteps = DatabaseManager.getInstance().getAllSteps();
        for (Steps s : allSteps) {
            Log.d(TAG,"ALL "+ s.toString() );
        }
        // Tap sequence: taps one to six only count; from the seventh, each tap toasts the
        // countdown and lowers it, so the tenth tap (countdown 0) opens TestActivity. The reset
        // sets the tap count to 0 and the countdown to 3, then both lines after it still run,
        // leaving tap count 1 and countdown 2, so later rounds need fewer taps.
        mIVStepsTimeline10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context ctx = AppController.getInstance().getApplicationContext();
                if(mStepCounterTap > 5) {
                    Toast.makeText(ctx, "Few more tap "+goForGold,
                            Toast.LENGTH_SHORT).show();
                    if(goForGold==0){
                        startActivity(new Intent( ctx, TestActivity.class ));
                        mStepCounterTap=0;
                        goForGold=3;
                    }
                    goForGold--;

                }
                mStepCounterTap++;

            }
        });

    }

    /**
     * Picks the night background with white bar labels for hours 0 to 5 and 18 to 23, and the day
     * background with black labels for hours 6 to 17. Hour 18 matches the night branch first, so
     * the last branch only takes 12 to 17.
     */
    private void changeTimelineBackground() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        Log.d(TAG, "TIMEOFDAY :: "+hour);

        if(hour >= 0 && hour < 6) {
            timeLineContainerLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.night_bg, null));
            barchartLabel("#FFFFFF");

        } else if(hour >= 18 && hour <= 23) {
            timeLineContainerLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.night_bg, null));
            barchartLabel("#FFFFFF");

        } else if(hour >=6 && hour < 12) {
            timeLineContainerLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.day_bg, null));
            barchartLabel("#000000");

        } else if(hour >= 12 && hour <=  18 ) {
            timeLineContainerLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.day_bg, null));
            barchartLabel("#000000");
        }
    }

    /**
     * Applies one parsed colour to all five bar chart axis labels; needs rootView, so it can only
     * run after onCreateView.
     */
    private void barchartLabel(String color) {
        TextView barchartLbl10 = (TextView) rootView.findViewById(R.id.barchart_lbl_10);
        barchartLbl10.setTextColor(Color.parseColor(color));

        TextView barchartLbl7_5 = (TextView) rootView.findViewById(R.id.barchart_lbl_7_5);
        barchartLbl7_5.setTextColor(Color.parseColor(color));

        TextView barchartLbl5 = (TextView) rootView.findViewById(R.id.barchart_lbl_5);
        barchartLbl5.setTextColor(Color.parseColor(color));

        TextView barchartLbl2_5 = (TextView) rootView.findViewById(R.id.barchart_lbl_2_5);
        barchartLbl2_5.setTextColor(Color.parseColor(color));

        TextView barchartLbl0 = (TextView) rootView.findViewById(R.id.barchart_lbl_0);
        barchartLbl0.setTextColor(Color.parseColor(color));
    }

    private void updateAmountWallet() {

        Log.d(TAG, "updateAmountWallet");
        // Half-even rounding to two places hides the binary expansion of the double-based
        // BigDecimal; for example, a stored "0.1" becomes 0.1000000000000000055511151231257827…
        // and shows as "0.10".
        setWalletAmountDisplay(getStepAmount().setScale(2,BigDecimal.ROUND_HALF_EVEN).toString());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Timeline.valueOf throws IllegalArgumentException for a name that is not a constant. A
     * constant with no case here, such as DAY, reaches default, which leaves all three tabs
     * unhighlighted and draws no chart.
     */
    private void timeLineSelection(View view, String selection) {
        Timeline time_line = Timeline.valueOf(selection);
        switch (time_line) {
            case WEEK:
                timelineWeek.setBackgroundResource(R.drawable.bg_timeline_week);
                timelineMonth.setBackgroundResource(0);
                timelineYear.setBackgroundResource(0);
                drawChart(view, time_line);
                break;
            case MONTH:
                timelineWeek.setBackgroundResource(0);
                timelineMonth.setBackgroundResource(R.drawable.bg_timeline_month);
                timelineYear.setBackgroundResource(0);
                drawChart(view, time_line);
                break;
            case YEAR:
                timelineWeek.setBackgroundResource(0);
                timelineMonth.setBackgroundResource(0);
                timelineYear.setBackgroundResource(R.drawable.bg_timeline_year);
                drawChart(view, time_line);
                break;

            default:
                timelineWeek.setBackgroundResource(R.drawable.bg_timeline_week);
                timelineWeek.setBackgroundResource(0);
                timelineMonth.setBackgroundResource(0);
                timelineYear.setBackgroundResource(0);
                break;
        }
    }

    /**
     * Writes synchronously with commit so the choice is stored before the next
     * getTimelineSelection read.
     */
    private void saveTimelineSelection(String time_line) {
        SharedPreferences sharedPreferencesMgr = AppController.getInstance().getSharedPreferencesMgr("DONATION_MODULE");
        SharedPreferences.Editor edit = sharedPreferencesMgr.edit();
        edit.putString("TIMELINE", time_line);
        edit.commit();

    }

    /**
     * Defaults to WEEK when nothing has been saved.
     */
    private String getTimelineSelection() {
        SharedPreferences sharedPreferencesMgr = AppController.getInstance().getSharedPreferencesMgr("DONATION_MODULE");
        String time_line = sharedPreferencesMgr.getString("TIMELINE", Timeline.WEEK.toString());
        return time_line;
    }

    @NonNull
    private BigDecimal getStepAmount() {
        amt = Double.parseDouble(AppController.getInstance()
                .getSharedPreferencesMgr("DONATION_MODULE")
                .getString("TOTAL_WALLET_AMOUNT", "0"));
        return new BigDecimal(amt);
    }

    /**
     * Zero width with weight 1 makes the seven columns added by drawChart share the container
     * width equally.
     */
    private LinearLayout getLinearLayout() {
        LinearLayout ll = new LinearLayout(getActivity());
        ll.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.weight = 1f;
        ll.setLayoutParams(lp);
        return ll;
    }

    /**
     * The step count comes from preferences, not the sensor, so it only reflects what the step
     * service last stored.
     */
    private int getStepsCountValue() {
        Log.d(TAG, "getStepsCountValue()");
        SharedPreferences sharedPreferencesMgr = AppController.getInstance().getSharedPreferencesMgr("DONATION_MODULE");
        Log.d(TAG, "STEP_COUNT >> "+sharedPreferencesMgr.getInt("STEP_COUNT", 0));
        int steps = sharedPreferencesMgr.getInt("STEP_COUNT", 0);
        return steps;
    }

    /**
     * Every marker is reset to its hollow image first, then filled cumulatively; each condition
     * reduces to a single lower bound (more than 0, at least 2500, 5000, 7500, 10000). For
     * example, 6000 steps fills the first three markers and leaves 7.5k and 10k hollow.
     */
    private void updateStepsTimelineChart(int stepsCount) {
        mIVStepsTimeline0.setImageResource(R.drawable.circle1);
        mIVStepsTimeline2_5.setImageResource(R.drawable.circle2);
        mIVStepsTimeline5.setImageResource(R.drawable.circle3);
        mIVStepsTimeline7_5.setImageResource(R.drawable.circle4);
        mIVStepsTimeline10.setImageResource(R.drawable.circle5);

        if((stepsCount > 0 && stepsCount < 2500) ||  stepsCount >= 2500) {
            mIVStepsTimeline0.setImageResource(R.drawable.circle_dot1);
        }
        if((stepsCount >= 2500 && stepsCount < 5000) ||  stepsCount >= 5000) {
            mIVStepsTimeline2_5.setImageResource(R.drawable.circle_dot2);
        }
        if((stepsCount >= 5000 && stepsCount < 7500) ||  stepsCount >= 7500) {
            mIVStepsTimeline5.setImageResource(R.drawable.circle_dot3);
        }
        if((stepsCount >= 7500 && stepsCount < 10000) || stepsCount >= 10000) {
            mIVStepsTimeline7_5.setImageResource(R.drawable.circle_dot4);
        }
        if(stepsCount >= 10000) {
            mIVStepsTimeline10.setImageResource(R.drawable.circle_dot5);
        }
    }


    /**
     * Both containers are cleared first so repeated redraws do not stack. Bars and legends are
     * added in the same order, k = 1 to 7, so each legend sits under its bar.
     */
    private void drawChart(View view, Timeline timeline) {

        LinearLayout barContainer = (LinearLayout) view.findViewById(R.id.barchartContainer);
        LinearLayout legendContainer = (LinearLayout) view.findViewById(R.id.legend);
        barContainer.removeAllViews();
        legendContainer.removeAllViews();
        for(int k=1; k<=7; k++) {
            String lblLegend = getLegend(timeline, k);
            int range = getBarChartRange(timeline, k);
            View barView = new View(getActivity());
            barView.setBackgroundResource(R.color.white_less);
            // Bar width is a fixed 20 and the height is the scaled total from getBarChartRange;
            // both are raw pixels, e.g. 8000 steps in a week view gives an 80 px bar.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(20, range);
            params.gravity = Gravity.CENTER;
            barView.setLayoutParams(params);

            LinearLayout barLayout = getLinearLayout();
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) barLayout.getLayoutParams();
            lp.gravity = Gravity.BOTTOM;
            lp.setMargins(0, 0, 0, 5);
            barLayout.addView(barView);
            barContainer.addView(barLayout);

            LinearLayout legendLayout = getLinearLayout();
            LinearLayout.LayoutParams lp_legend = (LinearLayout.LayoutParams) legendLayout.getLayoutParams();
            lp_legend.gravity = Gravity.CENTER;

            TextView legendText = new TextView(getActivity());
            legendText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams txtParam = (LinearLayout.LayoutParams) legendText.getLayoutParams();
            legendText.setText(lblLegend);

            legendText.setTextColor(Color.parseColor("#F25A2B"));
            legendText.setTextSize(12);
            txtParam.setMargins(2, 2, 2, 2);

            legendLayout.addView(legendText);
            legendContainer.addView(legendLayout);
        }
    }

    /**
     * Parses the displayed date with the "d MMM yyyy" format; if the label does not parse, it uses
     * Utils.getCurrentDateInstance instead.
     */
    private Date getDateSet() {
        Date myDate;
        try {
            myDate = sdf.parse(mTimelineDate.getText().toString());
        } catch (ParseException e) {
            Log.d(TAG, e.getMessage());
            Calendar calendar = Utils.getCurrentDateInstance();
            myDate = calendar.getTime();
        }
        return myDate;
    }

    /**
     * Offset d = 7 - index runs from 6 to 0 over the seven bars, and is passed to
     * Utils.getSystemDateTime along with the displayed date. WEEK sums one day's records and
     * divides by 100. MONTH and YEAR widen that date to its whole month or year, then divide by
     * 1000 or 10000. Integer division truncates, so 999 steps in a month gives height 0.
     */
    private int getBarChartRange(Timeline time, int index) {
        int d = 7 - index;
        try {
            if(time == Timeline.WEEK) {
                // The "MMddyyyy" key with no separators is what getStepsByDate receives here,
                // unlike the MM/dd/yyyy format that the month and year branches parse back.
                String date = Utils.getSystemDateTime("MMddyyyy", getDateSet(), Calendar.DATE, d);
                Log.d(TAG, "date >>"+date);
                List<Steps> steps = DatabaseManager.getInstance().getStepsByDate(date);
                int total = 0;
                if (steps == null) {
                    return total;
                } else {
                    for (Steps step : steps) {
                        total += step.getNoOfsteps();
                    }
                }
                return total/100;
            } else if (Timeline.MONTH == time) {
                int total = 0;
                String date = Utils.getSystemDateTime(MM_DD_YYYY, getDateSet(), Calendar.MONTH, d);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(Utils.getDateFormat(MM_DD_YYYY).parse(date));
                // Uses the actual minimum and maximum day so the range covers exactly that month,
                // including 28-, 29- and 30-day months.
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
                Date startDt = calendar.getTime();
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                Date endDt = calendar.getTime();
                List<Steps> steps = DatabaseManager.getInstance().getNoOfStepByBetweenDates(startDt,
                        endDt);
                // A null list skips the return and falls through to the final return 0.
                if (steps != null) {
                    for (Steps step : steps) {
                        total += step.getNoOfsteps();
                    }
                    return (total/1000);
                }
            } else if (Timeline.YEAR == time) {
                int total = 0;
                String date = Utils.getSystemDateTime(MM_DD_YYYY, getDateSet(), Calendar.YEAR, d);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(Utils.getDateFormat(MM_DD_YYYY).parse(date));
                // Same idea for the whole year: first and last actual day of year, so leap years
                // span 366 days.
                calendar.set(Calendar.DAY_OF_YEAR, calendar.getActualMinimum(Calendar.DAY_OF_YEAR));
                Date startDt = calendar.getTime();
                calendar.set(Calendar.DAY_OF_YEAR, calendar.getActualMaximum(Calendar.DAY_OF_YEAR));
                Date endDt = calendar.getTime();
                List<Steps> steps = DatabaseManager.getInstance().getNoOfStepByBetweenDates(startDt,
                        endDt);
                if (steps != null) {
                    for (Steps step : steps) {
                        total += step.getNoOfsteps();
                    }
                    return total/10000;
                }
            }

        } catch (ParseException e) {
            Log.d(TAG, ">>"+e.getMessage());
        }
        // Reached on a ParseException, on null month or year results, and for any timeline without
        // a branch.
        return 0;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver( stepCounterReceiver );
        getActivity().unregisterReceiver( stepCounterResetReceiver );
    }
    /**
     * Uses the same d = 7 - index offset as getBarChartRange so each label names its bar's period;
     * WEEK labels are short day names, MONTH short month names, YEAR four-digit years. Any other
     * timeline gives an empty label.
     */
    private String getLegend(Timeline timeline, int index) {
        int d = 7 - index;
        if(Timeline.DAY == timeline)
            return Utils.getSystemDateTime("dd/MM", getDateSet(), Calendar.DATE, d);
        else if(Timeline.WEEK == timeline)
            return Utils.getSystemDateTime("EEE", getDateSet(), Calendar.DAY_OF_WEEK, d);
        else if(Timeline.MONTH == timeline)
            return Utils.getSystemDateTime("MMM", getDateSet(), Calendar.MONTH, d);
        else if(Timeline.YEAR == timeline)
            return Utils.getSystemDateTime("yyyy", getDateSet(), Calendar.YEAR, d);

        return "";
    }

    /**
     * Round-trips through the label text. If that text does not parse, the error is only logged
     * and the date stays as it was.
     */
    private void setPreviousDate() {
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(sdf.parse(mTimelineDate.getText().toString()));
            c.add(Calendar.DATE, -1); //number of days to add
            mTimelineDate.setText(sdf.format(c.getTime()));
        } catch (ParseException e) {
            Log.d(TAG,"ERROR {} "+ e.getMessage());
        }

    }

    private String getDateToday() {
        Calendar c = Calendar.getInstance();
        return sdf.format(c.getTime());
    }

    private void setNextDate() {
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(sdf.parse(mTimelineDate.getText().toString()));
            c.add(Calendar.DATE, 1); //number of days to add
            mTimelineDate.setText(sdf.format(c.getTime()));
        } catch (ParseException e) {
            Log.d(TAG,"ERROR {} "+ e.getMessage());
        }

    }

    /**
     * Thousands are grouped with the default locale's separator, e.g. 12345 becomes "12,345". The
     * curved view gets counter/55 with integer division, so 5500 steps gives 100.
     */
    private void updateStepCounterView(int counter) {
        DecimalFormat df = new DecimalFormat("###,###");
        curvedView.invalidate();
        mStepsCounter.setText(String.format(getString(R.string.no_of_steps), df.format(counter)));
        curvedView.setAverageWalk(counter/55);
        curvedView.refreshDrawableState();
    }


    /**
     * The balance is read once, when the dialog opens, and every button checks against that
     * snapshot.
     */
    private void donationDialog() {
        final BigDecimal amount = getStepAmount();
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.custom_input_dialog, null);
        alertBuilder.setView(dialogView);
        final EditText edt = (EditText) dialogView.findViewById(R.id.donatingAmt);
        final TextView tvAmount  = (TextView) dialogView.findViewById(R.id.amount);
        Button btnDonate = (Button) dialogView.findViewById(R.id.donate);
        Button btnDonateAll = (Button) dialogView.findViewById(R.id.donateAll);
        Button btnDonateCancel = (Button) dialogView.findViewById(R.id.donateCancel);
        final AlertDialog dialog = alertBuilder.create();
        SeekBar mSbDonation = (SeekBar) dialogView.findViewById(R.id.sbDonationAmt);

        mSbDonation.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // SeekBar progress maps to amount in tenths, e.g. progress 25 puts "2.5" in the
                // field and shows "2.50".
                double range = (double) progress/10;
                edt.setText(String.valueOf(range));
                tvAmount.setText(String.format(getResources().getString(R.string.wallet_amount_display),
                        new BigDecimal(range).setScale(2,BigDecimal.ROUND_HALF_EVEN).toString()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Donate-all sends the whole snapshot balance; on success the handler stores 0 regardless
        // of inputAmt.
        btnDonateAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("msisdn", PhoneUtils.getPhoneNumber(getContext()));
                params.put("amount", amount);
                // The date is sent as Date.toString text in the device's default time zone.
                params.put("date", new Date().toString());
                params.put("donateTo", "Juan Dela Cruz");
                makeRequest(params, true);
                progressBar = new ProgressDialog(getActivity());
                progressBar.setMessage("Donating...");
                progressBar.show();
                dialog.dismiss();
            }
        });

        btnDonate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field is ignored silently; other non-numeric text makes parseDouble
                // throw NumberFormatException.
                if (edt.getText().length() == 0) return;
                Double donatingAmt = Double.parseDouble(edt.getText().toString());
                // Only amounts up to the snapshot balance are sent; a larger amount shows a toast
                // and leaves the dialog open.
                if(amount.doubleValue() >= donatingAmt) {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("msisdn", PhoneUtils.getPhoneNumber(getContext()));
                    params.put("amount", donatingAmt);
                    params.put("date", new Date().toString());
                    params.put("donateTo", "Juan Dela Cruz");
                    inputAmt = donatingAmt;
                    // makeRequest runs before progressBar is assigned; this works because Volley
                    // delivers responses on the main thread, after this click handler has
                    // returned.
                    makeRequest(params, false);
                    progressBar = new ProgressDialog(getActivity());
                    progressBar.setMessage("Donating...");
                    progressBar.show();
                    dialog.dismiss();
                } else {
                    Toast.makeText(getActivity(), "Isufficient funds", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnDonateCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    private void makeRequest(Map<String, Object> params, final boolean isDonateAll) {
        String url = "http://203.0.113.10:9000/api/allafen/donation/donate";
        // The map becomes the JSON body; with a body and no method argument, JsonObjectRequest
        // sends a POST.
        JSONObject paramObj = new JSONObject(params);
        Log.d(TAG, paramObj.toString());
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, paramObj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("Response", response.toString());

                        progressBar.dismiss();
                        try {
                            Log.d(TAG, "inputAmt :: "+inputAmt);
                            BigDecimal amt = new BigDecimal(0);
                            BigDecimal amount = new BigDecimal(0);
                            // For a partial donation, the new balance is the balance read at
                            // response time minus inputAmt, e.g. 10.00 - 2.5 = 7.5. For donate-all
                            // it stays 0.
                            if(!isDonateAll) {
                                amt = getStepAmount();
                                double remainAmt = amt.doubleValue() - inputAmt;
                                amount = new BigDecimal(remainAmt);
                            }
                            Log.d(TAG, "amount :: "+amount);
                            // store the remaining wallet amount and update UI
                            SharedPreferences sharedPreferencesMgr = AppController.getInstance()
                                    .getSharedPreferencesMgr("DONATION_MODULE");
                            SharedPreferences.Editor editor = sharedPreferencesMgr.edit();
                            // Stored as the plain BigDecimal string of a double, which may carry a
                            // long binary expansion; getStepAmount parses it back, and display
                            // rounds it to two places.
                            editor.putString("TOTAL_WALLET_AMOUNT", amount.toString());
                            editor.commit();
                            // The balance is saved before this check, so it persists even if the
                            // fragment left the screen while the request was in flight; only the
                            // UI updates are skipped.
                            if (!isAdded()) return;
                            setWalletAmountDisplay(amount.setScale(2,BigDecimal.ROUND_HALF_EVEN).toString());
                            // A response without a "Message" field throws JSONException, and that
                            // message is shown as a toast instead.
                            String msg = response.getString("Message");
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On any network or HTTP error the stored balance is left unchanged.
                        progressBar.dismiss();
                        Toast.makeText(AppController.getInstance(), "Server is not responding", Toast.LENGTH_SHORT).show();
                    }
                }
        );
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);

    }


    private void setWalletAmountDisplay(String amt) {
        Log.d(TAG, "setWalletAmountDisplay("+amt+")");
        // Formats the string resource with the already rounded amount text; tvWallet must have
        // been bound in onCreateView.
        String rsAmount = String.format(getResources().getString(R.string.wallet_amount_display), amt);
        tvWallet.setText(rsAmount);
    }


    /**
     * Checks only for a default TYPE_STEP_COUNTER sensor, using the application context from
     * AppController.
     */
    private boolean hasStepSensor() {
        SensorManager mSensorManager = (SensorManager) AppController.getInstance().getSystemService(Context.SENSOR_SERVICE);
        Sensor stepCounterSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (stepCounterSensor != null) {
            return true;
        } else {
            return false;
        }
    }

}
