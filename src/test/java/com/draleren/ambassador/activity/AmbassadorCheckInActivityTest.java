/*
 * Robolectric tests of the check-in screen, which gathers a fresh location fix, a body
 * temperature, a set of checked items and a selfie before it posts attendance and opens
 * MainActivity. The first test walks the whole path for a country-91 ambassador who holds the
 * location and phone-state permissions. That path covers device registration, a simulated GPS fix,
 * the temperature dialog, the camera permission and capture round trip with upload, and finally
 * the attendance request. The other two tests sign in a country-65 ambassador without those
 * permissions. They check the order of the snackbar errors, that old fixes are treated as stale,
 * and the 0.0 label when the backend has no minimum temperature.
 */
package com.draleren.ambassador.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.draleren.ambassador.AppTest;
import com.draleren.ambassador.R;
import com.draleren.ambassador.backend.Backend;
import com.draleren.ambassador.controllers.AmbassadorApp;
import com.draleren.ambassador.controllers.SessionManager;
import com.draleren.ambassador.services.SocketService;
import com.draleren.ambassador.utils.UtilityMethods;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AmbassadorCheckInActivityTest extends AppTest {

    /**
     * Switch ids in the order the screen checks them; the second test pairs each index with the
     * label at the same index, so the two arrays must stay aligned. The swiping-machine switch is
     * left out because only country 91 shows it here.
     */
    private static final int[] SWITCHES = {R.id.activity_ambassador_check_in_shower_sw,
            R.id.activity_ambassador_check_in_charger_sw, R.id.activity_ambassador_check_in_power_bank_sw,
            R.id.activity_ambassador_check_in_uniform_sw, R.id.activity_ambassador_check_in_back_pack_sw,
            R.id.activity_ambassador_check_in_id_card_sw};

    /**
     * Grants permissions before the activity is built, because the screen checks them during
     * setup; with none granted, no device info is sent.
     */
    private static AmbassadorCheckInActivity open(Intent intent, String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
        return Robolectric.buildActivity(AmbassadorCheckInActivity.class, intent).setup().get();
    }

    /** Text of the snackbar shown last on the screen's layout. */
    private static String snack(AmbassadorCheckInActivity activity) {
        // Drains the looper first so a snackbar posted by the last click is attached. The snackbar
        // is taken to be the layout's last child, and the method returns null when that child has
        // no snackbar text view.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ViewGroup layout = activity.findViewById(R.id.activity_ambassador_check_in_layout);
        TextView text = layout.getChildAt(layout.getChildCount() - 1)
                .findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /**
     * Builds the screen's missing-item message around the given label, the same string the
     * activity formats, so assertions compare localized text.
     */
    private static String confirm(AmbassadorCheckInActivity activity, int label) {
        return activity.getString(R.string.check_in_error_msg, activity.getString(label));
    }

    @Test
    public void checkInSendsAttendanceAndOpensHome() throws Exception {
        Intent intent = signIn("9876543210", "arjun123");
        // Enables the GPS provider so the screen's location request can receive the simulated fix
        // below.
        shadowOf((LocationManager) app().getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AmbassadorCheckInActivity activity = open(intent, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);

        // Temperature defaults of country 91, and the device registered.
        idleUntil("the temperature defaults",
                () -> text(activity, R.id.activity_ambassador_check_in_temperature_tv).equals("97.0\u00B0F"));
        // Device info is posted asynchronously, hence the wait; the request carries the signed-in
        // ambassador's id, 101.
        idleUntil("the device info", () -> !BACKEND.getRequests("ambassador/device").isEmpty());
        assertEquals(101, BACKEND.getRequests("ambassador/device").get(0).json().get("amb_id").getAsInt());

        // A fresh fix makes the location row current and enables check-in.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.97);
        fix.setLongitude(77.59);
        // Stamping the fix with the current time makes it fresh; the later tests show that times
        // five minutes or two hours old are stale.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(LocationManager.class)).simulateLocation(fix);
        idleUntil("the fix", () -> activity.findViewById(R.id.activity_ambassador_check_in_btn).isEnabled());
        assertTrue(text(activity, R.id.activity_ambassador_check_in_loc_update_tv).startsWith("Location updated"));

        // The temperature dialog: the seek bar's value goes to the label on OK.
        click(activity, R.id.activity_ambassador_check_in_temperature_tv);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View bar = dialog.findViewById(R.id.temperature_seek_bar);
        // A touch down and up at three quarters of the bar's width set its progress as a user
        // would. The test then reads the resulting label instead of assuming a value, and only
        // bounds it strictly between 97.0 and 99.5.
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.75f, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, bar.getWidth() * 0.75f, 5, 0));
        String chosen = ((TextView) dialog.findViewById(R.id.min_temperature_tv)).getText().toString();
        // Cuts the label at the degree sign and parses the rest, so a label of "98.2°F" gives
        // 98.2.
        float temperature = Float.parseFloat(chosen.substring(0, chosen.indexOf('\u00B0')));
        assertTrue(chosen, temperature > 97.0f && temperature < 99.5f);
        dialog.findViewById(R.id.temperature_ok_btn).performClick();
        assertEquals(chosen, text(activity, R.id.activity_ambassador_check_in_temperature_tv));

        // All switches but the swiping machine, which country 91 still needs.
        for (int id : SWITCHES) {
            ((Switch) activity.findViewById(id)).setChecked(true);
        }
        // With only the swiping-machine switch off, the selfie button shows that item's message
        // instead of asking for the camera.
        click(activity, R.id.activity_ambassador_take_selfie_btn);
        assertEquals(confirm(activity, R.string.swiping_machine_lbl), snack(activity));
        ((Switch) activity.findViewById(R.id.activity_ambassador_check_in_swiping_machine_sw)).setChecked(true);

        // The selfie: camera permission asked with 605, then the camera with 701.
        click(activity, R.id.activity_ambassador_take_selfie_btn);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(UtilityMethods.REQUEST_CAMERA_STORAGE_PERMISSION, asked.requestCode);
        shadowOf(app()).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length]; // all PERMISSION_GRANTED
        // Robolectric does not deliver permission results by itself, so the test calls the
        // callback directly with the same request code.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        ShadowActivity.IntentForResult camera;
        // Skips other activities started for a result until the camera request with code 701
        // appears.
        do {
            camera = shadowOf(activity).getNextStartedActivityForResult();
        } while (camera.requestCode != 701);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera intent names its output file, and the test writes a 600 by 900 JPEG there, as
        // the camera would, before returning RESULT_OK.
        File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Bitmap picture = Bitmap.createBitmap(600, 900, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(camera.intent, android.app.Activity.RESULT_OK, null);

        // Scaled, kept in the internal directory, and uploaded to the ambassador bucket.
        File kept = new File(UtilityMethods.getInternalDirectory(activity), photo.getName());
        // The 600-pixel-wide capture is scaled down to 480 pixels wide before it is kept in the
        // internal directory.
        assertEquals(480, android.graphics.BitmapFactory.decodeFile(kept.getPath()).getWidth());
        // The photo's file name begins with the ambassador id, 101, and an underscore.
        assertTrue(photo.getName(), photo.getName().startsWith("101_"));
        // The upload is asynchronous; the test waits until an object with the same name exists in
        // the eu-ambassador-misc bucket.
        idleUntil("the selfie upload", () -> BACKEND.getObject("eu-ambassador-misc", photo.getName()) != null);

        // Empties the queue of started activities so that nextStarted below returns the home
        // screen and not an earlier request.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the permission and camera requests
        }
        click(activity, R.id.activity_ambassador_check_in_btn);
        Intent home = nextStarted(activity);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(SocketService.mSendSessionData);
        List<Backend.Request> attendance = BACKEND.getRequests("ambassador/attendance");
        // The attendance body carries the temperature chosen in the dialog, compared within 0.001.
        assertEquals(temperature, attendance.get(0).json().get("body_temp").getAsFloat(), 0.001f);
    }

    @Test
    public void eachUnmetItemHasItsOwnMessageInOrder() {
        // Signs in a country-65 ambassador; open is given no permissions, so phone state and
        // location are not granted.
        Intent intent = signIn("81234567", "weiling123");
        // A fix of five minutes ago is stale.
        AmbassadorApp.mLatitude = 1.35;
        AmbassadorApp.mLongitude = 103.82;
        // Sets the last-update time that the screen compares with now; coordinates are present but
        // old, so the row asks for an update.
        SessionManager.INSTANCE.setLocationUpdateTime(System.currentTimeMillis() - 5 * 60 * 1000);
        AmbassadorCheckInActivity activity = open(intent);
        // Country-65 defaults are in Celsius, so the label starts at 35.5°C.
        idleUntil("the temperature defaults",
                () -> text(activity, R.id.activity_ambassador_check_in_temperature_tv).equals("35.5\u00B0C"));
        assertEquals(activity.getString(R.string.update_location_lbl),
                text(activity, R.id.activity_ambassador_check_in_loc_update_tv));
        // Country 65: no swiping machine; no device info without READ_PHONE_STATE.
        assertEquals(View.GONE, activity.findViewById(R.id.activity_ambassador_check_in_swiping_machine_ll).getVisibility());
        assertTrue(BACKEND.getRequests("ambassador/device").isEmpty());

        // A check-in before any selfie fails first with the photo message.
        click(activity, R.id.activity_ambassador_check_in_btn);
        assertEquals(activity.getString(R.string.check_in_error_click_photo), snack(activity));

        int[] labels = {R.string.shower_lbl, R.string.charger_lbl, R.string.power_bank_lbl, R.string.uniform_lbl,
                R.string.back_pack_lbl, R.string.id_lbl};
        // Each round clicks the selfie button, expects the message for the first unchecked switch
        // and then checks that switch, so the messages must come in array order.
        for (int i = 0; i < SWITCHES.length; i++) {
            click(activity, R.id.activity_ambassador_take_selfie_btn);
            assertEquals(confirm(activity, labels[i]), snack(activity));
            ((Switch) activity.findViewById(SWITCHES[i])).setChecked(true);
        }
        // With every item checked, only the stale fix remains: the screen shows the location error
        // and requests permissions with REQUEST_PERMISSIONS.
        click(activity, R.id.activity_ambassador_take_selfie_btn);
        assertEquals(activity.getString(R.string.location_not_updated_error_msg), snack(activity));
        assertEquals(UtilityMethods.REQUEST_PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestCode);
    }
    @Test
    public void hoursOldFixIsStaleAndMissingMinimumTemperatureReadsZero() throws Exception {
        Intent intent = signIn("81234567", "weiling123");
        AmbassadorApp.mLatitude = 1.35;
        AmbassadorApp.mLongitude = 103.82;
        SessionManager.INSTANCE.setLocationUpdateTime(System.currentTimeMillis() - 2 * 60 * 60 * 1000);
        // Uses reflection on the backend's private mData to remove country 65's temp_min_value for
        // this test only.
        Field data = Backend.class.getDeclaredField("mData");
        data.setAccessible(true);
        JsonObject limits = ((JsonObject) data.get(BACKEND)).getAsJsonObject("temperature_defaults").getAsJsonObject("65");
        JsonElement min = limits.remove("temp_min_value");
        // The finally puts the removed value back, so the change does not outlive this test even
        // if an assertion fails.
        try {
            AmbassadorCheckInActivity activity = open(intent);
            // With no minimum in the defaults, the label reads 0.0°C.
            idleUntil("the temperature", () -> text(activity, R.id.activity_ambassador_check_in_temperature_tv).equals("0.0\u00B0C"));
            // A fix two hours old is just as stale as one five minutes old.
            assertEquals(activity.getString(R.string.update_location_lbl),
                    text(activity, R.id.activity_ambassador_check_in_loc_update_tv));
        } finally {
            limits.add("temp_min_value", min);
        }
    }
}
