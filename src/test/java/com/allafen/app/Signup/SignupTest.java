/*
 * Drives a first sign-up through the real screens. LoginCheckClass leads to WelcomeScreen, and
 * agreeing opens VerifyPhoneNumber. That screen rejects an empty number, takes India from
 * ChooseCountry as an activity result, and after its confirm dialog waits for the server's Login
 * answer before SmsVerification opens. The code typed there comes from a second Login through
 * Peer.post. Verifying must reach MainActivity with the session holding "+91" and the number. A
 * fresh LoginCheckClass launch then has to go straight home.
 */
package com.allafen.app.Signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;

import com.allafen.app.Home.LoginCheckClass;
import com.allafen.app.Home.MainActivity;
import com.allafen.app.R;
import com.allafen.app.SocketChat.Peer;
import com.allafen.app.User;
import com.allafen.app.Wait;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;


@RunWith(RobolectricTestRunner.class)
public class SignupTest {

    @Rule
    public final User user = new User();

    /**
     * Pops the next activity that from started, asserts its class, and builds it from that same
     * intent through create, start and resume, so it sees the extras the previous screen put in.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void newUserSignsUpToHomeAndNextLaunchGoesHome() throws Exception {
        // The device gets a fixed Android ID before any screen reads it.
        Settings.Secure.putString(user.app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        WelcomeScreen welcome = next(Robolectric.setupActivity(LoginCheckClass.class), WelcomeScreen.class);
        welcome.findViewById(R.id.agreeAndContinue).performClick();
        VerifyPhoneNumber verify = next(welcome, VerifyPhoneNumber.class);

        shadowOf(verify).setCurrentFocus(verify.phoneNumber);
        verify.findViewById(R.id.okButton).performClick();
        // With nothing typed, OK shows this message, and the next line checks that no screen
        // opened.
        assertEquals("Enter valid number", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(shadowOf(verify).getNextStartedActivity());

        verify.findViewById(R.id.selectCountry).performClick();
        // The same intent must be handed back with the result, so it is kept rather than only
        // asserted.
        Intent forCountry = shadowOf(verify).getNextStartedActivity();
        ChooseCountry choose = Robolectric.buildActivity(ChooseCountry.class, forCountry).setup().get();
        ListView countries = (ListView) choose.findViewById(R.id.countryList);
        countries.performItemClick(null, 6, 6); // India
        // Plays ChooseCountry's result code and data into verify as its onActivityResult, so the
        // country label updates.
        shadowOf(verify).receiveResult(forCountry, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
        assertEquals("India", ((android.widget.TextView) verify.findViewById(R.id.selectCountry)).getText().toString());

        // Adds nanoTime modulo 999999999 to 9000000000, which gives ten digits from 9000000000 to
        // 9999999998 that change between runs; a remainder of 123456789 gives 9123456789.
        String phone = String.valueOf(9000000000L + System.nanoTime() % 999999999L);
        // The typed leading 0 must not reach the session, which the assertion below expects as
        // "+91" and phone.
        verify.phoneNumber.setText("0" + phone);
        verify.findViewById(R.id.okButton).performClick();
        // Confirming the dialog is what sends Login.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Login is answered asynchronously, so the test waits until a start is queued; peeking
        // leaves it for next to pop.
        Wait.until("the server's answer to Login", () -> shadowOf(verify).peekNextStartedActivity() != null);
        SmsVerification sms = next(verify, SmsVerification.class);

        // The SMS the server would send: its code, which it hands out again on a further Login.
        ((EditText) sms.findViewById(R.id.smsCode)).setText(Peer.post("9000/api/Login", "msisdn=%2B91" + phone).getString("code"));
        sms.findViewById(R.id.verifyButton).performClick();
        Wait.until("the server's answer to VerifyMsisdn", () -> shadowOf(sms).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(sms).getNextStartedActivity().getComponent().getClassName());
        assertEquals("+91" + phone, user.session.getPhoneNumberOfCurrentUser());

        // A fresh launch reads the stored login and goes home without the welcome screen.
        LoginCheckClass again = Robolectric.setupActivity(LoginCheckClass.class);
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
