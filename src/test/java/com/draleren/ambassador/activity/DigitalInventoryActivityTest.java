/*
 * Exercises the digital inventory screen: six single-digit odometer fields, a fuel list and an
 * accessories checklist. On submit these are checked in a fixed order before the stage is sent.
 * Helpers open the screen at screen id 14 with an in-range location, tap list rows or a view
 * inside them, find the submit button by its text, and type an odometer reading digit by digit
 * while checking that focus moves. The tests assert the values recorded as stage inputs under "14"
 * and the toast each missing field produces.
 */
package com.draleren.ambassador.activity;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.draleren.ambassador.AppTest;
import com.draleren.ambassador.R;
import com.draleren.ambassador.controllers.AmbassadorApp;
import com.draleren.ambassador.utils.UtilityMethods;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DigitalInventoryActivityTest extends AppTest {

    /**
     * The odometer fields in reading order; typeOdometer writes digit i into DIGITS[i].
     */
    private static final int[] DIGITS = {R.id.activity_digital_inventory_number_1_etv,
            R.id.activity_digital_inventory_number_2_etv, R.id.activity_digital_inventory_number_3_etv,
            R.id.activity_digital_inventory_number_4_etv, R.id.activity_digital_inventory_number_5_etv,
            R.id.activity_digital_inventory_number_6_etv};

    private DigitalInventoryActivity openAtInventory() {
        signIn("9876543210", "arjun123");
        AmbassadorApp.mLatitude = 19.0544;
        AmbassadorApp.mLongitude = 72.834;
        Intent intent = UtilityMethods.getIntent(app(), 14).putExtra("data", BACKEND.taskAt(101, 1001, 14));
        return Robolectric.buildActivity(DigitalInventoryActivity.class, intent).setup().get();
    }

    /**
     * A childId of 0 taps the whole row; any other id taps that view inside the row.
     */
    private static void tapRow(DigitalInventoryActivity activity, int recyclerId, int position, int childId) {
        RecyclerView list = activity.findViewById(recyclerId);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        (childId == 0 ? row : row.findViewById(childId)).performClick();
    }

    /** The submit button of the layout has no id: find it by its text, as the user does. */
    private static void submit(DigitalInventoryActivity activity) {
        ArrayList<View> found = new ArrayList<>();
        // Matches the submit label and clicks the first match, so an earlier view in the tree with
        // the same text would be clicked instead.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(R.string.submit_btn_lbl),
                View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        // Idles so that the toast or request the click posts has happened before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void typeOdometer(DigitalInventoryActivity activity, String digits) {
        for (int i = 0; i < digits.length(); i++) {
            ((EditText) activity.findViewById(DIGITS[i])).setText(digits.substring(i, i + 1));
            // After each of digits 1 to 5, focus must jump to the next field; the sixth field has
            // nowhere to go.
            if (i < 5) {
                assertTrue("focus moves on from digit " + (i + 1), activity.findViewById(DIGITS[i + 1]).hasFocus());
            }
        }
    }

    @Test
    public void odometerFuelAndAccessoriesGoToTheNextStage() {
        DigitalInventoryActivity activity = openAtInventory();
        assertEquals("MH01AB1234", text(activity, R.id.registration_no_tv));
        // The leading zero is typed, but the distance is sent as the integer 12345.
        typeOdometer(activity, "012345");
        // Fuel row 3 is sent as fuel_count 4, one above its position.
        tapRow(activity, R.id.activity_digital_inventory_fuel_rv, 3, 0);
        // Accessory rows 0 and 2 arrive in the stage inputs as [1,3].
        tapRow(activity, R.id.activity_digital_inventory_accessories_rv, 0, R.id.accessory_item_cb);
        tapRow(activity, R.id.activity_digital_inventory_accessories_rv, 2, R.id.accessory_item_cb);

        submit(activity);
        Intent next = nextStarted(activity);
        assertEquals(ServiceJobsActivity.class.getName(), next.getComponent().getClassName());
        JsonObject sent = BACKEND.getStageInputs(1001).getAsJsonObject("14");
        assertEquals(4, sent.get("fuel_count").getAsInt());
        assertEquals(12345, sent.get("odometer_distance").getAsInt());
        assertEquals("[1,3]", sent.get("inventory_list").toString());
    }

    @Test
    public void firstMissingItemIsReportedAndNothingIsSentWithoutALocation() {
        DigitalInventoryActivity activity = openAtInventory();
        // With nothing filled in, the inventory is the first check to fail.
        submit(activity);
        assertEquals(activity.getString(R.string.inventory_empty_error_text), lastToast());

        // Rows 1 and 4 are checked, then row 1 is unchecked again, leaving only row 4, which is
        // later sent as [5].
        tapRow(activity, R.id.activity_digital_inventory_accessories_rv, 1, R.id.accessory_item_cb);
        tapRow(activity, R.id.activity_digital_inventory_accessories_rv, 4, R.id.accessory_item_cb);
        tapRow(activity, R.id.activity_digital_inventory_accessories_rv, 1, R.id.accessory_item_cb);
        submit(activity);
        // The inventory now passes, so the odometer is the next check to fail.
        assertEquals(activity.getString(R.string.inventory_distance_error_text), lastToast());

        typeOdometer(activity, "000042");
        submit(activity);
        assertEquals(activity.getString(R.string.inventory_fuel_error_text), lastToast());

        // Row 9 completes the form (fuel_count 10). A zero latitude then stops the submit before
        // any next_stage request is made.
        tapRow(activity, R.id.activity_digital_inventory_fuel_rv, 9, 0);
        AmbassadorApp.mLatitude = 0;
        submit(activity);
        assertTrue(BACKEND.getRequests("task/next_stage").isEmpty());

        // With the latitude restored, the same form goes through, and "000042" is sent as 42.
        AmbassadorApp.mLatitude = 19.0544;
        submit(activity);
        nextStarted(activity);
        JsonObject sent = BACKEND.getStageInputs(1001).getAsJsonObject("14");
        assertEquals(10, sent.get("fuel_count").getAsInt());
        assertEquals(42, sent.get("odometer_distance").getAsInt());
        assertEquals("[5]", sent.get("inventory_list").toString());
    }
}
