/*
 * Robolectric tests of the step counter. A simulated step-counter sensor feeds readings to the
 * running StepService, and the tests check the stored count, the donation screen's counter, the
 * alarm that saves the day with a reward and a notification, the chart bars, and a database
 * upgrade. Each test registers its own sensor and reads the module's shared preferences file.
 */
package com.allafen.donation.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allafen.app.R;
import com.allafen.donation.db.DatabaseHelper;
import com.allafen.donation.ui.activity.DonationActivity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class StepServiceTest {

    @Test
    public void countsStepsAndSavesTheDayWithAReward() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The framework cannot construct a Sensor, so ShadowSensor builds one; adding it to the
        // shadow manager lets StepService find it and listen to it.
        Sensor stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sensors).addSensor(stepCounter);
        SharedPreferences sp = app.getSharedPreferences("DONATION_MODULE", Context.MODE_PRIVATE);
        // The terms are marked accepted and 9999 steps are already stored, so two more steps take
        // the counter past 10,000.
        sp.edit().putBoolean("IS_TNC_ACCEPT", true).putInt("STEP_COUNT", 9999).commit();

        // Boot is expected to start the services. Robolectric only records a started service, so
        // the loop below drains that record and creates and starts each of the two services by
        // hand, passing over any others.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(StepService.class.getName())) {
                Robolectric.buildService(StepService.class, started).create().startCommand(0, 1);
            } else if (started.getComponent().getClassName().equals(TimerTaskService.class.getName())) {
                Robolectric.buildService(TimerTaskService.class, started).create().startCommand(0, 1);
            }
        }
        DonationActivity2 activity = Robolectric.setupActivity(DonationActivity2.class);
        TextView counter = (TextView) activity.findViewById(R.id.counter);
        for (int i = 0; i < 2; i++) {
            // The readings are 1 and then 3. The first is the baseline and the second adds its
            // difference, 3 − 1 = 2, so 9999 becomes 10,001.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(stepCounter).setValues(new float[] {i * 2 + 1}).build());
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("10,001 steps", counter.getText().toString());

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // This fires the first scheduled alarm's PendingIntent by hand, and idling runs what it
        // posts. Afterwards the count should be back at 0, the wallet above zero, and notification
        // 1 should report the day's 10001 steps.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0 steps", counter.getText().toString());
        assertNotEquals("$0.00", ((TextView) activity.findViewById(R.id.angpau)).getText().toString());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String posted = shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TEXT);
        assertTrue(posted, posted.startsWith("You walked 10001 steps today"));

        ViewGroup bars = (ViewGroup) activity.findViewById(R.id.barchartContainer);
        // The seventh bar is expected to be 100 high in the first view, 10 after the month tab and
        // 1 after the year tab.
        assertEquals(100, ((ViewGroup) bars.getChildAt(6)).getChildAt(0).getLayoutParams().height);
        activity.findViewById(R.id.ll_month).performClick();
        assertEquals(10, ((ViewGroup) bars.getChildAt(6)).getChildAt(0).getLayoutParams().height);
        activity.findViewById(R.id.ll_year).performClick();
        assertEquals(1, ((ViewGroup) bars.getChildAt(6)).getChildAt(0).getLayoutParams().height);
    }

    @Test
    public void aBatchedEventAddsAllItsSteps() {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sensors).addSensor(stepCounter);
        Robolectric.buildService(StepService.class).create().startCommand(0, 1);
        // The totals are 500, 501 and 508, with no count stored before. The first is only the
        // baseline, then +1 and +7 follow, so 8 is stored; this checks that one event covering
        // several steps adds all of them.
        for (float total : new float[] {500, 501, 508}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(stepCounter).setValues(new float[] {total}).build());
        }
        assertEquals(8, app.getSharedPreferences("DONATION_MODULE", Context.MODE_PRIVATE).getInt("STEP_COUNT", 0));
    }

    @Test
    public void anUpgradeKeepsTheTables() throws Exception {
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // This runs the upgrade from version 1 to 2 on the live database. The count query needs
        // the steps table, so 0 shows the table exists, empty, after the upgrade.
        helper.onUpgrade(helper.getWritableDatabase(), 1, 2);
        assertEquals(0, helper.getStepsDao().countOf());
    }
}
