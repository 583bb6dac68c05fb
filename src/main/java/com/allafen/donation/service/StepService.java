/*
 * Started service that listens to the device's step counter sensor. It adds each change in the
 * sensor's running total to STEP_COUNT in the DONATION_MODULE preferences and broadcasts the new
 * total. onCreate finds the sensor, onStartCommand registers the listener and onDestroy
 * unregisters it. Without a step counter sensor, nothing is registered and the count never
 * changes.
 */
package com.allafen.donation.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.util.Log;

import com.allafen.app.SocketChat.AppController;

import java.text.DecimalFormat;

public class StepService extends Service implements SensorEventListener {
    private static final String TAG = StepService.class.getSimpleName();

    public static final String BROADCAST_ACTION_STEP_COUNTER = "com.allafen.donation.step_counter_action";

    private SensorManager mSensorManager;

    private Sensor mSensor;

    private boolean isStepSensorPresent = false;
    private boolean isAccelerometerSensorPresent = false;

     private final float NOISE = 4.0f;

    private double mLastX = 0.0;
    private double mLastY = 0.0;
    private double mLastZ = 0.0;
    private boolean mInitialized;
    /**
     * -1 means no reading has arrived for this instance; the sensor's total is never negative, so
     * the first event is recognised and adds 0.
     */
    private float mLastTotal = -1;

    /**
     * Created once in onCreate and reused for every broadcast, so each send overwrites the
     * previous No_Of_Steps extra.
     */
    Intent intent;

    public StepService() {
    }

    /**
     * Each call adds the given steps to STEP_COUNT in preferences. TimerTaskBroadcastReceiver
     * resets it to 0 after saving a day's row.
     */
    private void sendIntentBroadcast(int steps) {
        Log.d(TAG, "sendIntentBroadcast()");

        final SharedPreferences sp = AppController.getInstance().getSharedPreferencesMgr("DONATION_MODULE");
        int noOfStep = sp.getInt("STEP_COUNT", 0);

        noOfStep += steps;

        // The broadcast carries the new running total, not the change; for example, a stored 120
        // plus 8 new steps sends 128.
        intent.putExtra("No_Of_Steps", noOfStep);
        sendBroadcast(intent);

        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("STEP_COUNT", noOfStep);
        editor.commit();

    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        if (mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null) {
            mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
            isStepSensorPresent = true;
            Log.d(TAG, "isStepSensorPresent : " + isStepSensorPresent);
        }

        intent = new Intent(StepService.BROADCAST_ACTION_STEP_COUNTER);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand StepService");

        if (isStepSensorPresent) {
            mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        // START_STICKY has the system restart the service after it is killed. A restart makes a
        // new instance with mLastTotal at -1, so the first reading after it adds nothing.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        if (isStepSensorPresent) {
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
       return null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        Log.d(TAG, "onSensorChanged()");

        // values[0] is the sensor's running total. The first event after registering only sets the
        // base; each later event adds the steps taken since the one before.
        if (isStepSensorPresent) {
            // The formatted value is used only in the log line.
            DecimalFormat df = new DecimalFormat("##,###");
            String eventValue = df.format(event.values[0]);
            Log.d(TAG, "eventValue :: " +  eventValue);

            // For example, totals of 500 and then 512 add 0 and then 12; the float difference is
            // truncated to an int.
            sendIntentBroadcast(mLastTotal < 0 ? 0 : (int) (event.values[0] - mLastTotal));
            mLastTotal = event.values[0];
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
