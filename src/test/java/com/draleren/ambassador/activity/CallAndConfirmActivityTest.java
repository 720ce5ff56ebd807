/*
 * Robolectric tests of the call-and-confirm screen for task 1001 at screen 12. The screen shows
 * the customer's name, address and amount, and lets the ambassador call the customer. It submits
 * only when the address and amount are confirmed, a payment mode is chosen, the ambassador is
 * within range of the customer and a location fix exists. A confirmed submit records payment_mode
 * as a stage input and opens CapturePhotosActivity. The open helper sets the coordinates before
 * the activity is built, because setup already decides whether submit is enabled; a later
 * location-status update makes the screen check again.
 */
package com.draleren.ambassador.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.draleren.ambassador.AppTest;
import com.draleren.ambassador.R;
import com.draleren.ambassador.adapters.CallAdapterTest;
import com.draleren.ambassador.controllers.AmbassadorApp;
import com.draleren.ambassador.utils.UtilityMethods;
import com.draleren.ambassador.viewmodels.ConnectionStatusViewModel;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class CallAndConfirmActivityTest extends AppTest {

    /** Signs in, stands at the given place and opens screen 12 of task 1001 as the app does. */
    private CallAndConfirmActivity open(double latitude, double longitude) {
        signIn("9876543210", "arjun123");
        AmbassadorApp.mLatitude = latitude;
        AmbassadorApp.mLongitude = longitude;
        // getIntent picks the activity for screen 12, and the data extra carries the backend's
        // task answer for it.
        Intent intent = UtilityMethods.getIntent(app(), 12).putExtra("data", BACKEND.taskAt(101, 1001, 12));
        return Robolectric.buildActivity(CallAndConfirmActivity.class, intent).setup().get();
    }

    @Test
    public void confirmedAddressAmountAndModeMoveToThePhotos() {
        // These coordinates lie close to the customer, so submit starts enabled.
        CallAndConfirmActivity activity = open(19.0544, 72.834);
        assertEquals("Rohan Verma", text(activity, R.id.activity_cc_name_tv));
        assertEquals("14 Hill Road, Bandra West, Mumbai 400050", text(activity, R.id.activity_cc_address_tv));
        assertTrue(text(activity, R.id.activity_cc_amount_tv).endsWith("2499.0"));
        assertTrue(activity.findViewById(R.id.activity_cc_submit_btn).isEnabled());

        click(activity, R.id.activity_cc_confirm_address_sw);
        click(activity, R.id.activity_cc_confirm_amount_sw);
        click(activity, R.id.activity_cc_card_payment_rb);
        click(activity, R.id.activity_cc_submit_btn);
        // Confirming the dialog sends the stage; the chosen card payment must be stored as
        // payment_mode 2 under screen 12's stage inputs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent next = nextStarted(activity);
        assertEquals(CapturePhotosActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, BACKEND.getStageInputs(1001).getAsJsonObject("12").get("payment_mode").getAsInt());
    }

    @Test
    public void callingTheCustomerShowsTheConfirmation() {
        signIn("9876543210", "arjun123");
        Intent intent = UtilityMethods.getIntent(app(), 12).putExtra("data", BACKEND.taskAt(101, 1001, 12));
        // Keeps the controller so the intent produced by the call can be delivered back to this
        // same activity through newIntent.
        ActivityController<CallAndConfirmActivity> controller = Robolectric.buildActivity(CallAndConfirmActivity.class, intent).setup();
        CallAndConfirmActivity activity = controller.get();
        View confirmation = activity.findViewById(R.id.activity_cc_confirmation_layout);
        assertEquals(View.GONE, confirmation.getVisibility());
        connectSocket(101);

        // Opens the call sheet from the primary-call button; its numbers load asynchronously,
        // hence the wait below.
        CallAdapterTest.openSheet(activity, R.id.activity_cc_primary_call_btn);
        RecyclerView numbers = activity.findViewById(R.id.call_rv);
        idleUntil("the numbers", () -> numbers.getChildCount() > 0);
        // Calls the first number, which starts an intent the test then feeds back; afterwards the
        // confirmation layout and submit button are visible.
        numbers.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.call_button).performClick();
        controller.newIntent(nextStarted(activity)); // the called task, pushed to this screen
        assertEquals(View.VISIBLE, confirmation.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_cc_submit_btn).getVisibility());
    }

    @Test
    public void submitReportsTheFirstUnmetItemAndNeedsRangeAndFix() {
        // At the service centre (a later location): out of range of the customer, the first undone one.
        CallAndConfirmActivity activity = open(19.1136, 72.8697);
        // From the service-centre coordinates the customer is out of range, so submit starts
        // disabled.
        assertFalse(activity.findViewById(R.id.activity_cc_submit_btn).isEnabled());
        AmbassadorApp.mLatitude = 19.0545;
        AmbassadorApp.mLongitude = 72.8341;
        // Moving near the customer is only noticed after a location-status update, which makes the
        // screen check range again.
        ConnectionStatusViewModel.setLocationStatus("update");
        idleUntil("submit enabled near the customer", () -> activity.findViewById(R.id.activity_cc_submit_btn).isEnabled());

        // Each submit reports only the first unmet item as a toast, in the order address, then
        // amount, then payment mode.
        click(activity, R.id.activity_cc_submit_btn);
        assertEquals(activity.getString(R.string.check_in_error_msg, activity.getString(R.string.confirm_address_lbl)), lastToast());
        click(activity, R.id.activity_cc_confirm_address_sw);
        click(activity, R.id.activity_cc_submit_btn);
        assertEquals(activity.getString(R.string.check_in_error_msg, activity.getString(R.string.confirm_amount_lbl)), lastToast());
        click(activity, R.id.activity_cc_confirm_amount_sw);
        click(activity, R.id.activity_cc_submit_btn);
        assertEquals(activity.getString(R.string.select_error_msg, activity.getString(R.string.payment_mode_lbl)), lastToast());

        // Everything confirmed but the fix lost: no dialog, nothing sent.
        click(activity, R.id.activity_cc_online_payment_rb);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // A zero latitude counts as no fix, so the submit opens no dialog and posts nothing.
        AmbassadorApp.mLatitude = 0;
        click(activity, R.id.activity_cc_submit_btn);
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(BACKEND.getRequests("/task/next_stage").isEmpty());
    }

    @Test
    public void aTaskWithOneLocationShowsThatCustomer() {
        signIn("9876543210", "arjun123");
        JsonObject answer = JsonParser.parseString(BACKEND.taskAt(101, 1001, 12)).getAsJsonObject();
        // Removing index 2 and then index 1 leaves only the first location; removing 1 first would
        // shift the later entry down to index 1.
        answer.getAsJsonObject("data").getAsJsonObject("task").getAsJsonArray("locations_list").remove(2);
        answer.getAsJsonObject("data").getAsJsonObject("task").getAsJsonArray("locations_list").remove(1);
        Intent intent = UtilityMethods.getIntent(app(), 12).putExtra("data", answer.toString());
        CallAndConfirmActivity activity = Robolectric.buildActivity(CallAndConfirmActivity.class, intent).setup().get();
        // With a single location, the screen still shows that customer's name and address.
        assertEquals("Rohan Verma", text(activity, R.id.activity_cc_name_tv));
        assertEquals("14 Hill Road, Bandra West, Mumbai 400050", text(activity, R.id.activity_cc_address_tv));
    }
}
