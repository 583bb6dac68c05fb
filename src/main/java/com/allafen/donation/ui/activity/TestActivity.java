/*
 * A manual test screen that edits the shared "DONATION_MODULE" preferences. One button adds 1000
 * to STEP_COUNT and another resets it to zero. A third adds a random amount to
 * TOTAL_WALLET_AMOUNT, which is stored as a decimal string. Tapping the amount text sends a
 * broadcast with the current step count and the displayed amount.
 */
package com.allafen.donation.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.allafen.app.R;

import java.math.BigDecimal;
import java.util.Random;

public class TestActivity extends AppCompatActivity {

    private Button generateSteps, generateAmount, reset;
    private TextView mStepsCounter, mAmount;
    /**
     * There are two ranges: 0.01 to 1.19 for most draws, and 1.20 to 3.99 for the rare higher
     * draw.
     */
    private static final double MAX_AMOUNT = 1.19;
    private static final double MIN_AMOUNT = 0.01;
    private static final double MAX_AMOUNT_2 = 3.99;
    private static final double MIN_AMOUNT_2 = 1.20;
    /**
     * An in-memory copy of STEP_COUNT, reloaded on each resume and written back through setStep.
     */
    private int noOfsteps = 0;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        context = TestActivity.this;
        generateSteps = (Button) findViewById(R.id.generateSteps);
        generateAmount = (Button) findViewById(R.id.generateAmount);
        reset = (Button) findViewById(R.id.reset);

        mStepsCounter = (TextView) findViewById(R.id.noOfSteps);
        mAmount = (TextView) findViewById(R.id.cheatAmount);

    }

    @Override
    protected void onResume() {
        super.onResume();
        final SharedPreferences sp = getSharedPreferences("DONATION_MODULE", Context.MODE_PRIVATE);
        // Values are reloaded on every resume, so changes that other code makes to the same
        // preferences file show up here.
        noOfsteps = sp.getInt("STEP_COUNT", 0);
        mStepsCounter.setText(noOfsteps + " Steps");
        generateSteps.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                noOfsteps = noOfsteps + 1000;
                mStepsCounter.setText(noOfsteps + " Steps");
                setStep(noOfsteps);

                Toast.makeText(getApplicationContext(), "steps "+noOfsteps, Toast.LENGTH_SHORT).show();
            }
        });


        // The amount is stored as a string so BigDecimal keeps exact decimal digits. A missing key
        // reads as "0".
        BigDecimal amt = new BigDecimal(sp.getString("TOTAL_WALLET_AMOUNT", "0"));
        mAmount.setText(String.format(getString(R.string.wallet_amount_display), amt.toString()));
        generateAmount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Generate random value per steps
                BigDecimal amt = new BigDecimal(sp.getString("TOTAL_WALLET_AMOUNT", "0"));
                BigDecimal amount = getRandomAmountValuePerSteps();
                amount = amount.setScale(2, BigDecimal.ROUND_HALF_EVEN);
                BigDecimal newAmountValue = amt.add(amount);
                // A sum's scale is the larger of its operands' scales. This rescale therefore
                // changes the value only if the stored string had more than two decimals.
                newAmountValue = newAmountValue.setScale(2, BigDecimal.ROUND_HALF_EVEN);
                mAmount.setText(String.format(getString(R.string.wallet_amount_display), newAmountValue.toString()));
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("TOTAL_WALLET_AMOUNT", newAmountValue.toString());
                editor.commit();

            }
        });

        mAmount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both extras are strings. "Amount" carries the formatted display text, not the
                // bare number.
                Intent notifyIntent = new Intent("com.allafen.app.donation.steps.notify");
                notifyIntent.putExtra("No_Of_Step", String.valueOf(noOfsteps));
                notifyIntent.putExtra("Amount", mAmount.getText().toString());
                context.sendBroadcast(notifyIntent);
            }
        });

        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset clears only the step count. The wallet amount is left as it is.
                noOfsteps = 0;
                mStepsCounter.setText("0 Steps");
                setStep(0);
            }
        });

    }

    private void setStep(int steps){
        SharedPreferences sp = getSharedPreferences("DONATION_MODULE", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt("STEP_COUNT", steps);
        edit.commit();
    }

    private void setAmount(String totAmt){
        Log.d("WTF","" +totAmt);
        SharedPreferences sp = getSharedPreferences("DONATION_MODULE", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("WALLET", totAmt);
        edit.commit();
    }

    /**
     * nextInt(100) returns 0 to 99, so the higher range is chosen one time in 100. Math.random()
     * is in [0,1), giving [min, max). For example, 0.5 gives 0.5 * 1.18 + 0.01 = 0.60. new
     * BigDecimal(double) keeps the exact binary value with many digits, which is why the caller
     * rounds to two places.
     */
    private BigDecimal getRandomAmountValuePerSteps(){
        final Random r = new Random();
        // one chance in a hundred for the larger amount range
        boolean higherRange = r.nextInt(100) == 0;
        BigDecimal amount;
        if (higherRange){
            amount = new BigDecimal(Math.random() * (MAX_AMOUNT_2 - MIN_AMOUNT_2) + MIN_AMOUNT_2);
        }
        else {
            amount = new BigDecimal(Math.random() * (MAX_AMOUNT - MIN_AMOUNT) + MIN_AMOUNT);
        }

        return amount;

    }
}
