package com.allafen.app.Home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.allafen.app.Signup.WelcomeScreen;
import com.allafen.app.Utilities.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginCheckClassTest {

    private String launch() {
        LoginCheckClass activity = Robolectric.setupActivity(LoginCheckClass.class);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void sendsNewAndUnverifiedUsersToWelcome() {
        SessionManager session = SessionManager.getInstance(RuntimeEnvironment.getApplication());
        session.isLoggedIn(false);
        session.isNumberVerified(false);
        assertEquals(WelcomeScreen.class.getName(), launch());

        session.isLoggedIn(true);
        assertEquals(WelcomeScreen.class.getName(), launch());
    }
}
