package com.allafen.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Runs the main looper until a condition holds: the answers of the server stand-in arrive on other
 * threads and are posted to the main thread. A condition that throws (the app's lists change on
 * those threads) is asked again; the last exception is reported if the time runs out.
 */
public final class Wait {

    private Wait() {
    }

    public static void until(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        Exception last = null;
        while (true) {
            try {
                if (condition.call()) {
                    break;
                }
            } catch (Exception e) {
                last = e;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what + (last == null ? "" : " (" + last + ")"));
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(what, e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
