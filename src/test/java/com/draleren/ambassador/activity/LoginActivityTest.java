/*
 * Checks the sign-in screen. The launcher must resolve to it with an enabled form, and a
 * successful sign-in must fill SessionManager and open check-in. An empty field or a wrong
 * password keeps the user on the screen, and a stored session skips the form.
 * SessionManager.INSTANCE is a shared singleton that the tests read and write directly.
 */
package com.draleren.ambassador.activity;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.draleren.ambassador.AppTest;
import com.draleren.ambassador.R;
import com.draleren.ambassador.controllers.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTest {

    @Test
    public void launcherShowsTheSignInForm() {
        // Resolves the launcher intent from the package rather than naming the activity.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_login_phone_et).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_login_password_et).getVisibility());
        assertTrue(activity.findViewById(R.id.activity_login_btn).isEnabled());
    }

    @Test
    public void signInStoresTheSessionAndOpensCheckIn() {
        // signIn is the AppTest helper; it returns the intent the sign-in started.
        Intent next = signIn("9876543210", "arjun123");
        assertEquals(AmbassadorCheckInActivity.class.getName(), next.getComponent().getClassName());
        SessionManager session = SessionManager.INSTANCE;
        assertTrue(session.isUserLoggedIn());
        assertEquals(101, session.getAmbassadorId());
        assertEquals("Arjun Mehta", session.getAmbassadorName());
        assertEquals("91", session.getCountryCode());
        // The swipe id is only required to be present.
        assertNotNull(session.getMSwipeId());
        // The shift end is a wall-clock time in milliseconds and must lie after now.
        assertTrue(session.getShiftEndTime() > System.currentTimeMillis());
    }

    @Test
    public void emptyFieldIsRefusedOnTheField() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.activity_login_phone_et)).setText("9876543210");
        click(activity, R.id.activity_login_btn);
        assertNotNull(((EditText) activity.findViewById(R.id.activity_login_password_et)).getError());
        assertNull(((EditText) activity.findViewById(R.id.activity_login_phone_et)).getError());
        // Validation runs before any network call, so no login request is recorded.
        assertTrue(BACKEND.getRequests("ambassador/login").isEmpty());
    }

    @Test
    public void wrongPasswordShowsTheServerMessage() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.activity_login_phone_et)).setText("9876543210");
        ((EditText) activity.findViewById(R.id.activity_login_password_et)).setText("wrong");
        click(activity, R.id.activity_login_btn);
        // The test waits for the button to be enabled again as the sign that the answer was
        // handled.
        idleUntil("the login answer", () -> activity.findViewById(R.id.activity_login_btn).isEnabled());
        // Only the presence of a toast is checked, not its text.
        assertNotNull(lastToast());
        assertFalse(SessionManager.INSTANCE.isUserLoggedIn());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void signedInUserGoesStraightToCheckIn() {
        // Only the logged-in flag is set; no sign-in happens first.
        SessionManager.INSTANCE.setUserLoggedIn(true);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(AmbassadorCheckInActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The sign-in screen also finishes after starting check-in.
        assertTrue(activity.isFinishing());
    }
}
