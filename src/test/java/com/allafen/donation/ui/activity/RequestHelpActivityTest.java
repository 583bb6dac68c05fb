package com.allafen.donation.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.allafen.app.R;
import com.allafen.app.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RequestHelpActivityTest {

    @Test
    public void registerTabSendsTheFormAndCountsIt() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("DONATION_MODULE", Context.MODE_PRIVATE).edit().putBoolean("IS_TNC_ACCEPT", true).commit();
        DonationActivity2 donation = Robolectric.setupActivity(DonationActivity2.class);
        donation.findViewById(R.id.btnRegister).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent form = shadowOf(donation).getNextStartedActivity();
        assertEquals(RequestHelpActivity.class.getName(), form.getComponent().getClassName());

        // The form is built from the recorded intent, so it gets whatever extras the donation
        // screen put in it.
        RequestHelpActivity activity = Robolectric.buildActivity(RequestHelpActivity.class, form).setup().get();
        assertEquals("1234", ((EditText) activity.findViewById(R.id.application_number)).getText().toString());
        ((EditText) activity.findViewById(R.id.fullname)).setText("Ana Lim");
        ((EditText) activity.findViewById(R.id.nationality)).setText("Malaysian");
        ((EditText) activity.findViewById(R.id.ic_number)).setText("900101-14-5678");
        activity.findViewById(R.id.register).performClick();
        // The toast comes from the server's answer on another thread, so the wait pumps the main
        // looper until a toast exists.
        Wait.until("the request-help answer", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Application 1234 received for Ana Lim", ShadowToast.getTextOfLatestToast());

        RequestHelpActivity next = Robolectric.setupActivity(RequestHelpActivity.class);
        // A fresh form after one registration carries 1234 + 1 = 1235.
        assertEquals("1235", ((EditText) next.findViewById(R.id.application_number)).getText().toString());
    }
}
