/*
 * Tests the number plate screen with camera and storage permissions granted up front. takePhoto
 * opens the screen's info dialog and starts the camera from it, then writes a generated 1600 x
 * 1200 JPEG to the requested output and delivers the result. One test follows the photo from a
 * scaled copy in the upload directory, through submit and the upload with its metadata, to the
 * move to the inventory screen. The other test checks that the customer-no control still reveals
 * the call layout when the call check is refused.
 */
package com.draleren.ambassador.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.draleren.ambassador.AppTest;
import com.draleren.ambassador.R;
import com.draleren.ambassador.backend.Backend;
import com.draleren.ambassador.controllers.AmbassadorApp;
import com.draleren.ambassador.datamodels.Ambassador;
import com.draleren.ambassador.services.FileUploadService;
import com.draleren.ambassador.utils.UtilityMethods;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NumberPlateActivityTest extends AppTest {

    private NumberPlateActivity openAtNumberPlate() {
        signIn("9876543210", "arjun123");
        // Granted before the screen opens, so the camera starts from the dialog without a
        // permission request.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AmbassadorApp.mLatitude = 19.0544;
        AmbassadorApp.mLongitude = 72.834;
        // Screen id 10 with the task for queue 1001 at that screen.
        Intent intent = UtilityMethods.getIntent(app(), 10).putExtra("data", BACKEND.taskAt(101, 1001, 10));
        return Robolectric.buildActivity(NumberPlateActivity.class, intent).setup().get();
    }

    /** Takes the photo through the screen's dialog and the camera, as the user would. */
    private static void takePhoto(Activity activity, int tapId) throws Exception {
        // The tapped view opens an info dialog, and the picture button inside that dialog starts
        // the camera.
        click(activity, tapId);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.number_plate_info_take_pic_btn).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The same launch also sits in the plain started-activity queue. Draining it keeps
        // nextStarted pointing at the next screen.
        shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The screen picks the output path, and the test writes its JPEG there.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(new File(output.getPath()))) {
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        // Idles so the screen has finished handling the photo before the image view and the copy
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void photoIsUploadedWithItsMetadataThenNextStage() throws Exception {
        provideBoundService(FileUploadService.class);
        NumberPlateActivity activity = openAtNumberPlate();
        // Submit stays off until a photo exists.
        assertFalse(activity.findViewById(R.id.activity_ocr_submit_btn).isEnabled());

        takePhoto(activity, R.id.activity_ocr_image_info_tv);
        assertNotNull(((ImageView) activity.findViewById(R.id.activity_ocr_image_iv)).getDrawable());
        BitmapFactory.Options backup = new BitmapFactory.Options();
        backup.inJustDecodeBounds = true;
        // The copy's name carries the queue id, "numberplate" and stage 6.
        File copy = new File(UtilityMethods.getUploadDirectory(app()), "1001_numberplate_6.jpg");
        // Decodes bounds only. The long side 1600 becomes 1024, a factor of 0.64, so 1200 becomes
        // 768.
        BitmapFactory.decodeFile(copy.getPath(), backup);
        assertEquals(1024, backup.outWidth); // scaled down from 1600 x 1200
        assertEquals(768, backup.outHeight);
        assertTrue(activity.findViewById(R.id.activity_ocr_submit_btn).isEnabled());

        // The upload service leaves the copy, however old, to the screen, which puts it with its metadata.
        copy.setLastModified(System.currentTimeMillis() - 10000);
        click(activity, R.id.activity_ocr_submit_btn);
        // The next screen is read straight after submit; the upload is checked only after the
        // wait.
        Intent next = nextStarted(activity);
        // Thread.sleep passes real time, not looper time, so it only gives work on other threads
        // the chance to run.
        Thread.sleep(2500); // a scan of the upload service
        // Exactly one request to that bucket path: the copy is put once.
        assertEquals(1, BACKEND.getRequests("eu-queue-images/1001/1001_numberplate_6.jpg").size());
        assertEquals(DigitalInventoryActivity.class.getName(), next.getComponent().getClassName());
        // The next screen's data is the answer for the following stage, at screen id 14.
        assertEquals(14, new Gson().fromJson(next.getStringExtra("data"), Ambassador.class).getData().getTask().getScreenId());
        Backend.StoredObject photo = BACKEND.getObject("eu-queue-images", "1001/1001_numberplate_6.jpg");
        assertNotNull(photo);
        // Metadata values are strings, and the coordinates are the ones set in openAtNumberPlate.
        assertEquals("101", photo.getMetadata().get("amb_id"));
        assertEquals("1001", photo.getMetadata().get("queue_id"));
        assertEquals("6", photo.getMetadata().get("queue_stage"));
        assertEquals("19.0544", photo.getMetadata().get("latitude"));
        assertEquals("72.834", photo.getMetadata().get("longitude"));
        // The stage inputs recorded under screen 10 carry queue_state 6 and an accuracy_rate key,
        // whose value is not checked.
        JsonObject sent = BACKEND.getStageInputs(1001).getAsJsonObject("10");
        assertEquals(6, sent.get("queue_state").getAsInt());
        assertTrue(sent.has("accuracy_rate"));
    }

    @Test
    public void aRefusedCallCheckStillUnlocksCallingAfterTwoMinutes() {
        NumberPlateActivity activity = openWithRefusedCallCheck(NumberPlateActivity.class, 10, 1001);
        // On this screen the customer-no control is the text view with this id.
        click(activity, R.id.activity_ocr_customer_no_tv);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.call_bottom_layout).getVisibility());
    }
}
