package com.allafen.app.Home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.allafen.app.Signup.WelcomeScreen;
import com.allafen.app.User;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The other way to WelcomeScreen (SignupTest takes the first launch and the one after sign-up):
 * logged in with a number never verified.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginCheckClassTest {

    @Rule
    public final User user = new User();

    @Test
    public void sendsUnverifiedUsersToWelcome() {
        user.session.setLoggedIn(true);
        LoginCheckClass activity = Robolectric.setupActivity(LoginCheckClass.class);
        assertEquals(WelcomeScreen.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
