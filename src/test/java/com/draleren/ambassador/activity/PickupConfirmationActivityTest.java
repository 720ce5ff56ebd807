/*
 * Tests the pickup confirmation screen for screen id 11. Confirming sends a stage input and moves
 * on to screen 12, while a message without a data object leaves the screen open.
 */
package com.draleren.ambassador.activity;

import android.app.AlertDialog;
import android.content.Intent;

import com.draleren.ambassador.AppTest;
import com.draleren.ambassador.R;
import com.draleren.ambassador.controllers.AmbassadorApp;
import com.draleren.ambassador.utils.UtilityMethods;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PickupConfirmationActivityTest extends AppTest {

    @Test
    public void confirmSendsTheNextStageAndOpensCallAndConfirm() {
        signIn("9876543210", "arjun123");
        Intent intent = UtilityMethods.getIntent(app(), 11).putExtra("data", BACKEND.taskAt(101, 1001, 11));
        PickupConfirmationActivity activity = Robolectric.buildActivity(PickupConfirmationActivity.class, intent).setup().get();
        // The location is set after setup but before the click, so these values end up in the
        // stage input sent on confirm.
        AmbassadorApp.mLatitude = 19.0544;
        AmbassadorApp.mLongitude = 72.834;

        click(activity, R.id.activity_pickup_confirmation_btn);
        // Confirming also needs the positive button of the dialog that the button opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent next = nextStarted(activity);
        assertEquals(CallAndConfirmActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("data").contains("\"screen_id\":12"));
        assertTrue(activity.isFinishing());
        JsonObject sent = BACKEND.getStageInputs(1001).getAsJsonObject("11");
        // The stage input for screen 11 records queue_state 3 and the latitude set above, compared
        // within 1e-9.
        assertEquals(3, sent.get("queue_state").getAsInt());
        assertEquals(19.0544, sent.get("latitude").getAsDouble(), 1e-9);
    }

    @Test
    public void dataWithoutItsDataObjectLeavesTheScreenAsItIs() {
        signIn("9876543210", "arjun123");
        // The payload has success and msg but no data object.
        Intent intent = UtilityMethods.getIntent(app(), 11).putExtra("data", "{\"success\":true,\"msg\":\"No task\"}");
        PickupConfirmationActivity activity = Robolectric.buildActivity(PickupConfirmationActivity.class, intent).setup().get();
        assertFalse(activity.isFinishing());
    }
}
