/*
 * Robolectric test of TestActivity's three buttons: one adds 1000 steps, one adds wallet money and
 * one resets the steps. Each change must show both in the screen's text and in the module's shared
 * preferences.
 */
package com.allafen.donation.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import com.allafen.app.R;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    @Test
    public void addsStepsAndMoneyAndResets() {
        TestActivity activity = Robolectric.setupActivity(TestActivity.class);
        TextView steps = (TextView) activity.findViewById(R.id.noOfSteps);
        assertEquals("0 Steps", steps.getText().toString());

        activity.findViewById(R.id.generateSteps).performClick();
        assertEquals("1000 Steps", steps.getText().toString());
        assertEquals(1000, activity.getSharedPreferences("DONATION_MODULE", Context.MODE_PRIVATE).getInt("STEP_COUNT", 0));

        TextView money = (TextView) activity.findViewById(R.id.cheatAmount);
        activity.findViewById(R.id.generateAmount).performClick();
        String total = activity.getSharedPreferences("DONATION_MODULE", Context.MODE_PRIVATE).getString("TOTAL_WALLET_AMOUNT", "0");
        // The amount added is not fixed, so the test only requires a positive total, and the label
        // must show that same stored string after a dollar sign.
        assertTrue(new BigDecimal(total).signum() > 0);
        assertEquals("$" + total, money.getText().toString());

        activity.findViewById(R.id.reset).performClick();
        assertEquals("0 Steps", steps.getText().toString());
        // The default of -1 makes a missing key fail, so the reset has to write 0.
        assertEquals(0, activity.getSharedPreferences("DONATION_MODULE", Context.MODE_PRIVATE).getInt("STEP_COUNT", -1));
    }
}
