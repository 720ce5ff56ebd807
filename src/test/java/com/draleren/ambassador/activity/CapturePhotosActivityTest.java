/*
 * Drives the vehicle-photo screen end to end under Robolectric. Each test opens
 * CapturePhotosActivity with a task from the test backend, answers camera launches with generated
 * JPEGs, and checks the counters, the submit button and what reaches the backend. answerCamera and
 * uploaded are package-level helpers that other tests can call, and open builds the screen's
 * intent. The location fields on AmbassadorApp are static and are set before a screen opens.
 * ConnectionStatusViewModel.setLocationStatus("update") is what makes an open screen check its
 * range against those fields again.
 */
package com.draleren.ambassador.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.draleren.ambassador.AppTest;
import com.draleren.ambassador.BuildConfig;
import com.draleren.ambassador.R;
import com.draleren.ambassador.controllers.AmbassadorApp;
import com.draleren.ambassador.datamodels.ActiveTask;
import com.draleren.ambassador.services.FileUploadService;
import com.draleren.ambassador.utils.UtilityMethods;
import com.draleren.ambassador.viewmodels.ConnectionStatusViewModel;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CapturePhotosActivityTest extends AppTest {

    /**
     * The three permissions the photo tiles need, in the order the screen requests them. Index 0
     * is compared with the first requested permission, and the whole array is granted and passed
     * back as the permission result.
     */
    private static final String[] CAMERA = {Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** Answers the camera the screen opened (701) with a 2000x1000 photo of this EXIF orientation. */
    static File answerCamera(Activity activity, int orientation) throws IOException {
        // Idles the main looper first, so a camera launch posted by the click has happened before
        // the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(701, camera.requestCode);
        // Robolectric also records a launch for result in the plain started-activity queue.
        // Draining it here keeps later nextStarted checks pointing at the screen's own next
        // screen.
        shadowOf(activity).getNextStartedActivity();
        // The screen chooses where the camera writes, so the test creates the file at that
        // EXTRA_OUTPUT path and the screen reads back exactly what the test wrote.
        File file = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 2000 x 1000 landscape frame. With EXIF 90 the screen has to turn it to 1000 x 2000
            // before scaling.
            Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // The orientation tag is written after the JPEG stream is closed, because ExifInterface
        // edits the finished file in place.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        // The result is delivered only now, so the screen sees a complete file that already
        // carries its tag.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        return file;
    }

    /** The tile's uploaded mark (the model has no getter: nothing in the app reads it yet). */
    static boolean uploaded(ActiveTask.StageData.VehicleImage photo) {
        try {
            // Read by reflection. A renamed or removed field surfaces as IllegalStateException
            // rather than as a false result.
            Field field = photo.getClass().getDeclaredField("mIsImageUploaded");
            field.setAccessible(true);
            return field.getBoolean(photo);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private CapturePhotosActivity open(String data) {
        // Screen id 2 is the id the tests here pass to UtilityMethods.getIntent for this screen.
        // The task JSON travels in the "data" extra.
        Intent intent = UtilityMethods.getIntent(app(), 2).putExtra("data", data);
        // setup() takes the screen through create, start and resume to visible before the instance
        // is returned.
        return Robolectric.buildActivity(CapturePhotosActivity.class, intent).setup().get();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void photosAreTakenUploadedAndSubmitted() throws Exception {
        signIn("9876543210", "arjun123");
        // Makes FileUploadService available to bind; the uploaded marks polled further down depend
        // on it.
        provideBoundService(FileUploadService.class);
        // Coordinates this test and the other tests use for the in-range case of this task.
        AmbassadorApp.mLatitude = 19.0544;
        AmbassadorApp.mLongitude = 72.834;
        CapturePhotosActivity activity = open(BACKEND.taskAt(101, 1001, 2));
        RecyclerView tiles = activity.findViewById(R.id.activity_take_photos_recycler_view);
        // Six tiles in all, and the total count text shows the same number.
        assertEquals(6, tiles.getAdapter().getItemCount());
        assertEquals("6", text(activity, R.id.total_photo_count_tv));

        // Without the camera permission the tile asks for it (605); granted, the camera opens.
        tiles.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(CAMERA[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Clears the started-activity queue so the next lookup sees only the camera launch.
        shadowOf(activity).getNextStartedActivity();
        shadowOf(app()).grantPermissions(CAMERA);
        // new int[3] holds three zeros, which read as three PERMISSION_GRANTED results, matching
        // the permissions just granted on the shadow app.
        activity.onRequestPermissionsResult(605, CAMERA, new int[3]);
        // Granting the permission alone leads to the camera launch (701), with no second tap.
        assertEquals(701, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        shadowOf(activity).getNextStartedActivity();

        // Four photos can't be skipped (tiles 0-3); the first is rotated (EXIF 90) and scaled.
        tiles.findViewHolderForAdapterPosition(0).itemView.performClick();
        File front = answerCamera(activity, ExifInterface.ORIENTATION_ROTATE_90);
        // The file name carries queue id 1001, the tile's photo id 1 and stage 5. The next test
        // seeds files on disk with the same pattern.
        assertEquals("1001_1_5.jpg", front.getName());
        idleUntil("the first photo counted", () -> "1".equals(text(activity, R.id.clicked_photo_count_tv)));
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        // Decodes bounds only. The 2000 x 1000 frame, turned by EXIF 90, becomes 1000 x 2000 and
        // is scaled so its long side is 1024, giving 512 x 1024.
        BitmapFactory.decodeFile(front.getPath(), size);
        assertEquals(512, size.outWidth);
        assertEquals(1024, size.outHeight);
        for (int i = 1; i < 4; i++) {
            // Before each of tiles 1 to 3 is photographed, fewer than four required photos exist,
            // so submit must still be off.
            assertFalse(activity.findViewById(R.id.activity_take_photos_submit_btn).isEnabled());
            tiles.findViewHolderForAdapterPosition(i).itemView.performClick();
            answerCamera(activity, ExifInterface.ORIENTATION_NORMAL);
            // The count is copied into an effectively final local so the lambda below can capture
            // it.
            String count = String.valueOf(i + 1);
            idleUntil("photo " + count + " counted", () -> count.equals(text(activity, R.id.clicked_photo_count_tv)));
        }
        // Four of six photos gives 4 * 100 / 6, which truncates to 66.
        assertEquals(66, ((ProgressBar) activity.findViewById(R.id.activity_take_photos_progress_bar)).getProgress());
        assertTrue(activity.findViewById(R.id.activity_take_photos_submit_btn).isEnabled());
        assertEquals(activity.getString(R.string.at_svc_submit_photos_text), text(activity, R.id.activity_take_photos_submit_btn));

        // The upload service puts the photos under the queue id and marks their tiles.
        Field field = CapturePhotosActivity.class.getDeclaredField("mPhotoList");
        field.setAccessible(true);
        List<ActiveTask.StageData.VehicleImage> photos = (List<ActiveTask.StageData.VehicleImage>) field.get(activity);
        // Polls until the four photographed tiles, 0 to 3, carry the uploaded mark.
        idleUntil("the four photos uploaded", () -> photos.subList(0, 4).stream().allMatch(CapturePhotosActivityTest::uploaded));
        // The object key in the build's bucket is the queue id as a folder plus the file name.
        assertNotNull(BACKEND.getObject(BuildConfig.AWS_BUCKET, "1001/1001_1_5.jpg"));
        // Tile 5 was never photographed, so it stays unmarked.
        assertFalse(uploaded(photos.get(5)));

        click(activity, R.id.activity_take_photos_submit_btn);
        // Submit first asks for confirmation. The positive button sends the stage and opens the
        // number plate screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(NumberPlateActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        // The stage inputs recorded under screen 2 carry queue_state 5, the stage used in the
        // photo file names.
        assertEquals(5, BACKEND.getStageInputs(1001).getAsJsonObject("2").get("queue_state").getAsInt());
    }

    @Test
    public void photosOnDiskCountAndSubmitNeedsTheRange() throws Exception {
        signIn("9876543210", "arjun123");
        // The JSON is fetched once so that the same task opens two screens, one of them with its
        // tag edited.
        String data = BACKEND.taskAt(101, 1001, 2);
        File directory = UtilityMethods.getUploadDirectory(app());
        // Empty files named as the camera would name photos 1 to 4. The screen counts them when it
        // opens even though they hold no image.
        for (int id = 1; id <= 4; id++) {
            new FileOutputStream(new File(directory, "1001_" + id + "_5.jpg")).close();
        }
        // A position outside the pickup range.
        AmbassadorApp.mLatitude = 19.1136;
        AmbassadorApp.mLongitude = 72.8697;
        CapturePhotosActivity activity = open(data);
        // The same task with its tag switched to Customer, which changes the out-of-range text the
        // button shows.
        CapturePhotosActivity atCustomer = open(data.replace("\"tag\":\"Pickup\"", "\"tag\":\"Customer\""));
        assertEquals("4", text(activity, R.id.clicked_photo_count_tv));
        // The next fix checks the range of the first location (the pickup here).
        ConnectionStatusViewModel.setLocationStatus("update");
        // Four photos would enable submit, but the range check turns it off again.
        idleUntil("the range checked", () -> !activity.findViewById(R.id.activity_take_photos_submit_btn).isEnabled());
        assertEquals(activity.getString(R.string.not_at_svc_submit_photos_text), text(activity, R.id.activity_take_photos_submit_btn));
        assertEquals(activity.getString(R.string.not_at_customer_place_btn_text), text(atCustomer, R.id.activity_take_photos_submit_btn));

        // A point just beside the in-range coordinates. A new fix runs the check again and submit
        // comes on.
        AmbassadorApp.mLatitude = 19.0545;
        AmbassadorApp.mLongitude = 72.8341;
        ConnectionStatusViewModel.setLocationStatus("update");
        idleUntil("submit enabled in range", () -> activity.findViewById(R.id.activity_take_photos_submit_btn).isEnabled());
    }

    @Test
    public void aNextStageHereShowsItsOwnPhotosAndAStageWithoutPhotosTakesFixes() throws Exception {
        signIn("9876543210", "arjun123");
        AmbassadorApp.mLatitude = 19.0544;
        AmbassadorApp.mLongitude = 72.834;
        // Parsed so task fields can be edited between openings. task is the nested object inside
        // answer, so its edits appear in answer.toString().
        JsonObject answer = JsonParser.parseString(BACKEND.taskAt(101, 1001, 2)).getAsJsonObject();
        JsonObject task = answer.getAsJsonObject("data").getAsJsonObject("task");
        File directory = UtilityMethods.getUploadDirectory(app());
        for (int id = 1; id <= 4; id++) {
            new FileOutputStream(new File(directory, "1001_" + id + "_5.jpg")).close();
        }
        // Kept as a controller so a new intent can be delivered to the same instance.
        ActivityController<CapturePhotosActivity> stage5 = Robolectric.buildActivity(CapturePhotosActivity.class,
                UtilityMethods.getIntent(app(), 2).putExtra("data", answer.toString())).setup();
        assertEquals("4", text(stage5.get(), R.id.clicked_photo_count_tv));
        // A submit reply naming this screen for the next stage: none of that stage's photos is taken yet.
        task.addProperty("queue_state", 6);
        // The files on disk are named for stage 5, so for stage 6 the same instance counts none of
        // them and keeps submit off.
        stage5.newIntent(UtilityMethods.getIntent(app(), 2).putExtra("data", answer.toString()));
        assertEquals("0", text(stage5.get(), R.id.clicked_photo_count_tv));
        assertFalse(stage5.get().findViewById(R.id.activity_take_photos_submit_btn).isEnabled());

        // A stage with no photos at all: a zero count and an empty image list.
        task.addProperty("photos_count", 0);
        task.getAsJsonObject("stage_data").add("vehicle_images_list", new JsonArray());
        CapturePhotosActivity noPhotos = open(answer.toString());
        // For such a stage, submit waits only for a location fix in range.
        ConnectionStatusViewModel.setLocationStatus("update");
        idleUntil("submit enabled with no photos", () -> noPhotos.findViewById(R.id.activity_take_photos_submit_btn).isEnabled());
    }

    @Test
    public void aRefusedCallCheckStillUnlocksCallingAfterTwoMinutes() {
        // Opens the screen at screen id 2 for queue 1001 through the shared AppTest helper for a
        // refused call check. Tapping customer-no must still reveal the call layout.
        CapturePhotosActivity activity = openWithRefusedCallCheck(CapturePhotosActivity.class, 2, 1001);
        click(activity, R.id.activity_take_photos_customer_no_btn);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.call_bottom_layout).getVisibility());
    }
}
