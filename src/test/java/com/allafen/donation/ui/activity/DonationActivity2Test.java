package com.allafen.donation.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.allafen.app.R;
import com.allafen.app.SocketChat.AppController;
import com.allafen.app.Wait;
import com.allafen.donation.db.Main2DonationActivity;
import com.allafen.donation.service.StepService;
import com.allafen.donation.service.TimerTaskService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DonationActivity2Test {

    @Test
    public void termsOnceThenDonatesPartAndAllOfTheWallet() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("DONATION_MODULE", Context.MODE_PRIVATE).edit()
                .putString("TOTAL_WALLET_AMOUNT", "5.00").commit();
        DonationActivity2 activity = Robolectric.setupActivity(DonationActivity2.class);

        // No acceptance is stored, so the first dialog is the terms. On this screen its checkbox
        // and accept button are hidden, and its positive button accepts.
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(terms.findViewById(R.id.acceptTnc).isShown() || terms.findViewById(R.id.btnAccept).isShown());
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting opens a second dialog, which the test expects to stay until the participant
        // answer arrives.
        final Dialog participating = ShadowDialog.getLatestDialog();
        Wait.until("the participant answer", () -> !participating.isShowing());
        assertServicesStartedAndTermsNotAskedAgain(app, DonationActivity2.class);

        TextView wallet = (TextView) activity.findViewById(R.id.angpau);
        assertEquals("$5.00", wallet.getText().toString());
        donate(activity, "2", R.id.donate);
        // 5.00 − 2 = 3.00, shown once the donation answer is back.
        Wait.until("the donation answer", () -> wallet.getText().toString().equals("$3.00"));

        // 4 is more than the remaining 3.00, so only a toast appears and the wallet stays as it
        // was.
        donate(activity, "4", R.id.donate);
        assertEquals("Isufficient funds", ShadowToast.getTextOfLatestToast());
        assertEquals("$3.00", wallet.getText().toString());

        // The dialog from the refused donation is still the latest one, and its donate-all button
        // takes the remaining 3.00 down to 0.00.
        ShadowDialog.getLatestDialog().findViewById(R.id.donateAll).performClick();
        Wait.until("the donation of all", () -> wallet.getText().toString().equals("$0.00"));
    }

    @Test
    public void main2DonationAsksForTheTermsOnceAndOpensOnTheSteps() {
        Main2DonationActivity activity = Robolectric.setupActivity(Main2DonationActivity.class);
        Dialog terms = ShadowDialog.getLatestDialog();
        Button accept = (Button) terms.findViewById(R.id.btnAccept);
        // On this screen the accept button stays disabled until the terms checkbox is ticked.
        assertFalse(accept.isEnabled());
        terms.findViewById(R.id.acceptTnc).performClick();
        accept.performClick();
        Wait.until("the participate answer", () -> !terms.isShowing());
        assertServicesStartedAndTermsNotAskedAgain(RuntimeEnvironment.getApplication(), Main2DonationActivity.class);
        assertEquals("0 steps", ((TextView) activity.findViewById(R.id.counter)).getText().toString());
    }

    @Test
    public void donateWaitsForAnAmountAndBackLeavesBeforeTheAnswerAfterARotation() {
        SharedPreferences sp = RuntimeEnvironment.getApplication()
                .getSharedPreferences("DONATION_MODULE", Context.MODE_PRIVATE);
        sp.edit().putBoolean("IS_TNC_ACCEPT", true).putString("TOTAL_WALLET_AMOUNT", "5.00").commit();
        // recreate() destroys and rebuilds the activity as a rotation would, so the rest of the
        // test runs on the second instance, reached through screen.get().
        ActivityController<DonationActivity2> screen = Robolectric.buildActivity(DonationActivity2.class).setup().recreate();
        screen.get().findViewById(R.id.donate).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With the amount field empty, the dialog's donate button must leave the dialog open.
        dialog.findViewById(R.id.donate).performClick();
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.donatingAmt)).setText("2");
        // The queue is held so that the answer comes only after the screen is gone.
        RequestQueue queue = AppController.getInstance().getRequestQueue();
        queue.stop();
        dialog.findViewById(R.id.donate).performClick();
        screen.get().onBackPressed();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        queue.start();
        // The held request runs after the activity is destroyed, and its answer must still store
        // the new balance, 5 − 2, saved as "3" rather than "3.00".
        Wait.until("the donation answer", () -> sp.getString("TOTAL_WALLET_AMOUNT", "").equals("3"));
    }

    /**
     * This drains every recorded service start, so no start is left over for later checks, and
     * other services may appear too. Resetting ShadowDialog clears the latest dialog, so null
     * after building a fresh screen means that screen showed no terms.
     */
    private static void assertServicesStartedAndTermsNotAskedAgain(Application app, Class<? extends Activity> screen) {
        List<String> started = new ArrayList<>();
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(service.getComponent().getClassName());
        }
        assertTrue(started.containsAll(Arrays.asList(TimerTaskService.class.getName(), StepService.class.getName())));
        ShadowDialog.reset();
        Robolectric.setupActivity(screen);
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * This opens the amount dialog from the screen's donate button, types the amount and presses
     * the given button. The button is looked up inside the dialog because the screen has its own
     * R.id.donate.
     */
    private static void donate(DonationActivity2 activity, String amount, int button) {
        activity.findViewById(R.id.donate).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.donatingAmt)).setText(amount);
        dialog.findViewById(button).performClick();
    }
}
