/*
 * Tests the home screen. Session data handed over by the socket service opens the task screen. The
 * drawer starts its three listed screens and can log out. A shift end time reached while on shift
 * raises a dialog that ends the shift. openHome builds home with the explicit intent check-in
 * uses. The SocketService and SessionManager statics are set before home opens, so their state is
 * in place when the screen starts.
 */
package com.draleren.ambassador.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;

import com.draleren.ambassador.AppTest;
import com.draleren.ambassador.R;
import com.draleren.ambassador.controllers.SessionManager;
import com.draleren.ambassador.services.SocketService;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    /** Home as check-in opens it after the attendance. */
    private static MainActivity openHome() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class)).setup().get();
    }

    @Test
    public void sessionDataFromTheSocketOpensTheTaskScreen() {
        signIn("9876543210", "arjun123");
        BACKEND.checkIn(101);
        // Set before home opens, so the socket service, once it runs, delivers session data for
        // the active task.
        SocketService.mSendSessionData = true;
        MainActivity main = openHome();
        // Runs the services that home started, the socket service among them.
        runStartedServices();

        Intent task = nextStarted(main);
        assertEquals(AcceptTaskActivity.class.getName(), task.getComponent().getClassName());
        // The task JSON in the extra names queue 1001.
        assertTrue(task.getStringExtra("data").contains("\"queue_id\":1001"));
        assertTrue(SessionManager.INSTANCE.getAmbOnShift());
        // Home finishes once it hands over to the task screen.
        assertTrue(main.isFinishing());
    }

    @Test
    public void drawerOpensItsScreensAndLogsOut() {
        signIn("9876543210", "arjun123");
        MainActivity main = openHome();
        Menu menu = ((NavigationView) main.findViewById(R.id.activity_navigation_drawer_nav_view)).getMenu();
        int[] items = {R.id.drawer_menu_conveyance, R.id.drawer_menu_payout, R.id.drawer_menu_payments};
        Class<?>[] screens = {ConveyanceActivity.class, PayoutActivity.class, PaymentListActivity.class};
        // Drawer items and their screens are matched by index; each item must start its own
        // screen.
        for (int i = 0; i < items.length; i++) {
            menu.performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        menu.performIdentifierAction(R.id.drawer_menu_home, 0); // the screen shown
        // Home is already shown, so its item starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());

        menu.performIdentifierAction(R.id.drawer_menu_logout, 0);
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The flags are compared exactly: login starts with NEW_TASK and CLEAR_TASK, and no other
        // flag may be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        // Logout resets the stored ambassador id to 0 and clears the logged-in flag.
        assertEquals(0, SessionManager.INSTANCE.getAmbassadorId());
        assertFalse(SessionManager.INSTANCE.isUserLoggedIn());
        // The socket service is stopped on logout.
        assertEquals(SocketService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void shiftEndAsksToEndTheShift() {
        signIn("9876543210", "arjun123");
        SessionManager.INSTANCE.setAmbOnShift(true);
        // The shift end is set two seconds after now, in wall-clock milliseconds.
        SessionManager.INSTANCE.setShiftEndTime(System.currentTimeMillis() + 2000);
        MainActivity main = openHome();
        assertEquals("On shift", text(main, R.id.activity_navigation_drawer_shift_tv));

        // After one second of looper time there is no dialog yet; after three seconds in total the
        // dialog is up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The idle lets the shift change reach the drawer's shift text.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SessionManager.INSTANCE.getAmbOnShift());
        assertEquals("Off shift", text(main, R.id.activity_navigation_drawer_shift_tv));
    }
}
