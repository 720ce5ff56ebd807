/*
 * Tests the on-job screen for screen id 9. It covers the details taken from the task, completion
 * through a confirm dialog that leads to payment, a ticket overlay that blocks completion until
 * the backend closes the ticket, and cases where completion does not go ahead. openOnJob signs in,
 * sets the app's static location and builds the screen from the backend's task for the queue;
 * completeAndConfirm taps completed and accepts the dialog after checking its message. Ticket and
 * task changes reach the screen as started intents, which the tests pass back in through the
 * controller's newIntent.
 */
package com.draleren.ambassador.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.draleren.ambassador.AppTest;
import com.draleren.ambassador.R;
import com.draleren.ambassador.controllers.AmbassadorApp;
import com.draleren.ambassador.utils.UtilityMethods;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RosOnJobActivityTest extends AppTest {

    /**
     * The location is set before the screen is built, so it is already in place when completion
     * reads it.
     */
    private RosOnJobActivity openOnJob(int queueId) {
        signIn("9876543210", "arjun123");
        AmbassadorApp.mLatitude = 19.0544;
        AmbassadorApp.mLongitude = 72.834;
        Intent intent = UtilityMethods.getIntent(app(), 9).putExtra("data", BACKEND.taskAt(101, queueId, 9));
        return Robolectric.buildActivity(RosOnJobActivity.class, intent).setup().get();
    }

    private static void completeAndConfirm(RosOnJobActivity activity) {
        click(activity, R.id.activity_ros_on_job_completed_btn);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Checking the message makes sure it is the confirm dialog that gets accepted and not some
        // other dialog.
        assertEquals(activity.getString(R.string.confirm_text), shadowOf(confirm).getMessage());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void jobDetailsThenCompleteConfirmOpensPayment() {
        RosOnJobActivity activity = openOnJob(1003);
        assertEquals("Kiran Shah", text(activity, R.id.activity_ros_on_job_customer_name_tv));
        assertEquals("MH04EF9012", text(activity, R.id.registration_no_tv));
        assertTrue(text(activity, R.id.activity_ros_on_job_details_tv).startsWith("Battery drained"));

        completeAndConfirm(activity);
        Intent next = nextStarted(activity);
        assertEquals(PaymentActivity.class.getName(), next.getComponent().getClassName());
        // The stage-9 input for queue 1003 records queue_state 2.
        assertEquals(2, BACKEND.getStageInputs(1003).getAsJsonObject("9").get("queue_state").getAsInt());
    }

    @Test
    public void ticketResolvedByTheBackendClearsItsOverlayAndAllowsCompletion() {
        signIn("9876543210", "arjun123");
        Intent intent = UtilityMethods.getIntent(app(), 9).putExtra("data", BACKEND.taskAt(101, 1003, 9));
        ActivityController<RosOnJobActivity> controller = Robolectric.buildActivity(RosOnJobActivity.class, intent).setup();
        RosOnJobActivity activity = controller.get();
        connectSocket(101);
        click(activity, R.id.activity_ros_on_job_view_ticket_cv);
        RecyclerView tickets = activity.findViewById(R.id.activity_ros_on_job_ticket_list_rv);
        // Measured and laid out by hand so that the first row has a view holder to click.
        tickets.measure(0, 0);
        tickets.layout(0, 0, 1000, 1000);
        tickets.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Waits for the toast that the raised ticket produces.
        idleUntil("the raised ticket", () -> lastToast() != null && lastToast().startsWith("Ticket \""));
        controller.newIntent(nextStarted(activity)); // its ticket update
        View overlay = activity.findViewById(R.id.activity_ros_on_job_ticket_info_layout);
        View completed = activity.findViewById(R.id.activity_ros_on_job_completed_btn);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertFalse(completed.isEnabled());

        // Once the ticket is closed, the next started intent carries the update that hides the
        // overlay and enables completion.
        BACKEND.closeTicket(101);
        controller.newIntent(nextStarted(activity));
        assertEquals(View.GONE, overlay.getVisibility());
        assertTrue(completed.isEnabled());
    }

    @Test
    public void refusedOrUnlocatedCompletionKeepsTheJobOpen() {
        RosOnJobActivity activity = openOnJob(1001);
        // With latitude 0, tapping completed opens no dialog at all, so nothing is sent.
        AmbassadorApp.mLatitude = 0;
        click(activity, R.id.activity_ros_on_job_completed_btn);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        AmbassadorApp.mLatitude = 19.0544;
        BACKEND.taskAt(101, 1001, 4); // the task moved on elsewhere: the server refuses state 9
        completeAndConfirm(activity);
        // The button being enabled again shows that the refusal has been handled.
        idleUntil("the refusal", () -> activity.findViewById(R.id.activity_ros_on_job_completed_btn).isEnabled());
        assertTrue(lastToast(), lastToast().contains("not at state 9"));
        // No next screen was started after the refusal.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aRefusedCallCheckStillUnlocksCallingAfterTwoMinutes() {
        RosOnJobActivity activity = openWithRefusedCallCheck(RosOnJobActivity.class, 9, 1003);
        // Even with the call check refused, the contact button opens the call sheet.
        click(activity, R.id.activity_ros_on_job_contact_btn);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.call_bottom_layout).getVisibility());
    }
}
