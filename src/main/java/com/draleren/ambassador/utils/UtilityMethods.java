package com.draleren.ambassador.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.ExifInterface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.draleren.ambassador.R;
import com.draleren.ambassador.activity.AcceptTaskActivity;
import com.draleren.ambassador.activity.CallAndConfirmActivity;
import com.draleren.ambassador.activity.CapturePhotosActivity;
import com.draleren.ambassador.activity.DigitalInventoryActivity;
import com.draleren.ambassador.activity.NumberPlateActivity;
import com.draleren.ambassador.activity.PaymentActivity;
import com.draleren.ambassador.activity.PickupConfirmationActivity;
import com.draleren.ambassador.activity.RosOnJobActivity;
import com.draleren.ambassador.activity.SafetyPhotographActivity;
import com.draleren.ambassador.activity.ServiceJobsActivity;
import com.draleren.ambassador.controllers.AmbassadorApp;
import com.google.android.material.snackbar.Snackbar;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers shared by the screens: routing by screen id, the next-stage request body, camera and
 * permissions, directories, images, the alarm, dialogs and messages, and network and location
 * checks.
 */
public class UtilityMethods {

    private static final String TAG = UtilityMethods.class.getSimpleName();

    /** Camera and storage permission request (3 permissions). */
    public static final int REQUEST_CAMERA_STORAGE_PERMISSION = 605;
    /** Location and phone state permission request. */
    public static final int REQUEST_PERMISSIONS = 603;
    /** Location permission request. */
    public static final int REQUEST_LOCATION_PERMISSION = 604;
    /** Camera capture result. */
    public static final int REQUEST_IMAGE_CAPTURE = 701;

    /** Longest side of a scaled photo. */
    private static final int MAX_IMAGE_SIDE = 1024;

    private static final String[] CAMERA_STORAGE_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    /** The photo file named by the last camera permission request. */
    private static File sPendingImageFile;
    /** The alarm tone that {@link #startAlarm(Context)} plays until {@link #stopAlarm()}. */
    private static Ringtone sAlarm;
    /** The location settings dialog, so that repeated checks do not stack dialogs. */
    private static WeakReference<AlertDialog> sLocationDialog;

    private UtilityMethods() {
    }

    // ---------------------------------------------------------------- values

    /**
     * True for a String with content: not null, not blank and not the text "null".
     */
    public static boolean checkNotNull(String value) {
        return value != null && !value.trim().isEmpty() && !value.trim().equalsIgnoreCase("null");
    }

    /**
     * True when the value holds no digit other than 0, e.g. "0", "0.0" or "0000-00-00 00:00:00".
     */
    public static boolean checkForZero(String value) {
        if (value == null) {
            return true;
        }
        String digits = value.replaceAll("[^0-9]", "");
        return digits.isEmpty() || digits.matches("0+");
    }

    /**
     * Epoch milliseconds of a "yyyy-MM-dd HH:mm:ss" time in the device's time zone; 0 when it
     * cannot be read.
     */
    public static long getTimeInMilliSeconds(String dateTime) {
        if (dateTime == null) {
            return 0L;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        try {
            Date date = format.parse(dateTime.trim());
            return date != null ? date.getTime() : 0L;
        } catch (ParseException e) {
            Log.w(TAG, "unreadable time " + dateTime);
            return 0L;
        }
    }

    /**
     * The start of every next-stage request body; the screens add their own keys.
     */
    public static JSONObject getNextMoveJson(int queueId, double latitude, double longitude, int queueState) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("queue_id", queueId);
            jsonObject.put("latitude", latitude);
            jsonObject.put("longitude", longitude);
            jsonObject.put("queue_state", queueState);
        } catch (JSONException e) {
            // Only a NaN or infinite coordinate is refused; the body then goes without it.
            Log.w(TAG, "next move json: " + e.getMessage());
        }
        return jsonObject;
    }

    /**
     * The task screen for a screen id, or null for an id no screen shows.
     */
    public static Intent getIntent(Context context, int screenId) {
        Class<?> screen;
        switch (screenId) {
            case 2:
                screen = CapturePhotosActivity.class;
                break;
            case 4:
                screen = PaymentActivity.class;
                break;
            case 5:
                screen = ServiceJobsActivity.class;
                break;
            case 7:
                screen = AcceptTaskActivity.class;
                break;
            case 9:
                screen = RosOnJobActivity.class;
                break;
            case 10:
                screen = NumberPlateActivity.class;
                break;
            case 11:
                screen = PickupConfirmationActivity.class;
                break;
            case 12:
                screen = CallAndConfirmActivity.class;
                break;
            case 14:
                screen = DigitalInventoryActivity.class;
                break;
            case 17:
                screen = SafetyPhotographActivity.class;
                break;
            default:
                return null;
        }
        return new Intent(context, screen);
    }

    // ---------------------------------------------------------------- socket status

    /**
     * True for the connection states that show the status overlay.
     */
    public static boolean checkStatusErrorMessage(String status) {
        return "connection_lost".equals(status) || "connection_error".equals(status);
    }

    /**
     * The text the status overlay shows for a connection state.
     */
    public static String getErrorMsg(Context context, String status) {
        if ("connection_lost".equals(status)) {
            return context.getString(R.string.core_connection_lost_text);
        } else if ("connection_error".equals(status)) {
            return context.getString(R.string.core_connection_error_text);
        }
        return context.getString(R.string.core_unknown_status_text, status);
    }

    /**
     * True for the data value the socket service posts when its connection failed.
     */
    public static boolean checkErrorMessage(String data) {
        return "socket_error".equals(data);
    }

    // ---------------------------------------------------------------- messages and dialogs

    /**
     * Shows a short toast; a null or empty message is ignored. Safe to call from any thread.
     */
    public static void showToast(final Context context, final String message) {
        if (context == null || message == null || message.isEmpty()) {
            return;
        }
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Shows a long snackbar on the layout; a null message is ignored.
     */
    public static void showSnackBar(View layout, String message) {
        if (layout == null || message == null) {
            return;
        }
        Snackbar.make(layout, message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Tells the ambassador that the customer cannot be called yet.
     */
    public static void callCustomerDialog(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.core_call_customer_title)
                .setMessage(R.string.core_call_customer_later_text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    // ---------------------------------------------------------------- network and location

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    private static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean isProviderEnabled(LocationManager locationManager, String provider) {
        try {
            return locationManager.getAllProviders().contains(provider) && locationManager.isProviderEnabled(provider);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Warns when the last known fix comes from a mock location provider.
     */
    @SuppressWarnings("deprecation")
    public static void checkMockLocation(Activity activity) {
        if (activity == null || !hasLocationPermission(activity)) {
            return;
        }
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (!locationManager.getAllProviders().contains(provider)) {
                    continue;
                }
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && location.isFromMockProvider()) {
                    if (!activity.isFinishing()) {
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.core_mock_location_title)
                                .setMessage(R.string.core_mock_location_text)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    } else {
                        showToast(activity, activity.getString(R.string.core_mock_location_text));
                    }
                    return;
                }
            }
        } catch (SecurityException e) {
            Log.w(TAG, "mock location check: " + e);
        }
    }

    /**
     * True when the GPS provider is on.
     */
    public static boolean checkForGPSLocationAccess(Activity activity) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && isProviderEnabled(locationManager, LocationManager.GPS_PROVIDER);
    }

    /**
     * True when the app may not read the location.
     */
    public static boolean noLocationAccess(Activity activity) {
        return !hasLocationPermission(activity);
    }

    /**
     * Asks the ambassador to turn on GPS when it is off. Only one such dialog is shown at a time.
     */
    public static void checkLocationMode(final Activity activity) {
        if (activity == null || activity.isFinishing() || checkForGPSLocationAccess(activity)) {
            return;
        }
        AlertDialog shown = sLocationDialog != null ? sLocationDialog.get() : null;
        if (shown != null && shown.isShowing()) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.core_location_mode_title)
                .setMessage(R.string.core_location_mode_text)
                .setCancelable(false)
                .setPositiveButton(R.string.core_settings_lbl, (d, which) -> {
                    try {
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    } catch (ActivityNotFoundException e) {
                        showToast(activity, activity.getString(R.string.core_location_mode_text));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        sLocationDialog = new WeakReference<>(dialog);
        dialog.show();
    }

    /**
     * Asks for the location and phone state permissions that are not granted yet; with all of
     * them granted, fetches the location.
     */
    public static void requestPermissions(Activity activity) {
        String[] permissions = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE};
        if (allGranted(activity, permissions)) {
            AmbassadorApp.getInstance().getCurrentLocation();
        } else {
            ActivityCompat.requestPermissions(activity, permissions, REQUEST_PERMISSIONS);
        }
    }

    /**
     * Asks for the location permission; when it is granted already, fetches the location.
     */
    public static void requestLocationPermission(Activity activity) {
        if (hasLocationPermission(activity)) {
            AmbassadorApp.getInstance().getCurrentLocation();
        } else {
            ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS, REQUEST_LOCATION_PERMISSION);
        }
    }

    /**
     * Handles the answers to the requests made here: a granted camera request opens the camera for
     * the file the request named, a granted location permission fetches the location.
     */
    public static void onRequestPermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CAMERA_STORAGE_PERMISSION) {
            if (cameraGranted(permissions, grantResults)) {
                if (sPendingImageFile != null) {
                    dispatchTakePictureIntent(activity, sPendingImageFile);
                }
            } else {
                showToast(activity, activity.getString(R.string.core_camera_permission_denied_text));
            }
        } else if (requestCode == REQUEST_PERMISSIONS || requestCode == REQUEST_LOCATION_PERMISSION) {
            boolean locationGranted = false;
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                if ((Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])
                        || Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[i]))
                        && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    locationGranted = true;
                }
            }
            if (locationGranted) {
                AmbassadorApp.getInstance().getCurrentLocation();
            } else {
                showToast(activity, activity.getString(R.string.core_location_permission_denied_text));
            }
        }
    }

    private static boolean allGranted(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * From Android 13 on, an app targeting it is never granted the storage permissions (and does
     * not need them for its own external files), so the camera permission alone counts there.
     */
    private static boolean storageNeeded() {
        return Build.VERSION.SDK_INT < 33;
    }

    private static boolean cameraGranted(String[] permissions, int[] grantResults) {
        if (grantResults.length == 0) {
            return false;
        }
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            boolean isCamera = Manifest.permission.CAMERA.equals(permissions[i]);
            if ((isCamera || storageNeeded()) && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- camera

    /**
     * Opens the camera for the file when camera and storage permissions are granted; otherwise asks
     * for the three of them with request code 605, and the permission answer opens the camera.
     *
     * @param openCamera whether to open the camera at once when the permissions are there
     */
    public static void requestCameraAndStoragePermission(Activity activity, File imageFile, boolean openCamera) {
        sPendingImageFile = imageFile;
        boolean granted = storageNeeded()
                ? allGranted(activity, CAMERA_STORAGE_PERMISSIONS)
                : ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            ActivityCompat.requestPermissions(activity, CAMERA_STORAGE_PERMISSIONS, REQUEST_CAMERA_STORAGE_PERMISSION);
        } else if (openCamera) {
            dispatchTakePictureIntent(activity, imageFile);
        }
    }

    /**
     * Starts the camera with the file as its output; the result arrives with request code 701.
     */
    public static void dispatchTakePictureIntent(Activity activity, File imageFile) {
        if (activity == null || imageFile == null) {
            return;
        }
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A file:// uri: the screens relax the StrictMode VM policy before they get here.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
        try {
            activity.startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        } catch (ActivityNotFoundException e) {
            showToast(activity, activity.getString(R.string.core_no_camera_text));
        }
    }

    // ---------------------------------------------------------------- directories

    /**
     * The app's external "upload" directory, created if needed; null when no external storage is
     * available.
     */
    public static File getUploadDirectory(Context context) {
        return ensureDirectory(context.getExternalFilesDir("upload"));
    }

    /**
     * The app's external "ocr" directory, created if needed; null when no external storage is
     * available.
     */
    public static File getOcrDirectory(Context context) {
        return ensureDirectory(context.getExternalFilesDir("ocr"));
    }

    /**
     * The "images" directory of the app's internal storage, created if needed.
     */
    public static File getInternalDirectory(Context context) {
        return ensureDirectory(new File(context.getFilesDir(), "images"));
    }

    private static File ensureDirectory(File directory) {
        if (directory == null) {
            return null;
        }
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            Log.w(TAG, "cannot create " + directory);
            return null;
        }
        return directory;
    }

    // ---------------------------------------------------------------- images

    /**
     * Turns the bitmap upright as the EXIF orientation of its file says. A file without EXIF, or
     * one that cannot be read, leaves the bitmap as it is.
     */
    public static Bitmap rotateImage(Bitmap bitmap, String path) {
        if (bitmap == null) {
            return null;
        }
        int orientation;
        try {
            orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "no exif in " + path + ": " + e);
            return bitmap;
        }
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.postScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.postRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.postRotate(270);
                matrix.postScale(-1, 1);
                break;
            default:
                return bitmap;
        }
        try {
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
            Log.w(TAG, "no memory to rotate " + path);
            return null;
        }
    }

    /**
     * Scales the bitmap down so that its longer side is at most 1024 px; a smaller bitmap is
     * returned as it is.
     *
     * @param path the file the bitmap came from (named in the log)
     */
    public static Bitmap scaleImage(Bitmap bitmap, String path) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int longSide = Math.max(width, height);
        if (longSide <= MAX_IMAGE_SIDE) {
            return bitmap;
        }
        float ratio = (float) MAX_IMAGE_SIDE / longSide;
        int newWidth = Math.max(1, Math.round(width * ratio));
        int newHeight = Math.max(1, Math.round(height * ratio));
        try {
            return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        } catch (OutOfMemoryError e) {
            Log.w(TAG, "no memory to scale " + path);
            return null;
        }
    }

    // ---------------------------------------------------------------- alarm

    /**
     * Plays the default alarm tone (or, without one, the notification or ringtone sound) until
     * {@link #stopAlarm()}. A running alarm is restarted, never doubled.
     */
    public static void startAlarm(Context context) {
        stopAlarm();
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (uri == null) {
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        if (uri == null) {
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        }
        if (uri == null) {
            return;
        }
        try {
            Ringtone ringtone = RingtoneManager.getRingtone(context.getApplicationContext(), uri);
            if (ringtone == null) {
                return;
            }
            ringtone.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            if (Build.VERSION.SDK_INT >= 28) {
                ringtone.setLooping(true);
            }
            ringtone.play();
            sAlarm = ringtone;
        } catch (RuntimeException e) {
            Log.w(TAG, "alarm tone cannot play: " + e);
        }
    }

    public static void stopAlarm() {
        Ringtone ringtone = sAlarm;
        sAlarm = null;
        if (ringtone != null) {
            try {
                ringtone.stop();
            } catch (RuntimeException e) {
                Log.w(TAG, "alarm tone cannot stop: " + e);
            }
        }
    }
}
