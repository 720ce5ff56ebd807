/*
 * Robolectric tests for the service-jobs stage (screen 5) of a task held by the test backend. A
 * signed-in ambassador opens the screen and picks job subtypes from the expandable group list.
 * Each pick moves into the selected-jobs list, and removing it puts it back. The ambassador can
 * add free-text extra jobs, then submits or skips through a confirmation dialog. Each test then
 * reads what the backend recorded under stage "5" for the queue. The helpers idle the main looper
 * after taps so that posted adapter updates land before the assertions run.
 */
package com.draleren.ambassador.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import androidx.recyclerview.widget.RecyclerView;

import com.draleren.ambassador.AppTest;
import com.draleren.ambassador.R;
import com.draleren.ambassador.controllers.AmbassadorApp;
import com.draleren.ambassador.utils.UtilityMethods;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServiceJobsActivityTest extends AppTest {

    /**
     * Signs in and sets the app's static location before the activity is built, because setup()
     * creates and resumes the screen. Screen id 5 goes to both getIntent and taskAt, so the intent
     * and the task data name the same stage.
     */
    private ServiceJobsActivity openAtServiceJobs(String phone, String password, int ambId, int queueId) {
        signIn(phone, password);
        AmbassadorApp.mLatitude = 19.0544;
        AmbassadorApp.mLongitude = 72.834;
        Intent intent = UtilityMethods.getIntent(app(), 5).putExtra("data", BACKEND.taskAt(ambId, queueId, 5));
        return Robolectric.buildActivity(ServiceJobsActivity.class, intent).setup().get();
    }

    /** Taps a subtype row of a job group, as the expanded list shows it. */
    private static void pick(ServiceJobsActivity activity, int group, int child) {
        ExpandableListView groups = activity.findViewById(R.id.activity_add_service_jobs_elv);
        // The row view comes straight from the adapter's getChildView rather than from the
        // on-screen list, so the group does not need to be expanded for the tap to reach the
        // listener the adapter put on the row.
        groups.getExpandableListAdapter().getChildView(group, child, false, null, groups).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts the subtypes a group still offers; the first test traces 2, then 1 after a pick, then
     * 2 again after the pick is removed.
     */
    private static int subtypesLeft(ServiceJobsActivity activity, int group) {
        ExpandableListView groups = activity.findViewById(R.id.activity_add_service_jobs_elv);
        return groups.getExpandableListAdapter().getChildrenCount(group);
    }

    private static void confirm() {
        // Presses the positive button of the newest alert dialog, which is the confirmation step
        // for both submit and skip.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void pickedAndAdditionalJobsGoToTheNextStage() {
        ServiceJobsActivity activity = openAtServiceJobs("9876543210", "arjun123", 101, 1001);
        RecyclerView selected = activity.findViewById(R.id.activity_selected_service_jobs_rv);
        // For task 1001 one job is already selected on entry, and the skip button stays hidden.
        assertEquals(1, selected.getAdapter().getItemCount()); // the booked oil change
        assertEquals(2, subtypesLeft(activity, 0));
        assertEquals(View.GONE, activity.findViewById(R.id.activity_service_jobs_skip_btn).getVisibility());

        pick(activity, 1, 0);
        assertEquals(2, selected.getAdapter().getItemCount());
        assertEquals(1, subtypesLeft(activity, 1));
        // RecyclerView may not have laid out the new row right after the adapter change, so the
        // test waits until a holder exists at position 1 before tapping its remove icon.
        idleUntil("the picked row", () -> selected.findViewHolderForAdapterPosition(1) != null);
        selected.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.selected_service_jobs_item_remove_iv).performClick();
        assertEquals(1, selected.getAdapter().getItemCount());
        assertEquals(2, subtypesLeft(activity, 1));
        // The ids sent later, [11,32], hold the job selected on entry plus this pick; the group 1
        // subtype that was picked and removed does not appear.
        pick(activity, 2, 1);

        click(activity, R.id.layout_new_service_jobs_btn);
        AlertDialog extra = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText extraText = extra.findViewById(R.id.additional_service_jobs_etv);
        // With the text still empty, the add button sets an error on the field and leaves the
        // dialog open.
        extra.findViewById(R.id.additional_service_jobs_add_btn).performClick();
        assertNotNull(extraText.getError());
        assertTrue(extra.isShowing());
        extraText.setText("Wiper blades");
        extra.findViewById(R.id.additional_service_jobs_add_btn).performClick();
        // Once the extra job is added, pressing the latest alert dialog's positive button sends
        // the stage, and the screen moves to the on-job activity.
        confirm();

        Intent next = nextStarted(activity);
        assertEquals(RosOnJobActivity.class.getName(), next.getComponent().getClassName());
        JsonObject sent = BACKEND.getStageInputs(1001).getAsJsonObject("5");
        // The list is compared as its JSON text, so both the ids and their order are checked.
        assertEquals("[11,32]", sent.get("service_jobs_list").toString());
        assertEquals("Wiper blades", sent.get("additional_services").getAsString());
    }

    @Test
    public void skipWhenAllowedSendsNoJobs() {
        // Task 2001 allows skipping, so the skip button is visible here, unlike for task 1001.
        ServiceJobsActivity activity = openAtServiceJobs("81234567", "weiling123", 102, 2001);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_service_jobs_skip_btn).getVisibility());
        // A subtype is picked before skipping, so the test shows that a skip drops even picked
        // jobs.
        pick(activity, 0, 0);
        click(activity, R.id.activity_service_jobs_skip_btn);
        assertEquals(activity.getString(R.string.skip_service_jobs_text),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        confirm();

        nextStarted(activity);
        JsonObject sent = BACKEND.getStageInputs(2001).getAsJsonObject("5");
        // Stage 5 is still recorded, but neither the job list key nor the extra-services key is
        // present.
        assertFalse(sent.has("service_jobs_list"));
        assertFalse(sent.has("additional_services"));
    }

    @Test
    public void aCancelledSkipLeavesTheNextSubmitWhole() {
        // The skip dialog is cancelled and then a normal submit follows; the job list must still
        // be sent, so the cancel leaves no state behind that would strip it.
        ServiceJobsActivity activity = openAtServiceJobs("81234567", "weiling123", 102, 2001);
        pick(activity, 0, 0);
        click(activity, R.id.activity_service_jobs_skip_btn);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(activity, R.id.activity_add_service_jobs_submit_btn);
        confirm();
        nextStarted(activity);
        assertTrue(BACKEND.getStageInputs(2001).getAsJsonObject("5").has("service_jobs_list"));
    }

    @Test
    public void theSameTaskAgainShowsEachGroupOnce() {
        ServiceJobsActivity activity = openAtServiceJobs("9876543210", "arjun123", 101, 1001);
        ExpandableListView groups = activity.findViewById(R.id.activity_add_service_jobs_elv);
        int shown = groups.getExpandableListAdapter().getGroupCount();
        // Delivering the same task again through onNewIntent must not grow the group count, so a
        // reload replaces the groups instead of appending to them.
        activity.onNewIntent(activity.getIntent()); // the task pushed to this screen again
        assertEquals(shown, groups.getExpandableListAdapter().getGroupCount());
    }
}
