/*
 * Drives the number plate step of a queued service task: the ambassador photographs the vehicle,
 * the photo is uploaded to S3 with task metadata, and the server is asked for the next stage. Task
 * JSON arrives as the "data" extra in onCreate or onNewIntent, or as a next-stage response, and is
 * routed through setData. setData either forwards to the activity for another screen or fills this
 * one with call entries, the vehicle image, tickets and the call-permission check. mQueueId and
 * mQueueState, set in setData, name the image file and tag the upload, so setData must run before
 * a photo is taken or submitted. An open ticket (non-zero mTicketId) blocks photo capture and
 * keeps submit disabled while a count-up timer shows the time since the ticket was raised.
 */
package com.draleren.ambassador.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.services.s3.model.ObjectMetadata;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.draleren.ambassador.R;
import com.draleren.ambassador.adapters.CallAdapter;
import com.draleren.ambassador.adapters.TicketAdapter;
import com.draleren.ambassador.constants.Urls;
import com.draleren.ambassador.controllers.AmbassadorApp;
import com.draleren.ambassador.controllers.SessionManager;
import com.draleren.ambassador.datamodels.ActiveTask;
import com.draleren.ambassador.datamodels.Ambassador;
import com.draleren.ambassador.datamodels.BaseModel;
import com.draleren.ambassador.datamodels.CallList;
import com.draleren.ambassador.datamodels.Locations;
import com.draleren.ambassador.datamodels.Ticket;
import com.draleren.ambassador.listeners.CallConfirmedListener;
import com.draleren.ambassador.listeners.OnHttpRequestCompleted;
import com.draleren.ambassador.listeners.ProgressListener;
import com.draleren.ambassador.listeners.S3FileUploaded;
import com.draleren.ambassador.receivers.ConnectivityReceiver;
import com.draleren.ambassador.utils.UtilityMethods;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for screen id 10; it also acts as the ticket adapter's listener so that a newly raised
 * ticket starts the count-up display.
 */
public class NumberPlateActivity extends BaseTaskActivity implements TicketAdapter.TicketGeneratedListener {
    private static final String TAG = NumberPlateActivity.class.getCanonicalName();
    private TextView mCustomerNameTv;
    private Button mPrimaryCallBtn;
    private RecyclerView mCallRv;
    /**
     * mTicketTime is the task's ticket time cast to int; showTicketInfo splits it into minutes and
     * seconds with /60 and %60, so it is treated as seconds.
     */
    private int mTicketId, mTicketTime;
    private int mQueueId;
    private int mQueueState;
    private ImageView mVehicleIv;
    /**
     * Path of the captured photo in the OCR directory, named from the queue id and state; the
     * camera writes to it and submitOcr uploads it.
     */
    private File mImageFile;
    private Button mSubmitBtn;
    private CountDownTimer mCountDownTimer;
    private TextView mTicketsInfoTv;
    private RecyclerView mTicketsRv;
    private FrameLayout mTicketLayout;
    private RelativeLayout mTicketTransparentLayout;
    private TextView mTicketsArrowTv;
    private ArrayList<Ticket> mTicketList;
    private TicketAdapter mTicketAdapter;
    private ConnectivityReceiver mConnectivityReceiver;
    private LinearLayout mCallLayout;
    private BottomSheetBehavior<View> mBottomSheetBehavior;
    private int mCountDown;
    /**
     * True only once the server says a call is allowed or a delay set by setCallButtonEnableDelay
     * has run out; it decides whether the call button opens the bottom sheet or a dialog.
     */
    private boolean mAllowedToCallCustomer;
    /**
     * Rotated and scaled photo kept after capture, written both over mImageFile and to the backup
     * copy.
     */
    private Bitmap mBitmap;

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated into the base class's content container, not set with
        // setContentView, so the base toolbar and shift controls stay around it.
        getLayoutInflater().inflate(R.layout.activity_number_plate, getContentView(), true);
        setActionToolbarMenuIcon();
        setTitleTextColorAccent();

        mTicketList = new ArrayList<>();
        mConnectivityReceiver = new ConnectivityReceiver();
        setView();
        // Binds the app's file service before any upload can be started from this screen.
        AmbassadorApp.getInstance().bindFileService(0);
        Intent intent = getIntent();
        if (intent != null) {
            String data = intent.getStringExtra("data");
            // A missing or empty extra leaves the screen unfilled; only a non-empty payload is
            // parsed.
            if (UtilityMethods.checkNotNull(data)) {
                setData(data);
            }
        }
        UtilityMethods.checkMockLocation(this);

        // Starts the base class's end-of-shift timer for this activity.
        startEndShiftTimer(NumberPlateActivity.this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver only hears the app's own custom action; registering here and unregistering
        // in onPause keeps the two calls paired, since unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.draleren.ambassador.main");
        registerReceiver(mConnectivityReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mConnectivityReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls see the new payload, which is
        // then parsed just as in onCreate.
        setIntent(intent);
        if (intent != null) {
            String data = getIntent().getStringExtra("data");
            if (UtilityMethods.checkNotNull(data)) {
                setData(data);
            }
        }
    }

    private void setView() {
        mVehicleIv = findViewById(R.id.activity_ocr_image_iv);
        mTicketsInfoTv = findViewById(R.id.activity_ocr_ticket_info_tv);
        mSubmitBtn = findViewById(R.id.activity_ocr_submit_btn);
        mCallRv = findViewById(R.id.call_rv);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mCallRv.setLayoutManager(linearLayoutManager);
        mCallLayout = findViewById(R.id.call_bottom_layout);
        mCustomerNameTv = mCallLayout.findViewById(R.id.call_list_name_tv);
        // The call list sits in a bottom sheet with a 500 pixel peek height; the callbacks are
        // left empty, so sheet state is driven only by the call button and setData(String,
        // String).
        mBottomSheetBehavior = BottomSheetBehavior.from(mCallLayout);
        mBottomSheetBehavior.setPeekHeight(500);
        mBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });
        mPrimaryCallBtn = findViewById(R.id.activity_ocr_customer_no_tv);
        mTicketTransparentLayout = findViewById(R.id.activity_ocr_ticket_info_layout);
        mTicketLayout = findViewById(R.id.activity_ocr_ticket_layout);
        mTicketsArrowTv = findViewById(R.id.activity_ocr_view_ticket_arrow_tv);
        AmbassadorApp.getInstance().setTypeface(mTicketsArrowTv);
        mTicketsRv = findViewById(R.id.activity_ocr_tickets_rv);
        // Tickets are laid out two per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        mTicketsRv.setLayoutManager(gridLayoutManager);

        findViewById(R.id.activity_ocr_ticket_cv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the ticket card toggles the ticket list and flips the arrow text so it
                // points up when the list is open and down when it is closed.
                if (mTicketLayout.getVisibility() == View.GONE) {
                    mTicketLayout.setVisibility(View.VISIBLE);
                    mTicketsArrowTv.setText(getString(R.string.up_arrow));
                } else {
                    mTicketLayout.setVisibility(View.GONE);
                    mTicketsArrowTv.setText(getString(R.string.down_arrow));
                }
            }
        });

        mPrimaryCallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a call is blocked the button stays clickable but only shows the call
                // dialog instead of the call list.
                if (mAllowedToCallCustomer) {
                    mCallLayout.setVisibility(View.VISIBLE);
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                } else {
                    UtilityMethods.callCustomerDialog(NumberPlateActivity.this);
                }
            }
        });
    }
    @Override
    public void onBackPressed() {
        // Prevent user from back press here.
        UtilityMethods.showToast(this, getString(R.string.back_press_not_allowed));
    }

    public void openNumberPlateInfoDialog(View view) {
        // Photo capture is offered only while no ticket is open; with a ticket id set, only a
        // toast is shown.
        if(mTicketId == 0)
        {
            findViewById(R.id.activity_ocr_image_info_tv).setVisibility(View.GONE);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            LayoutInflater inflater = LayoutInflater.from(this);
            @SuppressLint("InflateParams") final View dialogView = inflater.inflate(R.layout.number_plate_info_layout, null);
            dialogBuilder.setView(dialogView);
            final AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();

            dialogView.findViewById(R.id.number_plate_info_timer_layout).setVisibility(View.GONE);
            dialogView.findViewById(R.id.number_plate_info_layout).setVisibility(View.VISIBLE);

            Button takePhotoButton = dialogView.findViewById(R.id.number_plate_info_take_pic_btn);
            takePhotoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A fresh VmPolicy built with no detections replaces the current one before
                    // the camera request is made with mImageFile.
                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                    StrictMode.setVmPolicy(builder.build());
                    // The dialog is dismissed after the permission and capture request; the result
                    // comes back in onActivityResult.
                    UtilityMethods.requestCameraAndStoragePermission(NumberPlateActivity.this, mImageFile, true);
                    alertDialog.dismiss();
                }
            });
        }
        else
        {
            UtilityMethods.showToast(this, getString(R.string.ticket_generated_success_text));
        }
    }

    /**
     * The image goes to the queue id's folder with metadata naming the ambassador, queue, stage
     * and last known position. After the upload succeeds, requestNextStage asks the server for the
     * next stage.
     */
    public void submitOcr(View view) {
        // The progress bar is hidden by the upload callbacks, not here.
        showProgressBar();
        if (UtilityMethods.isNetworkAvailable(this)) {
            ObjectMetadata meta = new ObjectMetadata();
            meta.setContentType("image/jpeg");
            // Metadata values are all strings: ambassador id, queue id, queue stage and the app's
            // last stored latitude and longitude.
            meta.addUserMetadata("amb_id", String.valueOf(SessionManager.INSTANCE.getAmbassadorId()));
            meta.addUserMetadata("queue_id", String.valueOf(mQueueId));
            meta.addUserMetadata("queue_stage", String.valueOf(mQueueState));
            meta.addUserMetadata("latitude", String.valueOf(AmbassadorApp.mLatitude));
            meta.addUserMetadata("longitude", String.valueOf(AmbassadorApp.mLongitude));

            // Add files with meta
            AmbassadorApp.getInstance().uploadFileToS3("eu-queue-images", String.valueOf(mQueueId), mImageFile.getName(), mImageFile, new S3FileUploaded() {
                @Override
                public void success() {
                    hideProgressBar();
                    UtilityMethods.showToast(NumberPlateActivity.this, getString(R.string.image_uploaded_text));
                    UtilityMethods.showToast(NumberPlateActivity.this, getString(R.string.waiting_next_stage_text));
                    // The next-stage request runs only after a successful upload, so the server
                    // never advances a stage without the image.
                    requestNextStage();
                }

                @Override
                public void error() {
                    hideProgressBar();
                    // On upload error a recapture hint is shown only when the file is empty; any
                    // other failure just hides the progress bar.
                    if(mImageFile.length() == 0) {
                        UtilityMethods.showToast(NumberPlateActivity.this, getString(R.string.recapture_image_text));
                    }
                }

                @Override
                public void setProgress(int progress) {

                }
            }, meta);
        } else {
            UtilityMethods.showToast(this, getString(R.string.network_unavailable_text));
        }
    }

    @Override
    public void onImageUpload(String msg) {

    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data)
    {
        super.onActivityResult(reqCode, resultCode, data);
        // Only a successful camera result is handled; a cancelled capture leaves the previous
        // image and submit state as they were.
        if(reqCode == UtilityMethods.REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK)
        {
            // Each step is null-checked: decode, rotate using the file's path, then scale; any
            // null result stops processing silently, with submit left as it was.
            Bitmap bitmap = BitmapFactory.decodeFile(mImageFile.getPath());
            if (bitmap != null) {
                bitmap = UtilityMethods.rotateImage(bitmap, mImageFile.getPath());
                if (bitmap != null) {
                    mBitmap = UtilityMethods.scaleImage(bitmap, mImageFile.getPath());
                    if (mBitmap != null) {

                        // Set Image
                        FileOutputStream out;
                        try {
                            out = new FileOutputStream(mImageFile);
                            // The processed bitmap overwrites the camera file at JPEG quality 90,
                            // so the uploaded file is the rotated and scaled version.
                            mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                            out.close();
                            // Clearing the image first makes the view reload, since the URI is the
                            // same path every time and ImageView skips reloading an unchanged URI.
                            mVehicleIv.setImageResource(0);
                            mVehicleIv.setImageURI(Uri.parse(mImageFile.getPath()));
                            findViewById(R.id.activity_ocr_image_info_tv).setVisibility(View.GONE);
                            // Save Image for Backup
                            File uploadDirectory = UtilityMethods.getUploadDirectory(this);
                            if (uploadDirectory != null) {
                                // A second copy with the same queue and state file name goes to
                                // the upload directory; it is skipped if that directory is
                                // unavailable.
                                File ocrImageFile = new File(uploadDirectory, getString(R.string.number_plate_file, String.valueOf(mQueueId), String.valueOf(mQueueState)));
                                FileOutputStream outBackup = new FileOutputStream(ocrImageFile);
                                mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outBackup);
                                outBackup.flush();
                                outBackup.close();
                            }
                            // Submit is enabled only after both writes finish; an IO error leaves
                            // it disabled and is only logged.
                            mSubmitBtn.setEnabled(true);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    private void requestNextStage() {
        // The body is built from the queue id, stored coordinates and queue state; accuracy_rate
        // is always sent as 0.0.
        JSONObject mainObject = UtilityMethods.getNextMoveJson(mQueueId, AmbassadorApp.mLatitude, AmbassadorApp.mLongitude, mQueueState);
        try {
            mainObject.put("accuracy_rate", 0.0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        showProgressBar();
        // Submit stays disabled while the request runs and is enabled again only on a refusal or
        // failure.
        mSubmitBtn.setEnabled(false);
        AmbassadorApp.getInstance().httpJsonRequest(this, Urls.REQUEST_NEXT_STAGE, mainObject.toString(), new OnHttpRequestCompleted() {
            @Override
            public void onSuccess(String response, String url) {
                hideProgressBar();
                // A successful response goes back through setData, which forwards to the next
                // screen or, if the screen is still 10, refreshes this one.
                BaseModel baseModel = new Gson().fromJson(response, BaseModel.class);
                if (baseModel.getSuccess()) {
                    setData(response);
                } else {
                    mSubmitBtn.setEnabled(true);
                    UtilityMethods.showToast(NumberPlateActivity.this, baseModel.getMsg());
                }
            }

            @Override
            public void onFailure(String errorMsg, String url) {
                UtilityMethods.showToast(NumberPlateActivity.this, errorMsg);
                hideProgressBar();
                mSubmitBtn.setEnabled(true);
            }
        }, AmbassadorApp.METHOD_POST);
    }

    private void setData(String data) {
        try {
            Ambassador ambassador = new Gson().fromJson(data, Ambassador.class);
            if (ambassador != null) {
                Ambassador.Data ambassadorData = ambassador.getData();
                // The task is read through ambassador.getData(), so a payload without a data
                // object ends in an exception that the JsonSyntaxException catch does not cover.
                ActiveTask task = ambassador.getData().getTask();

                // A missing task or a queue id of 0 leaves the screen unchanged.
                if (task != null && task.getQueueId() != 0) {
                    int screenId = task.getScreenId();
                    // Screen 10 is this number plate screen; any other screen is opened instead
                    if (screenId != 10) {
                        Intent intent = UtilityMethods.getIntent(this, screenId);
                        if (intent != null) {
                            intent.putExtra("data", data);
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        // The base class gets the task first so its shared task views are set
                        // before the screen-specific ones.
                        super.setData(task);

                        if (ambassadorData.getAmbassadorDetails() != null) {
                            SessionManager.INSTANCE.setAmbOnShift(ambassadorData.getAmbassadorDetails().getAmbOnShift());
                            updateShiftButton();
                        }
                        mQueueId = task.getQueueId();
                        mQueueState = task.getQueueState();

                        // Clears the session's customer-vehicle flag whenever this screen loads a
                        // task.
                        SessionManager.INSTANCE.setHasCustomerVehicle(false);

                        setToolbarTitle(getString(R.string.service_name, task.getServiceMainType(), task.getServiceSubType()));

                        if (task.getLocationsList() != null && task.getLocationsList().size() > 0) {
                            // Only the first location is used for the customer name and phone
                            // numbers.
                            Locations locations = task.getLocationsList().get(0);
                            mCustomerNameTv.setText(locations.getName());

                            // Set Call List
                            ArrayList<CallList> callLists = new ArrayList<>();
                            CallList primaryCall = new CallList();
                            primaryCall.setName(getString(R.string.primary_no));
                            primaryCall.setPhone(locations.getPhone1());
                            callLists.add(primaryCall);

                            // The secondary entry is added only when the task's phone2 is
                            // non-zero, but its number is taken from the location.
                            if (task.getPhone2() != 0) {
                                CallList secondaryCall = new CallList();
                                secondaryCall.setName(getString(R.string.secondary_no));
                                secondaryCall.setPhone(locations.getPhone2());
                                callLists.add(secondaryCall);
                            }

                            if (callLists.size() > 0) {
                                CallAdapter callAdapter = new CallAdapter(this, callLists, new CallConfirmedListener() {
                                    @Override
                                    public void onCallConfirmed() {
                                        // After a confirmed call, calling is blocked again for
                                        // 120000 ms, two minutes.
                                        mAllowedToCallCustomer = false;
                                        // Now disable the call phone button for a delay of a time
                                        setCallButtonEnableDelay(120000);
                                    }
                                }, new ProgressListener() {
                                    @Override
                                    public void onShowProgress() {
                                        showProgressBar();
                                    }

                                    @Override
                                    public void onHideProgress(String response, String url) {
                                        hideProgressBar();
                                        // The call request's response is routed to setData(String,
                                        // String), which acts only on the call-request URL.
                                        setData(response, url);
                                    }
                                });
                                mCallRv.setAdapter(callAdapter);
                            } else {
                                mPrimaryCallBtn.setVisibility(View.GONE);
                            }
                        } else {
                            mPrimaryCallBtn.setVisibility(View.GONE);
                        }

                        // Set Image
                        File ocrDirectory = UtilityMethods.getOcrDirectory(this);
                        if (ocrDirectory != null) {
                            // If the OCR directory is unavailable, mImageFile keeps any earlier
                            // value.
                            mImageFile = new File(ocrDirectory, getString(R.string.number_plate_file, String.valueOf(mQueueId), String.valueOf(mQueueState)));
                        }
                        // A local photo already on disk for this queue and state is shown and wins
                        // over the server image; otherwise Picasso loads the task's vehicle URL.
                        if (mImageFile.isFile()) {
                            findViewById(R.id.activity_ocr_image_info_tv).setVisibility(View.GONE);
                            mVehicleIv.setImageURI(Uri.parse(mImageFile.getPath()));
                        } else {
                            Picasso.get().load(task.getVehicleUrl()).into(mVehicleIv);
                        }

                        // Set Tickets
                        mTicketList.clear();
                        if (ambassador.getData().getTask().getTicketsList() != null && ambassador.getData().getTask().getTicketsList().size() > 0) {
                            mTicketList.addAll(ambassador.getData().getTask().getTicketsList());
                        }

                        if(mTicketList != null && mTicketList.size() > 0)
                        {
                            mTicketId = task.getTicketId();
                            mTicketTime = (int)task.getTicketTime();
                            mTicketAdapter = new TicketAdapter(this, mTicketList, mQueueId, mQueueState, this, mTicketId, new ProgressListener() {
                                @Override
                                public void onShowProgress() {
                                    showProgressBar();
                                }

                                @Override
                                public void onHideProgress(String response, String url) {
                                    hideProgressBar();
                                    BaseModel baseModel = new Gson().fromJson(response, BaseModel.class);
                                    if(baseModel.getSuccess())
                                    {
                                        // A successful ticket request disables submit, matching
                                        // the rule that an open ticket blocks submission.
                                        mSubmitBtn.setEnabled(false);
                                    }
                                }
                            });
                            mTicketsRv.setAdapter(mTicketAdapter);

                            // A non-zero ticket id from the server means a ticket is already open;
                            // the list is expanded and the count-up timer starts from mTicketTime.
                            boolean openTicket = mTicketId != 0;
                            if(openTicket)
                            {
                                mTicketLayout.setVisibility(View.VISIBLE);
                                mTicketsArrowTv.setText(getString(R.string.up_arrow));
                                showTicketInfo();
                                mSubmitBtn.setEnabled(false);
                            }
                            else
                            {
                                mTicketTransparentLayout.setVisibility(View.GONE);
                                // With no open ticket, any running count-up timer is stopped and
                                // the time reset, so a refreshed task does not keep counting an
                                // old ticket.
                                if(mCountDownTimer != null)
                                {
                                    mCountDownTimer.cancel();
                                }
                                mTicketTime = 0;
                                // Submit is enabled only if a photo for this queue and state is
                                // already on disk.
                                if(mImageFile.exists())
                                {
                                    mSubmitBtn.setEnabled(true);
                                }
                            }
                        }

                        // Without a network the check is skipped, leaving mAllowedToCallCustomer
                        // at its previous value.
                        if (UtilityMethods.isNetworkAvailable(this)) {
                            // Check whether user can call the customer or not
                            String canCallUrl = String.format(Urls.CAN_CALL_CONFIRMATION_URL, SessionManager.INSTANCE.getAmbassadorId());
                            AmbassadorApp.getInstance().httpJsonRequest(canCallUrl, null, new OnHttpRequestCompleted() {
                                @Override
                                public void onSuccess(String response, String url) {
                                    try {
                                        JSONObject mainObject = new JSONObject(response);

                                        // A failed check shows the server's msg. A refused or
                                        // failed check, or a JSON parse error, allows calling
                                        // after two minutes.
                                        if(mainObject.getBoolean("success")) {
                                            mAllowedToCallCustomer = mainObject.getJSONObject("data").getBoolean("can_make_call");

                                            if (!mAllowedToCallCustomer) {
                                                // Check the time difference which is in minutes
                                                final int timeDiffInMilliSecs = (int) ((2.0 - mainObject.getJSONObject("data").getDouble("time_diff")) * 60 * 1000);
                                                // The delay is set on the UI thread because
                                                // setCallButtonEnableDelay changes views and its
                                                // Handler binds to the calling thread's looper.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        setCallButtonEnableDelay(timeDiffInMilliSecs);
                                                    }
                                                });
                                            }
                                        } else {
                                            runOnUiThread(() -> setCallButtonEnableDelay(120000));
                                            String errorMsg = mainObject.getString("msg");
                                            UtilityMethods.showToast(NumberPlateActivity.this, errorMsg);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        runOnUiThread(() -> setCallButtonEnableDelay(120000));
                                    }
                                }

                                @Override
                                public void onFailure(String errorMsg, String url) {
                                    runOnUiThread(() -> setCallButtonEnableDelay(120000));
                                }
                            });
                        }
                    }
                }
            }
        } catch (JsonSyntaxException jsonError) {
            Log.i(TAG, jsonError.getMessage());
            UtilityMethods.showToast(this, getString(R.string.json_data_error, jsonError.getMessage()));
        }
    }

    private void setCallButtonEnableDelay(int delay) {
        // The grey drawable marks the button as blocked; the flag and normal drawable are restored
        // together after the delay, with no way to cancel it.
        mPrimaryCallBtn.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_call_button_grey));
        // The no-argument Handler uses the current thread's looper, so this method must run on the
        // UI thread, as every caller here does through runOnUiThread or UI callbacks.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mAllowedToCallCustomer = true;
                mPrimaryCallBtn.setBackground(ContextCompat.getDrawable(NumberPlateActivity.this, R.drawable.ic_call_button));
            }
        }, delay);
    }

    private void setData(String data, String url) {
        try {
            Log.i(TAG, data);
            BaseModel baseModel = new Gson().fromJson(data, BaseModel.class);
            // Only responses from the call-request URL are acted on: the server message is shown
            // and the call sheet hidden; other URLs are only logged.
            if(url.contains(Urls.REQUEST_EXOTEL_CALL)) {
                UtilityMethods.showToast(this, baseModel.getMsg());
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        } catch (JsonSyntaxException jsonError) {
            Log.i(TAG, jsonError.getMessage());
            UtilityMethods.showToast(this, getString(R.string.json_data_error, jsonError.getMessage()));
        } catch (Exception error) {
            // Any other error, such as a null response or URL, is only logged.
            Log.i(TAG, error.getMessage());
        }
    }

    private void showTicketInfo()
    {
        mTicketTransparentLayout.setVisibility(View.VISIBLE);
        if(mCountDownTimer != null)
        {
            mCountDownTimer.cancel();
        }

        // Used as a count-up display: it ticks once a second for at most 500000 ms, about 500
        // ticks, after which the text stops changing.
        mCountDownTimer = new CountDownTimer(500000L, 1000L)
        {
            // Starting values come from mTicketTime in seconds; for 125 the display starts at 2
            // minutes 5 seconds.
            int countUpTimerSecs = mTicketTime % 60;
            int countUpTimerMins = mTicketTime / 60;

            @Override
            public void onTick(long millisUntilFinished) {
                // When the seconds counter reaches 60 it rolls into the minutes before display;
                // from 2:59 the next tick shows 3:0, not 2:60.
                if(countUpTimerSecs != 0 && countUpTimerSecs % 60 == 0)
                {
                    countUpTimerMins = countUpTimerMins + 1;
                    countUpTimerSecs = 0;
                }
                mTicketsInfoTv.setText(getString(R.string.ticket_generated_text, String.valueOf(countUpTimerMins), String.valueOf(countUpTimerSecs)));
                countUpTimerSecs = countUpTimerSecs + 1;
            }

            @Override
            public void onFinish() {

            }
        }.start();
    }

    @Override
    public void onTicketAdded(int ticketId) {
        // A newly raised ticket starts counting from the current mTicketTime, which is 0 unless a
        // ticket time was kept from the last setData.
        mTicketId = ticketId;
        showTicketInfo();
    }
}
