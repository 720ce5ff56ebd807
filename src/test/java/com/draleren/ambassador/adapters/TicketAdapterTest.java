/*
 * One test drives the ticket grid of the Capture photos screen (screen 2) for queue 1001. Tapping
 * ticket 52 sends a task/ticket request, shows the ticket overlay and disables submit. It also
 * starts the camera for a file named after the queue and ticket, which is then uploaded. A second
 * tap while that ticket is open only shows a toast and sends nothing. The screen is then reopened
 * 65 s later on the backend clock, using the backend's current answer. The overlay shows the time
 * since the raise, and submit sends no next-stage request.
 */
package com.draleren.ambassador.adapters;

import android.Manifest;
import android.app.Activity;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.draleren.ambassador.AppTest;
import com.draleren.ambassador.R;
import com.draleren.ambassador.activity.CapturePhotosActivity;
import com.draleren.ambassador.services.FileUploadService;
import com.draleren.ambassador.utils.UtilityMethods;
import com.draleren.ambassador.viewmodels.ConnectionStatusViewModel;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Raising a ticket from the ticket grid of Capture photos, and the open ticket's hold on submit. */
public class TicketAdapterTest extends AppTest {

    /**
     * Reuses CallAdapterTest.open, taps the ticket card and returns once the grid shows its four
     * tickets.
     */
    private static CapturePhotosActivity open(String data) {
        CapturePhotosActivity activity = CallAdapterTest.open(CapturePhotosActivity.class, data);
        click(activity, R.id.activity_take_photos_ticket_cv);
        RecyclerView tickets = activity.findViewById(R.id.activity_take_photos_tickets_rv);
        idleUntil("the ticket grid", () -> tickets.getChildCount() == 4);
        return activity;
    }

    private static void tapTicket(Activity activity, int position) {
        RecyclerView tickets = activity.findViewById(R.id.activity_take_photos_tickets_rv);
        tickets.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void raisedTicketCountsUpAsksForItsPhotoAndHoldsSubmit() throws Exception {
        signIn("9876543210", "arjun123");
        // The upload service is made available for binding, so the ticket photo written below can
        // be uploaded during this test.
        provideBoundService(FileUploadService.class);
        // Camera and storage permissions are granted up front, so the ticket's camera intent is
        // started without a permission prompt.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CapturePhotosActivity activity = open(BACKEND.taskAt(101, 1001, 2));
        View overlay = activity.findViewById(R.id.activity_take_photos_ticket_info_layout);
        assertEquals(View.GONE, overlay.getVisibility());

        tapTicket(activity, 1); // 52, No insurance: needs a photo
        idleUntil("the raised ticket", () -> overlay.getVisibility() == View.VISIBLE);
        JsonObject body = BACKEND.getRequests("task/ticket").get(0).json();
        assertEquals(101, body.get("amb_id").getAsInt());
        assertEquals(1001, body.get("queue_id").getAsInt());
        assertEquals(5, body.get("queue_state").getAsInt());
        assertEquals(52, body.get("ticket_id").getAsInt());
        assertTrue(lastToast(), lastToast().startsWith("Ticket \"No insurance\" raised"));
        // An open ticket disables submit right away.
        assertFalse(activity.findViewById(R.id.activity_take_photos_submit_btn).isEnabled());

        // The ticket's photo: the camera opens for the file the adapter named.
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(701, camera.requestCode);
        // The expected file lives in the upload directory and is named from the queue id, "ticket"
        // and the ticket id: 1001_ticket_52.jpg.
        File photo = new File(UtilityMethods.getUploadDirectory(app()), "1001_ticket_52.jpg");
        assertEquals(Uri.fromFile(photo), camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The photo the camera wrote goes up with the task photos.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[] {1, 2, 3});
        }
        // The file is backdated by 10 s; once uploaded, it appears under the key prefix 1001, the
        // queue id.
        photo.setLastModified(System.currentTimeMillis() - 10000);
        idleUntil("the ticket photo uploaded", () -> BACKEND.getObject("eu-queue-images", "1001/1001_ticket_52.jpg") != null);

        // While one ticket is open no other is raised.
        tapTicket(activity, 2);
        assertEquals(activity.getString(R.string.ticket_adapter_ticket_open_msg), lastToast());
        // The refused tap sends nothing, so exactly one ticket request is on record.
        assertEquals(1, BACKEND.getRequests("task/ticket").size());

        // Reopened 65 s later with 5 of the 6 photos (a non-skippable one missing): the overlay
        // counts from the ticket time, and the no-insurance rule lets the button go, but submit waits.
        for (int id = 2; id <= 6; id++) {
            new FileOutputStream(new File(UtilityMethods.getUploadDirectory(app()), "1001_" + id + "_5.jpg")).close();
        }
        // 65 s after the raise, the overlay text starts with "Ticket raised 1 min".
        BACKEND.advanceTime(65000);
        // The backend's current answer for ambassador 101 is the task data as it now stands,
        // including the open ticket.
        CapturePhotosActivity reopened = open(BACKEND.currentAnswer(101));
        assertTrue(text(reopened, R.id.activity_take_photos_ticket_info_tv),
                text(reopened, R.id.activity_take_photos_ticket_info_tv).startsWith("Ticket raised 1 min"));
        assertFalse(reopened.findViewById(R.id.activity_take_photos_submit_btn).isEnabled());
        // Setting the location status to "update" is what enables the button on the reopened
        // screen.
        ConnectionStatusViewModel.setLocationStatus("update");
        idleUntil("the location update", () -> reopened.findViewById(R.id.activity_take_photos_submit_btn).isEnabled());
        click(reopened, R.id.activity_take_photos_submit_btn);
        // Even with the button enabled, submit shows no confirmation dialog and sends no
        // next-stage request while the ticket is open.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(BACKEND.getRequests("task/next_stage").isEmpty());
    }
}
