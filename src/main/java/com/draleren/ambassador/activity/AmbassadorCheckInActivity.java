/*
 * Runs the check-in screen, where a checklist of switches, a body-temperature picker, a
 * location-freshness banner and a selfie together gate an attendance request to the server.
 * onCreate binds the views, builds the per-day selfie file name and subscribes to three LiveData
 * streams: connection status, location status and server data. Each stream shows or hides a status
 * overlay, and most of the branches that show it also block touches through FLAG_NOT_TOUCHABLE.
 * The take-selfie button opens the capture flow only once checkCriteria passes; onActivityResult
 * then resizes and stores the photo, sets mPhotoTaken and starts an S3 upload. The check-in button
 * requires mPhotoTaken, after which sendAttendance posts the coordinates and temperature. The
 * temperature range and unit come from a GET request sent while the views are bound, and device
 * details are posted once at creation.
 */
package com.draleren.ambassador.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.draleren.ambassador.R;
import com.draleren.ambassador.constants.Urls;
import com.draleren.ambassador.controllers.AmbassadorApp;
import com.draleren.ambassador.controllers.SessionManager;
import com.draleren.ambassador.datamodels.Ambassador;
import com.draleren.ambassador.datamodels.BaseModel;
import com.draleren.ambassador.datamodels.Temperature;
import com.draleren.ambassador.listeners.OnHttpRequestCompleted;
import com.draleren.ambassador.listeners.S3FileUploaded;
import com.draleren.ambassador.services.SocketService;
import com.draleren.ambassador.utils.UtilityMethods;
import com.draleren.ambassador.viewmodels.ConnectionStatusViewModel;
import com.draleren.ambassador.viewmodels.DataViewModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AmbassadorCheckInActivity extends AppCompatActivity {

    /**
     * Held for the anonymous listeners and callbacks below, which need the Activity where a bare
     * this would refer to the listener object.
     */
    private Activity mActivity = this;
    private static final String TAG = AmbassadorCheckInActivity.class.getSimpleName();
    private ViewFlipper mViewFlipper;
    private CoordinatorLayout mLayout;
    private ImageView mSelfieIv;
    private Button mCheckInButton;
    private Switch mShowerSw;
    private Switch mBackPackSw;
    private Switch mSwipingMachineSw;
    private Switch mPowerBankSw;
    private Switch mChargerSw;
    private Switch mIdCardSw;
    private Switch mUniformSw;
    /**
     * Set only in onActivityResult after a capture has been decoded, resized and written. The
     * check-in button refuses to submit while it is false, and its first change to true flips the
     * ViewFlipper to its next page.
     */
    private boolean mPhotoTaken;
    private boolean mReload;
    private TextView mLocationUpdateTimeTv;
    private ImageView mLocationUpdateIconIv;
    private ProgressBar mProgressBar;
    private TextView mStatusTv;
    private RelativeLayout mStatusLayout;
    private TextView mTemperatureTv;
    /**
     * Temperature to submit. 0 means none chosen, which fails checkCriteria. It is preset to the
     * server minimum when setTemperatureDefaults succeeds, and it changes live as the dialog's
     * seek bar moves.
     */
    private float mTemperature;
    /**
     * Kept as the server's strings and parsed with Float.parseFloat only when the dialog opens, so
     * by then they must hold numeric text.
     */
    private String mTemperatureMin = "0.0";
    private String mTemperatureMax = "0.0";
    /**
     * Replaced by the server's unit, or by the dash string, in setTemperatureDefaults. Until then
     * the temperature labels would append this initial text.
     */
    private String mTemperatureUnit = "0.0";
    /**
     * onCreate sets this when coordinates exist, and calculateTime then recomputes it from the
     * stored fix time. Both checkCriteria and showError require it.
     */
    private boolean mIsLocationUpdated;
    private LinearLayout mUpdateLocationRl;
    /**
     * File the capture flow is given. onActivityResult decodes, overwrites and uploads this same
     * file, so a selfie click must set it before a capture result arrives.
     */
    private File mImageFile;
    private String mSelfieFileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ambassador_check_in);
        AmbassadorApp.getInstance().bindFileService(0);
        setViews();
        Calendar cal = Calendar.getInstance();
        Date currentLocalTime = cal.getTime();
        // Day, month and four-digit year with no separators. The name changes once per day, so a
        // retake on the same day writes to the same file name.
        DateFormat dateFormat = new SimpleDateFormat("ddMMyyyy");
        String currentDate = dateFormat.format(currentLocalTime);
        // The ambassador id and that date fill the check_in_image_name pattern. The same name is
        // used for the uploaded file and for the internal copy.
        mSelfieFileName = getString(R.string.check_in_image_name, String.valueOf(SessionManager.INSTANCE.getAmbassadorId()), currentDate);

        //set location time
        if (AmbassadorApp.mLatitude != 0 && AmbassadorApp.mLongitude != 0) {
            // A coordinate of exactly 0 counts as no fix yet, the same test sendAttendance uses.
            // Even with a fix, calculateTime may clear the flag again and show the update prompt
            // when the stored time is more than three minutes old.
            mIsLocationUpdated = true;
            calculateTime();
            // setViews disables the button. Only this branch or a later update status enables it.
            mCheckInButton.setEnabled(true);
        } else {
            mLocationUpdateTimeTv.setText(getString(R.string.awaiting_location));
        }

        //set the connection status
        ConnectionStatusViewModel connectionStatusViewModel = ViewModelProviders.of(this).get(ConnectionStatusViewModel.class);
        // Each status is consumed once: after handling, the observer sets the value back to empty.
        // A re-attached observer is handed the last value again, so without this the same action
        // would repeat.
        connectionStatusViewModel.getConnectionStatus().observe(this, new Observer<String>() {
            @Override
            public void onChanged(@Nullable String status) {
                if (status != null) {
                    // An error status shows the overlay with its message but does not set
                    // FLAG_NOT_TOUCHABLE, so the screen underneath stays usable.
                    if (UtilityMethods.checkStatusErrorMessage(status)) {
                        String statusMsg = UtilityMethods.getErrorMsg(mActivity, status);
                        mStatusTv.setText(statusMsg);
                        mStatusLayout.setVisibility(View.VISIBLE);
                    } else if (status.equals("logout")) {
                        connectionStatusViewModel.setConnectionStatus("");
                        SessionManager.INSTANCE.setUserLoggedIn(false);
                        // The new-task and clear-task flags drop this activity and everything
                        // under it, so Back cannot return to check-in after logout. The socket
                        // service is stopped after finish is requested.
                        Intent intent = new Intent(mActivity, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                        AmbassadorApp.getInstance().stopSocketService();
                    } else if (status.equals("set_connection")) {
                        // Restores touch input that an earlier inactive, retrieve or data-error
                        // state blocked.
                        mStatusLayout.setVisibility(View.GONE);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    } else {
                        mStatusLayout.setVisibility(View.GONE);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    }
                    connectionStatusViewModel.setConnectionStatus("");
                }
            }
        });

        //update the location status in UI
        connectionStatusViewModel.getLocationStatus().observe(this, new Observer<String>() {
            @Override
            public void onChanged(@Nullable String status) {
                if (status != null) {
                    // A new fix refreshes the age banner, re-enables check-in and lifts any
                    // overlay that the inactive or retrieve states raised.
                    if (status.equals("update")) {
                        calculateTime();
                        mCheckInButton.setEnabled(true);
                        UtilityMethods.checkLocationMode(mActivity);
                        mStatusLayout.setVisibility(View.GONE);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    } else if (status.equals("inactive")) {
                        // While location is inactive, the button and the whole window are blocked.
                        // Whichever message applies, a new location request is issued at the end
                        // of this branch.
                        mCheckInButton.setEnabled(false);
                        mStatusLayout.setVisibility(View.VISIBLE);
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        if (!UtilityMethods.checkForGPSLocationAccess(mActivity)) {
                            mStatusTv.setText(getString(R.string.gps_disabled_error_msg));
                        } else if (UtilityMethods.noLocationAccess(mActivity)) {
                            mStatusTv.setText(getString(R.string.location_not_working_restart_app));
                        } else {
                            mStatusLayout.setVisibility(View.GONE);
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            UtilityMethods.checkLocationMode(mActivity);
                        }
                        AmbassadorApp.getInstance().getCurrentLocation();
                    } else if (status.equals("retrieve")) {
                        // Also raises the shared request flag, so the block after this chain
                        // starts location updates in the same call.
                        mStatusLayout.setVisibility(View.VISIBLE);
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        mStatusTv.setText(getString(R.string.fetching_location_text));
                        AmbassadorApp.getInstance().getCurrentLocation();
                        AmbassadorApp.mRequestingLocationUpdates = true;
                    } else {
                        UtilityMethods.checkLocationMode(mActivity);
                        mStatusLayout.setVisibility(View.GONE);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    }
                    // Static flag shared through AmbassadorApp. It is consumed here and reset to
                    // false, so each raise, whether from the retrieve branch or from elsewhere,
                    // starts location updates once.
                    if (AmbassadorApp.mRequestingLocationUpdates) {
                        AmbassadorApp.getInstance().startLocationUpdates(mActivity);
                        AmbassadorApp.mRequestingLocationUpdates = false;
                    }
                    connectionStatusViewModel.setLocationStatus("");
                }
            }
        });

        //set Data
        DataViewModel dataViewModel = ViewModelProviders.of(this).get(DataViewModel.class);
        dataViewModel.getData().observe(this, new Observer<String>() {
            @Override
            public void onChanged(@Nullable String data) {
                // Every delivery hides the shared progress bar, even before the null check.
                hideProgressBar();
                if (UtilityMethods.checkNotNull(data)) {
                    // An error payload keeps the overlay up and touches blocked. The text depends
                    // only on whether a network is available at this moment.
                    if (UtilityMethods.checkErrorMessage(data)) {
                        //reload activity
                        mReload = true;
                        if (UtilityMethods.isNetworkAvailable(mActivity))
                            mStatusTv.setText(getText(R.string.trying_again_in_five_sec).toString());
                        else {
                            mStatusTv.setText(getText(R.string.network_disabled_error_msg).toString());
                        }
                        mStatusLayout.setVisibility(View.VISIBLE);
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    } else {
                        mStatusLayout.setVisibility(View.GONE);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        // Only a non-error payload reaches setData, which may navigate away and
                        // finish this activity.
                        setData(data);
                    }
                    dataViewModel.setData("");
                }
            }
        });
        // Runs before requestPermissions, so device details are sent only when READ_PHONE_STATE
        // was granted before this screen opened.
        sendDeviceInfo();
        UtilityMethods.requestPermissions(this);
    }

    /**
     * Recomputes the location banner and mIsLocationUpdated from the fix time stored in
     * SessionManager. It is called only from onCreate and from the update branch of the location
     * observer.
     */
    private void calculateTime() {
        long locationTime = SessionManager.INSTANCE.getLocationUpdateTime();
        // Minute resolution with abbreviated output gives text such as "12 min. ago". The fix's age
        // in minutes is taken from the times themselves, so "2 hr. ago" counts as 120, and anything
        // above 3 marks the fix as stale.
        String locTime = String.valueOf(DateUtils.getRelativeTimeSpanString(locationTime, Calendar.getInstance().getTimeInMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
        if (UtilityMethods.checkNotNull(locTime)) {
            // The stripped digits only confirm that the span text held a number. The age used
            // below is computed from the raw times.
            locTime = locTime.replaceAll("[^0-9]", "");
            // Checked again after stripping: a span text with no digits changes nothing.
            if (UtilityMethods.checkNotNull(locTime)) {
                // Integer division floors the age: 239,000 ms gives 3 and still counts as fresh,
                // while 240,000 ms gives 4 and marks the fix stale.
                long ageInMinutes = (Calendar.getInstance().getTimeInMillis() - locationTime) / DateUtils.MINUTE_IN_MILLIS;
                if (ageInMinutes > 3) {
                    mUpdateLocationRl.setBackgroundColor(ContextCompat.getColor(this, R.color.location_update_color));
                    mLocationUpdateIconIv.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.location_update_white));
                    mLocationUpdateTimeTv.setText(getString(R.string.update_location_lbl));
                    mLocationUpdateTimeTv.setTextColor(ContextCompat.getColor(this, R.color.white));
                    mIsLocationUpdated = false;
                } else {
                    mUpdateLocationRl.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
                    mLocationUpdateIconIv.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.location_update));
                    // The fresh label is rebuilt at second resolution, so a very recent fix can
                    // read in seconds rather than minutes.
                    String locTimeUpdated = String.valueOf(DateUtils.getRelativeTimeSpanString(locationTime, Calendar.getInstance().getTimeInMillis(), DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
                    mLocationUpdateTimeTv.setText(getString(R.string.location_update_text, locTimeUpdated));
                    mLocationUpdateTimeTv.setTextColor(ContextCompat.getColor(this, R.color.black));
                    mIsLocationUpdated = true;
                }
            }
        }
    }


    /**
     * Binds every widget, wires its listeners, sends the temperature defaults request and disables
     * check-in until a location is known. onCreate calls it before registering any observer, so
     * the observers can rely on these fields.
     */
    private void setViews() {
        mLayout = findViewById(R.id.activity_ambassador_check_in_layout);
        mViewFlipper = findViewById(R.id.activity_ambassador_check_in_vf);
        Animation in = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
        Animation out = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
        mViewFlipper.setInAnimation(in);
        mViewFlipper.setOutAnimation(out);
        mSelfieIv = mLayout.findViewById(R.id.activity_ambassador_check_in_selfie_iv);
        mUniformSw = mLayout.findViewById(R.id.activity_ambassador_check_in_uniform_sw);
        mChargerSw = mLayout.findViewById(R.id.activity_ambassador_check_in_charger_sw);
        mPowerBankSw = mLayout.findViewById(R.id.activity_ambassador_check_in_power_bank_sw);
        mShowerSw = mLayout.findViewById(R.id.activity_ambassador_check_in_shower_sw);
        mBackPackSw = mLayout.findViewById(R.id.activity_ambassador_check_in_back_pack_sw);
        LinearLayout swipingMachineLayout = mLayout.findViewById(R.id.activity_ambassador_check_in_swiping_machine_ll);
        mSwipingMachineSw = mLayout.findViewById(R.id.activity_ambassador_check_in_swiping_machine_sw);
        mIdCardSw = mLayout.findViewById(R.id.activity_ambassador_check_in_id_card_sw);
        mProgressBar = findViewById(R.id.activity_ambassador_check_in_progress_bar);
        mStatusTv = findViewById(R.id.activity_ambassador_status_tv);
        mStatusLayout = findViewById(R.id.activity_ambassador_status_layout);
        mCheckInButton = mLayout.findViewById(R.id.activity_ambassador_check_in_btn);
        mCheckInButton.setEnabled(false);
        mLocationUpdateTimeTv = mLayout.findViewById(R.id.activity_ambassador_check_in_loc_update_tv);
        mLocationUpdateIconIv = mLayout.findViewById(R.id.activity_ambassador_check_in_map_iv);
        mUpdateLocationRl = findViewById(R.id.activity_ambassador_check_in_loc_update_rl);
        // The request goes out while views are still being bound. Its callback fills the
        // temperature fields and label.
        setTemperatureDefaults();
        mTemperatureTv = findViewById(R.id.activity_ambassador_check_in_temperature_tv);
        mTemperatureTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTemperatureDialog();
            }
        });

        // Tapping the selfie image starts the same capture as the take-selfie button, but without
        // the checkCriteria gate.
        mSelfieIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Installing a VmPolicy from an empty builder turns off any VM-level StrictMode
                // checks for the process before the image file is passed on.
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());
                File uploadDirectory = UtilityMethods.getUploadDirectory(mActivity);
                // Without an upload directory nothing happens: mImageFile keeps its earlier value
                // and no capture starts.
                if (uploadDirectory != null) {
                    mImageFile = new File(uploadDirectory, mSelfieFileName);
                    Log.i("image_path", mImageFile.getPath());
                    UtilityMethods.requestCameraAndStoragePermission(mActivity, mImageFile, true);
                }
            }
        });
        View takeSelfieBtn = findViewById(R.id.activity_ambassador_take_selfie_btn);
        takeSelfieBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Capture is allowed only when every required switch is on, the location is fresh
                // and the temperature is non-zero. Otherwise showError names the first missing
                // item.
                if(checkCriteria()) {
                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                    StrictMode.setVmPolicy(builder.build());
                    File uploadDirectory = UtilityMethods.getUploadDirectory(mActivity);
                    if (uploadDirectory != null) {
                        mImageFile = new File(uploadDirectory, mSelfieFileName);
                        Log.i("image_path", mImageFile.getPath());
                        UtilityMethods.requestCameraAndStoragePermission(mActivity, mImageFile, true);
                    }
                } else {
                   showError();
                }
            }
        });
        mLocationUpdateTimeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the age banner asks the app for a new fix.
                AmbassadorApp.getInstance().getCurrentLocation();
            }
        });
        mCheckInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the photo flag is checked here; the checklist gate sits on the take-selfie
                // button.
                if (!mPhotoTaken) {
                    String message = getString(R.string.check_in_error_click_photo);
                    UtilityMethods.showSnackBar(mLayout,message);
                } else {
                    sendAttendance();
                }
            }
        });

        // The swiping-machine row is hidden when the stored country code equals "65", matching the
        // exemption in checkCriteria and showError.
        if (SessionManager.INSTANCE.getCountryCode().equals("65")) {
            swipingMachineLayout.setVisibility(View.GONE);
        } else {
            swipingMachineLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens a seek bar bounded by the server's minimum and maximum. For example, a minimum of 35.0
     * and a maximum of 42.0 let the bar pick values in that span, shown with the server's unit.
     */
    private void showTemperatureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.temperature_layout, null);
        builder.setView(view);
        TextView temperatureTv = view.findViewById(R.id.min_temperature_tv);
        CrystalSeekbar crystalSeekbar = view.findViewById(R.id.temperature_seek_bar);
        Button okBtn = view.findViewById(R.id.temperature_ok_btn);
        crystalSeekbar.setMinValue(Float.parseFloat(mTemperatureMin));
        crystalSeekbar.setMaxValue(Float.parseFloat(mTemperatureMax));
        // When the system locale's text contains "ar", a negative X scale mirrors the bar so it
        // runs right to left.
        if(Resources.getSystem().getConfiguration().locale.toString().contains("ar")) {
            crystalSeekbar.setScaleX(-1);
        }
        final Dialog dialog = builder.create();
        dialog.show();
        // OK only copies the chosen value into the main label and closes. The slider listener has
        // already updated mTemperature, so closing the dialog any other way keeps the new value
        // but leaves the label unchanged.
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTemperatureTv.setText(mTemperature + "\u00B0" + mTemperatureUnit);
                dialog.cancel();
            }
        });

        crystalSeekbar.setOnSeekbarChangeListener(new OnSeekbarChangeListener() {
            @Override
            public void valueChanged(Number value) {
                mTemperature = value.floatValue();
                temperatureTv.setText(value.floatValue() + "\u00B0" + mTemperatureUnit);
            }
        });
    }

    /**
     * Called only after checkCriteria fails, and it tests the same conditions, so one branch
     * always sets the message. The first unmet item in this order is reported: with shower and
     * charger both off, only the shower is named.
     */
    private void showError() {
        String message  = null;
        if(!mShowerSw.isChecked()) {
            message = getString(R.string.check_in_error_msg, getString(R.string.shower_lbl));
        } else if(!mChargerSw.isChecked()) {
            message = getString(R.string.check_in_error_msg, getString(R.string.charger_lbl));
        } else if(!mPowerBankSw.isChecked()) {
            message = getString(R.string.check_in_error_msg, getString(R.string.power_bank_lbl));
        } else if(!mUniformSw.isChecked()) {
            message = getString(R.string.check_in_error_msg, getString(R.string.uniform_lbl));
        } else if(!mBackPackSw.isChecked()) {
            message = getString(R.string.check_in_error_msg, getString(R.string.back_pack_lbl));
        } else if(!SessionManager.INSTANCE.getCountryCode().equals("65") && !mSwipingMachineSw.isChecked()) {
            message = getString(R.string.check_in_error_msg, getString(R.string.swiping_machine_lbl));
        } else if(!mIdCardSw.isChecked()){
            message = getString(R.string.check_in_error_msg, getString(R.string.id_lbl));
        } else if(!mIsLocationUpdated) {
            message = getString(R.string.location_not_updated_error_msg);
        } else if(mTemperature == 0) {
            message = getString(R.string.temperature_not_updated_error_msg);
        }
        UtilityMethods.showSnackBar(mLayout, message);
    }

    /**
     * Posts the check-in with ambassador id, coordinates and temperature. Missing fine-location
     * permission or a zero coordinate stops it before any request, after asking for the permission
     * or a new fix, and the user must tap again.
     */
    private void sendAttendance() {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            UtilityMethods.requestLocationPermission(mActivity);
            return;
        }
        if (AmbassadorApp.mLatitude == 0 || AmbassadorApp.mLongitude == 0) {
            AmbassadorApp.getInstance().getCurrentLocation();
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("amb_id", SessionManager.INSTANCE.getAmbassadorId());
            jsonObject.put("latitude", AmbassadorApp.mLatitude);
            jsonObject.put("longitude", AmbassadorApp.mLongitude);
            jsonObject.put("body_temp", mTemperature);
            // Disabled before the request is sent, so repeated taps cannot post twice. The failure
            // callback and an unsuccessful response re-enable it; success leaves it off.
            mCheckInButton.setEnabled(false);
            AmbassadorApp.getInstance().httpJsonRequest(mActivity, Urls.REQUEST_ATTENDANCE, jsonObject.toString(), new OnHttpRequestCompleted() {
                @Override
                public void onFailure(String errorMsg, String url) {
                    UtilityMethods.showToast(AmbassadorCheckInActivity.this, errorMsg);
                    hideProgressBar();
                    mCheckInButton.setEnabled(true);
                }

                @Override
                public void onSuccess(String response, String url) {
                    hideProgressBar();
                    Gson gson = new Gson();
                    BaseModel baseModel = gson.fromJson(response, BaseModel.class);
                    UtilityMethods.showToast(mActivity, baseModel.getMsg());
                    if (baseModel.getSuccess()) {
                        // Raised on the SocketService class only after the server reports success.
                        SocketService.mSendSessionData = true;
                        Intent intent = new Intent(mActivity, MainActivity.class);
                        // This activity is not finished here, so it stays on the back stack under
                        // MainActivity.
                        startActivity(intent);
                    } else {
                        mCheckInButton.setEnabled(true);
                    }
                }
            }, AmbassadorApp.METHOD_POST);
            showProgressBar();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private boolean checkCriteria() {
        // the swiping machine is only required outside country code 65
        return mShowerSw.isChecked() && mPowerBankSw.isChecked() && mChargerSw.isChecked() && mUniformSw.isChecked() && mBackPackSw.isChecked()
                && (SessionManager.INSTANCE.getCountryCode().equals("65") || mSwipingMachineSw.isChecked())
                && mIdCardSw.isChecked() && mIsLocationUpdated && mTemperature != 0;
    }

    /**
     * Every permission result, including those from the camera, storage and location requests made
     * through UtilityMethods, is handed to UtilityMethods.onRequestPermissionResult.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        UtilityMethods.onRequestPermissionResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful image-capture result is processed. A cancelled capture leaves
        // mPhotoTaken and the image view as they were.
        if (requestCode == UtilityMethods.REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            try {
                if (mImageFile != null) {
                    // An image that cannot be decoded from the file clears mPhotoTaken.
                    Bitmap imageBitmap = BitmapFactory.decodeFile(mImageFile.getPath());
                    if (imageBitmap != null) {
                        // Rotation is derived from the file at the same path, so it must run
                        // before that file is overwritten below.
                        imageBitmap = UtilityMethods.rotateImage(imageBitmap, mImageFile.getPath());
                        if (imageBitmap != null) {
                            // The output is always 480 by 800 pixels, whatever the source
                            // proportions.
                            imageBitmap = Bitmap.createScaledBitmap(imageBitmap, 480, 800, true);
                            if (imageBitmap != null) {
                                // The resized JPEG at quality 90 replaces the captured file, and
                                // that file is the one uploaded below.
                                FileOutputStream fOut = new FileOutputStream(mImageFile);
                                imageBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
                                fOut.close();
                                mSelfieIv.setImageBitmap(imageBitmap);
                                // Only the first successful photo flips the ViewFlipper to its
                                // next page. Later retakes just replace the image.
                                if (!mPhotoTaken) {
                                    mViewFlipper.setFlipInterval(200);
                                    mViewFlipper.showNext();
                                }
                                mPhotoTaken = true;
                                // A second copy goes to internal storage and its path is saved in
                                // the session. An IOException from either write clears mPhotoTaken
                                // and skips the upload.
                                File saveDirectory = UtilityMethods.getInternalDirectory(this);
                                if (saveDirectory != null) {
                                    File checkInSelfie = new File(saveDirectory, mSelfieFileName);
                                    FileOutputStream fileOutputStream = new FileOutputStream(checkInSelfie);
                                    imageBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
                                    fileOutputStream.close();
                                    SessionManager.INSTANCE.setAmbImagePath(checkInSelfie.getPath());
                                }
                                // Passes the named bucket, the file's name and the file itself.
                                // Success and progress are ignored, and an error prompts a
                                // recapture only when the local file is empty.
                                AmbassadorApp.getInstance().uploadFileToS3("eu-ambassador-misc", "", mImageFile.getName(), mImageFile, new S3FileUploaded() {
                                    @Override
                                    public void success() {
                                    }

                                    @Override
                                    public void error() {
                                        long fileLength = mImageFile.length();
                                        if (fileLength <= 0) {
                                            UtilityMethods.showToast(mActivity, getString(R.string.recapture_image_text));
                                        }
                                    }

                                    @Override
                                    public void setProgress(int percentage) {

                                    }
                                }, null);
                            }
                        }
                    } else {
                        mPhotoTaken = false;
                    }
                } else {
                    mPhotoTaken = false;
                }
            } catch (IOException e) {
                mPhotoTaken = false;
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses the server payload as an Ambassador and routes on it. With ambassador details and a
     * task, UtilityMethods.getIntent maps the task's screen id to the next screen; with details
     * and no task, MainActivity opens. Either way the raw payload is forwarded as the data extra
     * and this activity finishes. An unsuccessful response does nothing, and a screen id with no
     * intent leaves the user here.
     */
    private void setData(String data) {
        Log.i(TAG, data);
        try {
            Gson gson = new Gson();
            Ambassador response = gson.fromJson(data, Ambassador.class);
            if (response.getSuccess()) {
                if (response.getData().getAmbassadorDetails() != null) {
                    if (response.getData().getTask() != null) {
                        int screenId = response.getData().getTask().getScreenId();
                        Intent intent = UtilityMethods.getIntent(mActivity, screenId);
                        if (intent != null) {
                            intent.putExtra("data",data);
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        Intent intent = new Intent(mActivity, MainActivity.class);
                        intent.putExtra("data",data);
                        startActivity(intent);
                        finish();
                    }
                }  else {
                    //error
                    Snackbar snackbar = Snackbar.make(mLayout, R.string.server_internal_error, Snackbar.LENGTH_INDEFINITE)
                            .setAction(getText(R.string.ok_lbl), new View.OnClickListener() {
                                // The action does nothing itself; tapping it dismisses the
                                // indefinite snackbar.
                                @Override
                                public void onClick(View v) {

                                }
                            });
                    snackbar.show();
                }
            }
        } catch (Exception e) {
            // Any failure while parsing or routing is only logged, and the screen stays as it is.
            e.printStackTrace();
        }
    }

    /**
     * Posts the device's manufacturer, model, ANDROID_ID and SDK level with the ambassador id and
     * current coordinates. Without a TelephonyManager or READ_PHONE_STATE permission it returns
     * before reading anything.
     */
    private void sendDeviceInfo() {

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        String deviceId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        int androidVersion = Build.VERSION.SDK_INT;
        String deviceName = Build.MODEL;
        String manufacturerName = Build.MANUFACTURER;

        // A null ANDROID_ID is replaced so that device_id always carries a string.
        if (deviceId == null)
            deviceId = "000000000000000";

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("amb_id", SessionManager.INSTANCE.getAmbassadorId());
            // Coordinates are sent as they stand, which can be 0 when no fix has arrived yet.
            jsonObject.put("latitude", AmbassadorApp.mLatitude);
            jsonObject.put("longitude", AmbassadorApp.mLongitude);
            jsonObject.put("manufacturer_name", manufacturerName);
            jsonObject.put("device_name", deviceName);
            jsonObject.put("device_id", deviceId);
            jsonObject.put("android_version", androidVersion);
            AmbassadorApp.getInstance().httpJsonRequest(mActivity, Urls.REQUEST_UPDATE_DEVICE, jsonObject.toString(), new OnHttpRequestCompleted() {
                @Override
                public void onFailure(String errorMsg, String url) {
                    UtilityMethods.showToast(AmbassadorCheckInActivity.this, errorMsg);
                    hideProgressBar();
                }

                @Override
                public void onSuccess(String response, String url) {
                    hideProgressBar();
                    Gson gson = new Gson();
                    BaseModel baseModel = gson.fromJson(response, BaseModel.class);
                    UtilityMethods.showToast(mActivity, baseModel.getMsg());
                }
            }, AmbassadorApp.METHOD_POST);
            showProgressBar();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * One bar is shared by the three requests in this class, so whichever finishes first hides it
     * even while another is still pending.
     */
    public void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Fetches this ambassador's temperature range and unit with a GET. The URL is built from the
     * TEMPERATURE_UNIT pattern and the ambassador id.
     */
    private void setTemperatureDefaults() {
        String url = String.format(Urls.TEMPERATURE_UNIT, SessionManager.INSTANCE.getAmbassadorId());
        AmbassadorApp.getInstance().httpJsonRequest(mActivity, url, null, new OnHttpRequestCompleted() {
            @Override
            public void onFailure(String errorMsg, String url) {
                UtilityMethods.showToast(AmbassadorCheckInActivity.this, errorMsg);
                hideProgressBar();
            }

            @Override
            public void onSuccess(String response, String url) {
                hideProgressBar();
                Gson gson = new Gson();
                Temperature temperatureData = gson.fromJson(response, Temperature.class);
                // An unsuccessful response, or one without data, leaves the initial strings in
                // place, so the dialog's range stays 0.0 to 0.0.
                if(temperatureData.getSuccess()) {
                    Temperature.Data data = temperatureData.getData();
                    if (data != null) {
                        // A missing maximum or minimum falls back to 0.0, as before any answer, and a
                        // missing unit to the dash string, each independently.
                        mTemperatureMax = UtilityMethods.checkNotNull(data.getTempMaxValue()) ? data.getTempMaxValue(): "0.0";
                        mTemperatureMin = UtilityMethods.checkNotNull(data.getTempMinValue())? data.getTempMinValue(): "0.0";
                        mTemperatureUnit = UtilityMethods.checkNotNull(data.getTempUnit())?data.getTempUnit(): getString(R.string.dash);
                        // The chosen temperature starts at the minimum. A non-zero minimum such as
                        // 35.0 already satisfies the temperature check without opening the dialog,
                        // while the 0.0 fallback keeps check-in blocked until the slider moves.
                        mTemperature = Float.parseFloat(mTemperatureMin);
                        mTemperatureTv.setText(mTemperature + "\u00B0" + mTemperatureUnit);
                    }
                }
            }
        }, AmbassadorApp.METHOD_GET);
        showProgressBar();
    }
}
