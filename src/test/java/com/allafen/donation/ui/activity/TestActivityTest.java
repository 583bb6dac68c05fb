package com.allafen.donation.ui.activity;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;

import com.allafen.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    @Test
    public void addsStepsAndResets() {
        TestActivity activity = Robolectric.setupActivity(TestActivity.class);
        TextView steps = (TextView) activity.findViewById(R.id.noOfSteps);
        assertEquals("0 Steps", steps.getText().toString());

        activity.findViewById(R.id.generateSteps).performClick();
        assertEquals("1000 Steps", steps.getText().toString());
        assertEquals(1000, activity.getSharedPreferences("DONATION_MODULE", Context.MODE_PRIVATE).getInt("STEP_COUNT", 0));

        activity.findViewById(R.id.reset).performClick();
        assertEquals("0 Steps", steps.getText().toString());
        assertEquals(0, activity.getSharedPreferences("DONATION_MODULE", Context.MODE_PRIVATE).getInt("STEP_COUNT", -1));
    }
}
