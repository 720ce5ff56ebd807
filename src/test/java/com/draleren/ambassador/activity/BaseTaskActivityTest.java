/*
 * Robolectric tests of the pre-assigned task panel that several task screens share. While
 * ambassador 101 works task 1001 at a given screen, a second task 1002 is offered, shown in a
 * panel with a countdown, and answered through task/next_stage. The tests run the panel on the
 * safety-photo, photo-capture and payment screens. They cover accepting, rejecting, an answer
 * withheld without a location fix, the countdown ending with and without a fix, a destroyed
 * screen, and an answer the server refuses. The helpers prepare the backend and intent, press
 * dialog buttons, wait for the follow-up dialog, and require exactly one posted answer.
 */
package com.draleren.ambassador.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.draleren.ambassador.AppTest;
import com.draleren.ambassador.R;
import com.draleren.ambassador.backend.Backend;
import com.draleren.ambassador.controllers.AmbassadorApp;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BaseTaskActivityTest extends AppTest {

    /** Signs in, puts ambassador 101 on task 1001 at the screen, offers the pre-assigned task 1002 and opens the screen. */
    private <T extends Activity> T openWithOffer(Class<T> type, int screenId) {
        return offer(type, screenId).get();
    }

    /**
     * Returns the controller rather than the activity so a test can drive the lifecycle itself, as
     * the destroyed-screen test does.
     */
    private <T extends Activity> ActivityController<T> offer(Class<T> type, int screenId) {
        signIn("9876543210", "arjun123");
        BACKEND.taskAt(101, 1001, screenId);
        BACKEND.offerPreAssignedTask(101);
        // The screen reads its task from the data extra, which here holds the backend's current
        // answer for ambassador 101.
        Intent intent = new Intent(app(), type).putExtra("data", BACKEND.currentAnswer(101));
        // setup runs create through resume, so the panel and its countdown are already running
        // when the controller returns.
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Clicks the button on the latest dialog, then waits until a different dialog becomes latest,
     * because the result dialog appears only after the asynchronous answer returns.
     */
    private static AlertDialog answer(int button) {
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(button).performClick();
        idleUntil("the answer's dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Fails unless exactly one answer was posted, so a duplicate send is caught here.
     */
    private static JsonObject lastAnswer() {
        List<Backend.Request> sent = BACKEND.getRequests("task/next_stage");
        assertEquals(1, sent.size());
        return sent.get(0).json();
    }

    @Test
    public void acceptingThePreAssignedTaskShowsTheNewTaskButton() {
        SafetyPhotographActivity activity = openWithOffer(SafetyPhotographActivity.class, 17);
        assertEquals(View.VISIBLE, visibility(activity, R.id.pre_assign_task_layout));
        assertEquals("Hyundai", text(activity, R.id.pre_assign_brand_name_tv));
        assertEquals("MH02CD5678", text(activity, R.id.pre_assign_registration_no_tv));
        // One simulated second must lower the displayed count, which shows the panel's timer runs.
        int countdown = Integer.parseInt(text(activity, R.id.task_count_down_v));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Integer.parseInt(text(activity, R.id.task_count_down_v)) < countdown);
        assertEquals(View.GONE, visibility(activity, R.id.task_info_ll));

        click(activity, R.id.accept_task_btn); // view and confirm
        // The first click only reveals the task details and the count; the second click opens the
        // accept-or-reject dialog.
        assertEquals(View.VISIBLE, visibility(activity, R.id.task_info_ll));
        assertEquals("6", text(activity, R.id.task_count_tv));
        AmbassadorApp.mLatitude = 19.06;
        AmbassadorApp.mLongitude = 72.83;
        click(activity, R.id.accept_task_btn);
        // Accepting must post queue 1002 with pre_assigned and accept_task both true, then show
        // the accepted message.
        AlertDialog accepted = answer(AlertDialog.BUTTON_POSITIVE);
        JsonObject sent = lastAnswer();
        assertEquals(1002, sent.get("queue_id").getAsInt());
        assertTrue(sent.get("pre_assigned").getAsBoolean());
        assertTrue(sent.get("accept_task").getAsBoolean());
        assertEquals(activity.getString(R.string.task_accepted_lbl),
                ((TextView) accepted.findViewById(R.id.task_confirmation_tv)).getText().toString());
        // Dismissing the result hides the panel and, since the task was accepted, shows the
        // drawer's new-task button, which opens AcceptTaskActivity with pre_assigned_task set.
        accepted.findViewById(R.id.ok_btn).performClick();
        assertEquals(View.GONE, visibility(activity, R.id.pre_assign_task_layout));
        assertEquals(View.VISIBLE, visibility(activity, R.id.activity_navigation_drawer_new_task_btn));
        click(activity, R.id.activity_navigation_drawer_new_task_btn);
        Intent next = nextStarted(activity);
        assertEquals(AcceptTaskActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("pre_assigned_task", false));
    }

    @Test
    public void rejectingWaitsForAFixThenShowsTheRejectedDialog() {
        CapturePhotosActivity activity = openWithOffer(CapturePhotosActivity.class, 2);
        assertEquals(View.VISIBLE, visibility(activity, R.id.pre_assign_task_layout));
        click(activity, R.id.accept_task_btn);
        click(activity, R.id.accept_task_btn);
        // Rejects before any location is set in this test.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No fix: nothing is sent, and the panel is back at "view and confirm".
        assertTrue(BACKEND.getRequests("task/next_stage").isEmpty());
        assertEquals(activity.getString(R.string.view_and_confirm_btn_text), text(activity, R.id.accept_task_btn));
        assertEquals(View.GONE, visibility(activity, R.id.task_info_ll));

        AmbassadorApp.mLatitude = 19.06;
        AmbassadorApp.mLongitude = 72.83;
        // With a fix, the same two clicks and a reject send accept_task false and show the
        // rejected message. Dismissing it hides the panel and keeps the new-task button hidden.
        click(activity, R.id.accept_task_btn);
        click(activity, R.id.accept_task_btn);
        AlertDialog rejected = answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(lastAnswer().get("accept_task").getAsBoolean());
        assertEquals(activity.getString(R.string.new_task_rejected_lbl),
                ((TextView) rejected.findViewById(R.id.task_confirmation_tv)).getText().toString());
        rejected.findViewById(R.id.ok_btn).performClick();
        assertEquals(View.GONE, visibility(activity, R.id.pre_assign_task_layout));
        assertEquals(View.GONE, visibility(activity, R.id.activity_navigation_drawer_new_task_btn));
    }

    @Test
    public void countdownEndSendsARejectionAndHidesThePanel() {
        PaymentActivity activity = openWithOffer(PaymentActivity.class, 4);
        assertEquals(View.VISIBLE, visibility(activity, R.id.pre_assign_task_layout));
        AmbassadorApp.mLatitude = 19.06;
        AmbassadorApp.mLongitude = 72.83;
        // Running three seconds past the displayed count ends the countdown; with a fix that posts
        // a rejection, and the panel closes once the answer returns.
        shadowOf(Looper.getMainLooper()).idleFor(
                Duration.ofSeconds(Integer.parseInt(text(activity, R.id.task_count_down_v)) + 3));
        idleUntil("the panel to close", () -> visibility(activity, R.id.pre_assign_task_layout) == View.GONE);
        JsonObject sent = lastAnswer();
        assertTrue(sent.get("pre_assigned").getAsBoolean());
        assertFalse(sent.get("accept_task").getAsBoolean());
    }

    @Test
    public void countdownEndWithoutAFixClosesThePanel() {
        CapturePhotosActivity activity = openWithOffer(CapturePhotosActivity.class, 2);
        // Without a location, the countdown's end still hides the panel.
        shadowOf(Looper.getMainLooper()).idleFor(
                Duration.ofSeconds(Integer.parseInt(text(activity, R.id.task_count_down_v)) + 3));
        assertEquals(View.GONE, visibility(activity, R.id.pre_assign_task_layout));
    }

    @Test
    public void aDestroyedScreenLeavesTheOfferAlone() {
        ActivityController<PaymentActivity> screen = offer(PaymentActivity.class, 4);
        AmbassadorApp.mLatitude = 19.06;
        AmbassadorApp.mLongitude = 72.83;
        // The button is looked up before destruction, so its state can still be read afterwards.
        View accept = screen.get().findViewById(R.id.accept_task_btn);
        screen.pause().stop().destroy(); // as a rotation does
        // Seventy seconds pass on the main looper after destroy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
        assertTrue(accept.isEnabled()); // the countdown did not end and answer for the dead screen
        assertTrue(BACKEND.getRequests("task/next_stage").isEmpty());
    }

    @Test
    public void aRefusedAnswerCanBeGivenAgain() {
        CapturePhotosActivity activity = openWithOffer(CapturePhotosActivity.class, 2);
        AmbassadorApp.mLatitude = 19.06;
        AmbassadorApp.mLongitude = 72.83;
        BACKEND.pushLogout(101); // checked out elsewhere: the server refuses the answer
        click(activity, R.id.accept_task_btn);
        click(activity, R.id.accept_task_btn);
        // Accepting is refused by the server and shown as a toast beginning with "Check in"; the
        // button stays enabled so the answer can be tried again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil("the refusal", () -> lastToast() != null && lastToast().startsWith("Check in"));
        assertTrue(activity.findViewById(R.id.accept_task_btn).isEnabled());
    }
}
