/*
 * Tests that connection states from the socket service reach the screens: a broadcast status shows
 * or hides the main screen's drawer overlay, and a logout pushed by the backend over the socket
 * ends the session and returns to the login screen. deliverStatus hands the recorded broadcasts to
 * the receivers by hand. status reads the static connection stream. assertLoggedOut checks the
 * whole sign-out. Each test signs in before building its screen, so that a session exists.
 */
package com.draleren.ambassador.services;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.view.View;

import com.draleren.ambassador.AppTest;
import com.draleren.ambassador.R;
import com.draleren.ambassador.activity.AmbassadorCheckInActivity;
import com.draleren.ambassador.activity.LoginActivity;
import com.draleren.ambassador.activity.MainActivity;
import com.draleren.ambassador.controllers.SessionManager;
import com.draleren.ambassador.viewmodels.ConnectionStatusViewModel;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class SocketServiceTest extends AppTest {

    /**
     * Delivers the broadcasts sent so far to the receivers the screen registered, with the screen
     * as their context, as a device does (Robolectric hands them the sender's context).
     */
    private static void deliverStatus(MainActivity main) {
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            for (BroadcastReceiver receiver : shadowOf(app()).getReceiversForIntent(intent)) {
                receiver.onReceive(main, intent);
            }
        }
        // Clearing matters because each call replays every recorded broadcast: without it, a later
        // call would deliver "connection_lost" again.
        shadowOf(app()).clearBroadcastIntents();
    }

    private static String status() {
        // A fresh view model is enough because the stream is static; getValue sees a posted status
        // only after the main looper has run, which idleUntil does.
        return new ConnectionStatusViewModel().getConnectionStatus().getValue();
    }

    private static void assertLoggedOut(Activity screen) {
        idleUntil("the logout", screen::isFinishing);
        Intent login;
        // Started intents without a component, such as the permission requests, are skipped until
        // the one for the login screen.
        do { // past the permission requests
            login = shadowOf(screen).getNextStartedActivity();
        } while (login.getComponent() == null);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The flags must be exactly these two, with no others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        assertFalse(SessionManager.INSTANCE.isUserLoggedIn());
        assertEquals(SocketService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void connectionStatesReachTheDrawerOverlay() {
        signIn("9876543210", "arjun123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View overlay = main.findViewById(R.id.activity_navigation_drawer_status_layout);
        // What the service broadcasts when its connection fails.
        app().sendBroadcast(new Intent(SocketService.ACTION_STATUS).putExtra("status", "connection_lost"));
        deliverStatus(main);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("Connection lost. Reconnecting…", text(main, R.id.activity_navigation_drawer_status_tv));

        // Creates the services the screens asked to start; the test then expects the socket to
        // connect as ambassador 101 and post "set_connection".
        runStartedServices();
        idleUntil("the socket", () -> BACKEND.isConnected(101));
        assertEquals("set_connection", status());
        deliverStatus(main);
        assertEquals(View.GONE, overlay.getVisibility());

        BACKEND.pushLogout(101);
        // The logout arrives on the socket's own thread, so the test waits until the broadcast has
        // been recorded before reading the status.
        idleUntil("the logout broadcast", () -> !shadowOf(app()).getBroadcastIntents().isEmpty());
        assertEquals("logout", status());
        deliverStatus(main);
        assertLoggedOut(main);
    }

    @Test
    public void logoutFromTheSocketSignsOutOfCheckIn() {
        // The intent that sign-in opens is the one the check-in screen is built with.
        Intent intent = signIn("9876543210", "arjun123");
        AmbassadorCheckInActivity checkIn = Robolectric.buildActivity(AmbassadorCheckInActivity.class, intent).setup().get();
        connectSocket(101);

        // Unlike the first test, no deliverStatus call is made here, so the check-in screen must
        // reach the logout without its receivers being fed by hand.
        BACKEND.pushLogout(101);
        assertLoggedOut(checkIn);
    }
}
