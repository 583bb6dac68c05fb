/*
 * Launches each listed activity by class name under Robolectric and prints the visible text of its
 * window and of any showing dialog. When an activity finishes during setup, the activity it
 * started is launched and printed in turn, so one launcher prints its whole chain up to the first
 * screen that stays open. A failure is printed for its launcher and the loop moves on, so this
 * test does not fail on them.
 */
package com.allafen.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Not a test: starts the app's launchers under Robolectric and prints what each screen shows.
 * Run: mvn -q test -Dtest=ShowScreens
 */
@RunWith(RobolectricTestRunner.class)
public class ShowScreens {

    /**
     * Fully qualified names, loaded by reflection.
     */
    private static final String[] LAUNCHERS = {
            "com.allafen.app.Home.LoginCheckClass",
            "com.allafen.donation.ui.activity.DonationActivity2",
            "com.allafen.donation.db.Main2DonationActivity"};

    @Test
    @SuppressWarnings("unchecked")
    public void show() {
        for (String name : LAUNCHERS) {
            Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), name);
            try {
                // A launcher that finishes at once hands on to the screen it started.
                while (intent != null) {
                    Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
                    Activity activity = Robolectric.buildActivity(type, intent).setup().get();
                    System.out.println("== " + type.getName());
                    print(activity.getWindow().getDecorView());
                    // The latest dialog may belong to an earlier screen. Checking isShowing and
                    // dismissing it after printing keep it from being printed twice.
                    Dialog dialog = ShadowDialog.getLatestDialog();
                    if (dialog != null && dialog.isShowing()) {
                        System.out.println("  -- dialog");
                        print(dialog.getWindow().getDecorView());
                        dialog.dismiss();
                    }
                    // A finishing activity that started nothing yields null and ends the chain.
                    intent = activity.isFinishing() ? shadowOf(activity).getNextStartedActivity() : null;
                }
            } catch (Throwable e) {
                System.out.println("== " + name + " failed: " + e);
            }
        }
    }

    private static void print(View view) {
        // A hidden view's whole subtree is skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text falls back to the hint. When both are empty, nothing is printed.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
