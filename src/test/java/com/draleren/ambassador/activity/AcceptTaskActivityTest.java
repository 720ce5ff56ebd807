/*
 * Robolectric tests of the task-offer screen. An offer pushed over the socket after check-in opens
 * the screen with the task's figures and a running countdown. Accepting with a location fix posts
 * queue_state 1 to task/next_stage and moves on to the safety-photo screen. Accepting without a
 * fix sends nothing, and the countdown then bans the ambassador. The pre-assigned variant loads
 * its own task from task/pre_assigned and hides the accept controls. Each test signs in first, and
 * the helpers drive the main looper so that dialogs and timers actually run.
 */
package com.draleren.ambassador.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.draleren.ambassador.AppTest;
import com.draleren.ambassador.R;
import com.draleren.ambassador.controllers.AmbassadorApp;
import com.draleren.ambassador.services.SocketService;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AcceptTaskActivityTest extends AppTest {

    /**
     * Runs create, start and resume with the given intent, so the views are filled from the
     * intent's extras before the test reads them.
     */
    private static AcceptTaskActivity open(Intent intent) {
        return Robolectric.buildActivity(AcceptTaskActivity.class, intent).setup().get();
    }

    /**
     * Presses OK on the latest alert dialog, then drains the main looper so work posted by the
     * click, such as the request callback or the next screen, has run before the test asserts.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the main looper's clock forward so countdown ticks scheduled in that span fire; a
     * plain idle would not advance time.
     */
    private static void idleSeconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void socketOfferShowsTheTaskAndAcceptOpensTheNextScreen() {
        signIn("9876543210", "arjun123");
        // Checks ambassador 101 in on the backend before MainActivity connects the socket that
        // delivers the offer.
        BACKEND.checkIn(101);
        SocketService.mSendSessionData = true; // as a successful attendance leaves it
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the services MainActivity started; the offer arriving through them launches
        // AcceptTaskActivity, whose intent nextStarted returns.
        runStartedServices();
        Intent offer = nextStarted(main);
        assertEquals(AcceptTaskActivity.class.getName(), offer.getComponent().getClassName());

        AcceptTaskActivity activity = open(offer);
        assertEquals("ETA: 15 min", text(activity, R.id.task_eta_tv));
        assertEquals("Distance: 4.2 km", text(activity, R.id.distance_tv));
        assertEquals("Arjun Mehta", text(activity, R.id.activity_accept_task_start_point_tv));
        assertEquals("Rohan Verma", text(activity, R.id.end_point_tv));
        assertEquals("₹ 500", text(activity, R.id.daily_target_amount_tv));
        assertEquals("Task amount: ₹ 120", text(activity, R.id.task_amount_tv));
        assertEquals("6", text(activity, R.id.task_count_tv));
        assertEquals("4", text(activity, R.id.tasksProgressTv));
        // 4 of the daily target of 10 done
        assertEquals(40, ((ProgressBar) activity.findViewById(R.id.task_progress_bar)).getProgress());
        // Reads the countdown, then checks it is lower one simulated second later, which shows the
        // timer ticks and is not just drawn once.
        int countdown = Integer.parseInt(text(activity, R.id.task_count_down_v));
        idleSeconds(1);
        assertTrue(Integer.parseInt(text(activity, R.id.task_count_down_v)) < countdown);

        // Non-zero coordinates count as a fix; the second test shows that accepting without one
        // sends nothing.
        AmbassadorApp.mLatitude = 19.06;
        AmbassadorApp.mLongitude = 72.83;
        click(activity, R.id.accept_task_btn);
        confirm();
        Intent next = nextStarted(activity);
        assertEquals(SafetyPhotographActivity.class.getName(), next.getComponent().getClassName());
        // The next screen receives the server's answer as its data extra, and that answer names
        // screen 17.
        assertTrue(next.getStringExtra("data").contains("\"screen_id\":17"));
        // Exactly this accept is expected to post queue 1001 with queue_state 1, after which the
        // offer screen finishes.
        JsonObject sent = BACKEND.getRequests("task/next_stage").get(0).json();
        assertEquals(1001, sent.get("queue_id").getAsInt());
        assertEquals(1, sent.get("queue_state").getAsInt());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutAFixNothingIsSentAndTheCountdownBans() {
        signIn("9876543210", "arjun123");
        // The intent carries task 1003 at screen 7 directly, and this test sets no location, so
        // accepting has no fix.
        Intent intent = new Intent(app(), AcceptTaskActivity.class).putExtra("data", BACKEND.taskAt(101, 1003, 7));
        AcceptTaskActivity activity = open(intent);
        // Service type 3: the pick-up address link instead of the task figures.
        assertEquals(View.GONE, activity.findViewById(R.id.task_info_ll).getVisibility());
        click(activity, R.id.activity_accept_task_view_address_tv);
        assertEquals("Phoenix Mall, Lower Parel, Mumbai 400013",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        click(activity, R.id.accept_task_btn);
        confirm();
        assertTrue(BACKEND.getRequests("task/next_stage").isEmpty());

        // Idles three seconds past the displayed count so the final tick surely fires; the button
        // then shows the disabled banned label and MainActivity starts.
        idleSeconds(Integer.parseInt(text(activity, R.id.task_count_down_v)) + 3);
        assertEquals(activity.getString(R.string.banned_btn_lbl), text(activity, R.id.accept_task_btn));
        assertFalse(activity.findViewById(R.id.accept_task_btn).isEnabled());
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        // Back after the ban is expected to leave mSendSessionData set and to start MainActivity
        // again.
        activity.onBackPressed();
        assertTrue(SocketService.mSendSessionData);
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void preAssignedTaskShowsItsDetailsWithoutAcceptControls() {
        signIn("9876543210", "arjun123");
        BACKEND.taskAt(101, 1001, 17);
        // Ambassador 101 stands on task 1001 at screen 17 while the backend holds a pre-assigned
        // offer; the screen fetches that offer itself.
        BACKEND.offerPreAssignedTask(101);
        // The intent of the drawer's new-task button.
        AcceptTaskActivity activity = open(new Intent(app(), AcceptTaskActivity.class).putExtra("pre_assigned_task", true));
        // The fetch is asynchronous, so the test waits for the end-point label to fill, then
        // requires exactly one task/pre_assigned request.
        idleUntil("the pre-assigned task", () -> !text(activity, R.id.end_point_tv).isEmpty());
        assertEquals(1, BACKEND.getRequests("task/pre_assigned").size());
        assertEquals("Anita Rao", text(activity, R.id.end_point_tv));
        assertEquals("ETA: 15 min", text(activity, R.id.task_eta_tv));
        assertEquals(View.GONE, activity.findViewById(R.id.accept_task_btn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.activity_accept_task_time_out_layout).getVisibility());
    }
}
