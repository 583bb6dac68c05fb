/*
 * Settles the counted steps on each broadcast: it reads the STEP_COUNT built up in the
 * DONATION_MODULE preferences. When that count is above 10000, it draws a random reward, saves it
 * as a Wallet row, adds it to the stored wallet total and broadcasts a notification request. On
 * every run it then saves a Steps row with the count, clears the stored count only if that save
 * affected a row, and broadcasts a reset action.
 */
package com.allafen.donation.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.allafen.app.SocketChat.AppController;
import com.allafen.donation.db.DatabaseManager;
import com.allafen.donation.model.Steps;
import com.allafen.donation.model.Wallet;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class TimerTaskBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = TimerTaskBroadcastReceiver.class.getSimpleName();

    public static final String BROADCAST_WALLET_NOTIFIER_ACTION = "com.allafen.app.donation.steps.notify";

    public static final String BROADCAST_STEP_RESET_ACTION = "com.allafen.donation.step_counter_action_reset";

    private static final double MIN_AMOUNT = 0.01;

    private static final double MAX_AMOUNT = 1.19;
 
    private static final double MIN_AMOUNT_2 =  1.20;

    private static final double MAX_AMOUNT_2 =  3.99;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "START TimerTaskBroadcastReceiver");

        DatabaseManager.init(AppController.mContext);

        final SharedPreferences sp = AppController.getInstance().getSharedPreferencesMgr("DONATION_MODULE");
        final int noOfSteps = sp.getInt("STEP_COUNT", 0);

        // Date
        Calendar calendar = getCalendarInstance();
        Date date = calendar.getTime();

        BigDecimal amt = null;
        BigDecimal amount = null;

        // The test is strictly greater than: a count of exactly 10000 earns nothing, but it is
        // still saved below.
        if (noOfSteps > 10000) {

            // get saved wallet amount
            String savedAmount = sp.getString("TOTAL_WALLET_AMOUNT", "0");
            // The running total is kept as a decimal string that defaults to "0", so BigDecimal
            // can read and write it without float error. For example, a stored "5.10" plus a
            // reward of 0.37 gives "5.47".
            amt = new BigDecimal(savedAmount);

            // get amount per step
            amount = getRandomAmountValuePerSteps();
            // Rounds the raw draw to cents, so the Wallet row, the new total and the notification
            // all show the same two-place value.
            amount = amount.setScale(2, BigDecimal.ROUND_HALF_EVEN);

            // Save into database
            Wallet wallet = new Wallet();
            wallet.setAmount(amount);
            wallet.setCreatedDt(date);

            Log.d(TAG, "wallet :: " + wallet.toString());
            DatabaseManager.getInstance().saveWallet(wallet);

            // save into preference
            BigDecimal newAmountValue = amt.add(amount);
            newAmountValue = newAmountValue.setScale(2, BigDecimal.ROUND_HALF_EVEN);

            SharedPreferences.Editor editor = sp.edit();
            editor.putString("TOTAL_WALLET_AMOUNT", newAmountValue.toString());
            editor.commit();

            // send notification intent
            Intent intentNotification = new Intent(BROADCAST_WALLET_NOTIFIER_ACTION);
            intentNotification.putExtra("No_Of_Step", String.valueOf(noOfSteps));
            intentNotification.putExtra("Amount", String.valueOf(amount));
            context.sendBroadcast(intentNotification);
        }

        // save step count
        Steps steps = new Steps();
        steps.setNoOfsteps(noOfSteps);
        steps.setCreatedDt(date);

        SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyy");
        steps.setDate(sdf.format(date));

        Log.d(TAG, "steps :: " + steps.toString());
        int rowAffected = DatabaseManager.getInstance().saveStep(steps);
        Log.d(TAG, "rowAffected :: " + rowAffected);

        // If nothing was saved, the count is kept, so those steps carry into the next run instead
        // of being lost.
        if (rowAffected != 0) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("STEP_COUNT", 0);
            editor.commit();
        }

        // This broadcast is sent whether or not the save succeeded.
        Intent stepCounterIntent = new Intent(BROADCAST_STEP_RESET_ACTION);
        context.sendBroadcast(stepCounterIntent);

    }

    /**
     * The high branch gives 1.20 plus 2.8 times a value in [0, 1), which stays just under 4.00.
     * The low branch gives 0.01 up to just under 1.20. The value comes back unrounded, with the
     * full expansion of the double, and the caller sets the scale.
     */
    private BigDecimal getRandomAmountValuePerSteps() {
        BigDecimal amount = null;

        // one in a hundred chance of the higher amount range
        boolean higherRange = new Random().nextInt(100) == 0;

        if (higherRange) {
            double range = 2.8;

            amount = new BigDecimal( (Math.random() * range) + MIN_AMOUNT_2);

        } else {

            double range = 1.19;

            amount =  new BigDecimal( (Math.random() * range) + MIN_AMOUNT );
        }

        return amount;
    }

    private Calendar getCalendarInstance() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        return calendar;
    }

}
