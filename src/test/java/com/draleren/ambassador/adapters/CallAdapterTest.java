/*
 * Helpers open task screens for ambassador 101 with the task JSON as the "data" extra and drive
 * the bottom call sheet. One test calls the secondary number from the call confirmation screen.
 * The can-call check that follows greys the button, and a tap then only shows the call dialog.
 * After 121 s of looper time the button turns black and opens the sheet again. The other test
 * carries the lock over to the number-plate screen opened 90 s later on the backend clock, leaving
 * about 30 s to wait.
 */
package com.draleren.ambassador.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draleren.ambassador.AppTest;
import com.draleren.ambassador.R;
import com.draleren.ambassador.activity.CallAndConfirmActivity;
import com.draleren.ambassador.activity.NumberPlateActivity;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Calling the customer from the call sheet of the task screens, and the two-minute call lock. */
public class CallAdapterTest extends AppTest {

    /**
     * Builds and sets up any screen with the given JSON as its "data" extra; it does not sign in,
     * so callers sign in first. Other test classes reuse it, hence public.
     */
    public static <T extends Activity> T open(Class<T> screen, String data) {
        return Robolectric.buildActivity(screen, new Intent(app(), screen).putExtra("data", data)).setup().get();
    }

    private static <T extends Activity> T openTask(Class<T> screen, int queueId, int screenId) {
        return open(screen, BACKEND.taskAt(101, queueId, screenId));
    }

    private static int backgroundOf(Activity activity, int id) {
        // Returns the drawable resource id the background was created from, so assertions can
        // compare it with R.drawable ids.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private static BottomSheetBehavior<View> sheet(Activity activity) {
        return BottomSheetBehavior.from(activity.findViewById(R.id.call_bottom_layout));
    }

    /** Taps the screen's call button once its can-call check has allowed calling. */
    public static void openSheet(Activity activity, int callButtonId) {
        // The tap sits inside the condition, so each check taps again; taps made before the
        // can-call answer allows calling leave the sheet closed, and the loop ends once the sheet
        // is expanded.
        idleUntil("the call sheet", () -> {
            click(activity, callButtonId);
            return sheet(activity).getState() == BottomSheetBehavior.STATE_EXPANDED;
        });
    }

    private static void assertCallDialogShown(Activity activity) {
        // While calling is locked, a tap shows this alert, titled with the core call title, in
        // place of the sheet.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.core_call_customer_title), shadowOf(dialog).getTitle().toString());
    }

    private static void idleFor(Duration duration) {
        // Moves the paused main looper's clock forward and runs the delayed posts that fall due
        // within that span.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @Test
    public void callingTheCustomerLocksCallingForTwoMinutes() {
        signIn("9876543210", "arjun123");
        CallAndConfirmActivity activity = openTask(CallAndConfirmActivity.class, 1001, 12);
        openSheet(activity, R.id.activity_cc_primary_call_btn);

        RecyclerView numbers = activity.findViewById(R.id.call_rv);
        // The sheet lists two rows, primary and secondary; position 1 is the secondary number.
        idleUntil("both numbers", () -> numbers.getChildCount() == 2);
        TextView secondary = numbers.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.call_button);
        assertEquals(activity.getString(R.string.secondary_no), secondary.getText().toString());
        secondary.performClick();

        idleUntil("the call answer", () -> sheet(activity).getState() == BottomSheetBehavior.STATE_HIDDEN);
        JsonObject body = BACKEND.getRequests("call/customer").get(0).json();
        assertEquals(101, body.get("amb_id").getAsInt());
        // The body carries the secondary row's number, 9811122244, whereas the primary row in the
        // next test sends 9811122233.
        assertEquals(9811122244L, body.get("exotel_call_type").getAsLong());
        assertTrue(lastToast(), lastToast().startsWith("Calling +91"));

        // The can-call check after the call locks calling: grey button, a tap only explains.
        idleUntil("the call lock", () -> backgroundOf(activity, R.id.activity_cc_primary_call_btn) == R.drawable.ic_call_grey_24dp);
        click(activity, R.id.activity_cc_primary_call_btn);
        assertCallDialogShown(activity);
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet(activity).getState());

        // 121 s is one second past the two-minute lock, so the delayed unlock has run: the button
        // is black again and a tap expands the sheet.
        idleFor(Duration.ofSeconds(121));
        assertEquals(R.drawable.ic_call_black_24dp, backgroundOf(activity, R.id.activity_cc_primary_call_btn));
        click(activity, R.id.activity_cc_primary_call_btn);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet(activity).getState());
    }

    @Test
    public void screenOpenedAfterACallWaitsTheRestOfTwoMinutes() {
        signIn("9876543210", "arjun123");
        CallAndConfirmActivity confirm = openTask(CallAndConfirmActivity.class, 1001, 12);
        openSheet(confirm, R.id.activity_cc_primary_call_btn);
        RecyclerView numbers = confirm.findViewById(R.id.call_rv);
        idleUntil("the numbers", () -> numbers.getChildCount() > 0);
        numbers.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.call_button).performClick();
        idleUntil("the call answer", () -> sheet(confirm).getState() == BottomSheetBehavior.STATE_HIDDEN);
        assertEquals(9811122233L, BACKEND.getRequests("call/customer").get(0).json().get("exotel_call_type").getAsLong());

        // 90 s later the next screen's own check leaves about 30 s of the lock.
        BACKEND.advanceTime(90000);
        NumberPlateActivity plate = openTask(NumberPlateActivity.class, 1001, 10);
        idleUntil("the call lock", () -> backgroundOf(plate, R.id.activity_ocr_customer_no_tv) == R.drawable.ic_call_button_grey);
        // 20 of the remaining 30 s have passed, so the button is still locked and a tap shows the
        // dialog.
        idleFor(Duration.ofSeconds(20));
        click(plate, R.id.activity_ocr_customer_no_tv);
        assertCallDialogShown(plate);
        // Only "not expanded" is asserted, since the sheet may be collapsed or hidden.
        assertNotEquals(BottomSheetBehavior.STATE_EXPANDED, sheet(plate).getState());

        // 20 + 11 = 31 s passes the 30 s remainder, so the button unlocks and the sheet opens.
        idleFor(Duration.ofSeconds(11));
        assertEquals(R.drawable.ic_call_button, backgroundOf(plate, R.id.activity_ocr_customer_no_tv));
        click(plate, R.id.activity_ocr_customer_no_tv);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet(plate).getState());
    }
}
