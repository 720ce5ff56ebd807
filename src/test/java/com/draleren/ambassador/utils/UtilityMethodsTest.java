package com.draleren.ambassador.utils;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.draleren.ambassador.AppTest;
import com.draleren.ambassador.R;
import com.draleren.ambassador.activity.AcceptTaskActivity;
import com.draleren.ambassador.activity.AmbassadorCheckInActivity;
import com.draleren.ambassador.viewmodels.ConnectionStatusViewModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The location checks, as check-in's location observer and the task screens use them. */
public class UtilityMethodsTest extends AppTest {

    private static LocationManager locationManager() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    private static Location fix(boolean mock) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(19.06);
        location.setLongitude(72.83);
        location.setTime(System.currentTimeMillis());
        location.setMock(mock);
        return location;
    }

    @Test
    public void locationStatusDrivesCheckIn() {
        Intent intent = signIn("9876543210", "arjun123");
        LocationManager locationManager = locationManager();
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        AmbassadorCheckInActivity checkIn = Robolectric.buildActivity(AmbassadorCheckInActivity.class, intent).setup().get();
        View overlay = checkIn.findViewById(R.id.activity_ambassador_status_layout);
        View checkInBtn = checkIn.findViewById(R.id.activity_ambassador_check_in_btn);
        TextView statusTv = checkIn.findViewById(R.id.activity_ambassador_status_tv);

        // The screen right after its observer took each status (its own reset to "" then hides the overlay).
        List<String> seen = new ArrayList<>();
        Observer<String> afterCheckIn = status -> seen.add(status + ": " + overlay.getVisibility() + " "
                + statusTv.getText() + " " + checkInBtn.isEnabled() + " "
                + (checkIn.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE));
        new ConnectionStatusViewModel().getLocationStatus().observeForever(afterCheckIn);
        ConnectionStatusViewModel.setLocationStatus("inactive");
        shadowOf(Looper.getMainLooper()).idle();
        ConnectionStatusViewModel.setLocationStatus("retrieve");
        shadowOf(Looper.getMainLooper()).idle();
        new ConnectionStatusViewModel().getLocationStatus().removeObserver(afterCheckIn);
        assertTrue(seen.toString(), seen.contains("inactive: 0 GPS is disabled, please turn it on false 16"));
        assertTrue(seen.toString(), seen.contains("retrieve: 0 Fetching location… false 16"));

        // The updates the observer started bring the platform's next fix as "update".
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(fix(false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, overlay.getVisibility());
        assertTrue(checkInBtn.isEnabled());
        assertEquals(0, checkIn.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        assertTrue(text(checkIn, R.id.activity_ambassador_check_in_loc_update_tv).startsWith("Location updated"));
    }

    @Test
    public void mockFixIsWarnedOnTheTaskScreen() {
        signIn("9876543210", "arjun123");
        LocationManager locationManager = locationManager();
        Intent intent = new Intent(app(), AcceptTaskActivity.class).putExtra("data", BACKEND.taskAt(101, 1001, 7));
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(false));
        Robolectric.buildActivity(AcceptTaskActivity.class, intent).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(true));
        Robolectric.buildActivity(AcceptTaskActivity.class, intent).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app().getString(R.string.core_mock_location_text), shadowOf(dialog).getMessage().toString());
    }
}
