/*
 * Tests the safety photograph screen for screen id 17. First a safe-driving animation dialog plays
 * and closes itself. Then come three kit tiles, each opening a dialog whose text, picture and
 * button label are checked before the camera is answered. Finally submit moves on to pickup
 * confirmation. Camera and storage permissions are granted up front so the capture path can run;
 * photos are answered through CapturePhotosActivityTest.answerCamera and counted on screen.
 */
package com.draleren.ambassador.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.ExifInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draleren.ambassador.AppTest;
import com.draleren.ambassador.R;
import com.draleren.ambassador.controllers.AmbassadorApp;
import com.draleren.ambassador.utils.UtilityMethods;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SafetyPhotographActivityTest extends AppTest {

    @Test
    public void safeDrivingPlaysThenKitPhotosAreTakenAndSubmitted() throws Exception {
        signIn("9876543210", "arjun123");
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AmbassadorApp.mLatitude = 19.0544;
        AmbassadorApp.mLongitude = 72.834;
        Intent intent = UtilityMethods.getIntent(app(), 17).putExtra("data", BACKEND.taskAt(101, 1001, 17));
        SafetyPhotographActivity activity = Robolectric.buildActivity(SafetyPhotographActivity.class, intent).setup().get();

        // Task 1001 has a vehicle and safe-driving tips: the animation plays and closes itself.
        AlertDialog safeDriving = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(safeDriving.findViewById(R.id.animation_view));
        idleUntil("the safe-driving animation played", () -> !safeDriving.isShowing());
        // A safe-driving arrival request has been recorded by the time the dialog closes.
        assertFalse(BACKEND.getRequests("safe_driving/arrival_").isEmpty());

        RecyclerView tiles = activity.findViewById(R.id.activity_safety_photo_recycler_view);
        // Parallel arrays indexed by tile: mask, gloves, shoes; only the first tile asks for a
        // selfie.
        int[] texts = {R.string.mask_dialog_text, R.string.gloves_dialog_text, R.string.shoes_dialog_text};
        int[] pictures = {R.drawable.mask, R.drawable.gloves, R.drawable.shoes};
        int[] buttons = {R.string.take_selfie_btn_lbl, R.string.take_photo_lbl, R.string.take_photo_lbl};
        assertEquals("3", text(activity, R.id.total_photo_count_tv));
        for (int i = 0; i < 3; i++) {
            // Submit stays disabled until all three photos are counted, and this is checked before
            // each tile.
            assertFalse(activity.findViewById(R.id.activity_safety_photo_submit_btn).isEnabled());
            tiles.findViewHolderForAdapterPosition(i).itemView.performClick();
            AlertDialog kit = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(texts[i]), ((TextView) kit.findViewById(R.id.safety_msg_tv)).getText().toString());
            assertEquals(pictures[i], shadowOf(((ImageView) kit.findViewById(R.id.safety_iv)).getDrawable()).getCreatedFromResId());
            TextView takePhoto = kit.findViewById(R.id.take_photo_btn);
            assertEquals(activity.getString(buttons[i]), takePhoto.getText().toString());
            takePhoto.performClick();
            // The file name is made of the queue id, 100 plus the tile index, and 2, so tile 0
            // gives 1001_100_2.jpg.
            assertEquals("1001_" + (100 + i) + "_2.jpg",
                    CapturePhotosActivityTest.answerCamera(activity, ExifInterface.ORIENTATION_NORMAL).getName());
            // A new string for each pass gives the lambda an effectively final value to capture.
            String count = String.valueOf(i + 1);
            idleUntil("photo " + count + " counted", () -> count.equals(text(activity, R.id.clicked_photo_count_tv)));
        }
        assertTrue(activity.findViewById(R.id.activity_safety_photo_submit_btn).isEnabled());

        click(activity, R.id.activity_safety_photo_submit_btn);
        // Submit asks for confirmation before it sends anything.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(PickupConfirmationActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        // The stage-17 input records queue_state 2.
        assertEquals(2, BACKEND.getStageInputs(1001).getAsJsonObject("17").get("queue_state").getAsInt());
    }

    @Test
    public void aRefusedCallCheckStillUnlocksCallingAfterTwoMinutes() {
        SafetyPhotographActivity activity = openWithRefusedCallCheck(SafetyPhotographActivity.class, 17, 1001);
        // Even with the call check refused, the customer number button opens the call sheet.
        click(activity, R.id.activity_safety_photo_customer_no_btn);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.call_bottom_layout).getVisibility());
    }
}
