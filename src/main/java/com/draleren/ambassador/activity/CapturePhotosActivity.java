/*
 * Runs the photo-capture stage of a task. It parses the JSON "data" payload into ambassador data
 * and forwards to another screen when the task's screen id is not 2. Otherwise it fills a grid of
 * vehicle photos, a bottom sheet of customer numbers and a grid of tickets. Each photo is taken
 * through the camera, then decoded, rotated, scaled and rewritten as JPEG on a background thread,
 * after which the counters are rebuilt on the UI thread. changeSubmitButton combines those
 * counters, the raised-ticket flags and the stored target location to enable submitting.
 * Submitting posts a next-stage request, and a successful reply goes back through setData, which
 * can move on to the next screen.
 */
package com.draleren.ambassador.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.draleren.ambassador.R;
import com.draleren.ambassador.adapters.CallAdapter;
import com.draleren.ambassador.adapters.PhotosAdapter;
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
import com.draleren.ambassador.listeners.OnHttpRequestCompleted;
import com.draleren.ambassador.listeners.ProgressListener;
import com.draleren.ambassador.receivers.ConnectivityReceiver;
import com.draleren.ambassador.services.SocketService;
import com.draleren.ambassador.utils.UtilityMethods;
import com.draleren.ambassador.viewmodels.ConnectionStatusViewModel;
import com.draleren.ambassador.viewmodels.FileCountStatusViewModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import needle.Needle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets photo clicks and ticket events from its adapters, and serves as the ProgressListener handed
 * to TicketAdapter, so ticket requests can show progress and switch the submit button.
 */
public class CapturePhotosActivity extends BaseTaskActivity implements
        PhotosAdapter.PhotoItemClickListener, TicketAdapter.TicketGeneratedListener, ProgressListener {

    private static final String TAG = "CapturePhotosActivity";
    private PhotosAdapter mPhotosAdapter;
    private Button mSubmitBtn;
    private Ambassador.Data mData;
    public CoordinatorLayout mLayout;
    /**
     * Target file for the camera. onItemClicked or onImageUpload sets it, and
     * onRequestPermissionsResult reads it once the permissions are granted, so it must be set
     * before the permission request.
     */
    private File mImageFile;
    /**
     * Number of photos counted as captured. setPhotosList recounts it from zero, and
     * onActivityResult zeroes it before countPhotos adds to it.
     */
    private int mNoOfClickedPhotos = 0;
    /**
     * Comes from the task's photos count, not from the list size, and is used for the pending
     * count and the progress percentage.
     */
    private int mTotalNoOfPhotos;
    private TextView mClickedPhotosCountTv;
    private TextView mTotalPhotosCountTv;
    private BottomSheetBehavior<View> mBottomSheetBehavior;
    private boolean mAllowedToCallCustomer;
    private Button mPrimaryCallBtn;
    private ArrayList<Ticket> mTicketList;
    private TicketAdapter mTicketAdapter;
    private RecyclerView mTicketsRv;
    private TextView mTicketInfoTv;
    /**
     * True whenever the last payload carried a non-zero ticket id. onTicketAdded changes mTicketId
     * but leaves this flag alone until the next setData.
     */
    private boolean mTicketRaised;
    private int mTicketId;
    private CountDownTimer mCountDownTimer;
    /**
     * Seconds already elapsed on the open ticket, used as the starting point of the count-up shown
     * in showTicketInfo.
     */
    private float mTicketTime;
    private RelativeLayout mTicketTransparentLayout;
    private RecyclerView mPhotoRv;
    /**
     * Index of the photo whose capture is pending; onActivityResult uses it to find the image the
     * camera wrote.
     */
    private int mItemClickPosition;
    /**
     * The queue id and state identify the current stage. A change in either marks a new stage, and
     * both go into every photo file name.
     */
    private int mQueueId;
    private int mQueueState;
    private FrameLayout mTicketLayout;
    private TextView mTicketsArrowTv;
    private CardView mTicketCv;
    /**
     * Target latitude, longitude and range in kilometres. They are set only from a first location
     * with a positive range; a latitude or longitude of zero skips the location check.
     */
    private double mLat;
    private double mLong;
    private double mRange;
    private String mTag;
    private File mDirectory;
    private ProgressBar mPhotosPb;
    private ArrayList<ActiveTask.StageData.VehicleImage> mPhotoList;
    /**
     * Count of photos flagged as non-skippable (value 1). It is recounted with
     * mNoOfNonSkippablePhotos in setPhotosList.
     */
    private int mTotalNoOfNonSkippable;
    private int mNoOfNonSkippablePhotos = 0;
    private LinearLayout mCallLayout;
    private RecyclerView mCallRv;
    private TextView mCustomerNameTv;
    /**
     * Ticket ids with their own submit rule in changeSubmitButton: submitting is allowed with one
     * photo still missing.
     */
    private static final int TICKET_NO_INSURANCE = 52;
    private static final int TICKET_NO_RC = 53;
    private boolean mNoInsuranceTicketRaised;
    private boolean mNoRcTicketRaised;
    /**
     * Registered in onResume and unregistered in onPause, so it listens only while the screen is
     * in the foreground.
     */
    private ConnectivityReceiver mConnectivityReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: views are looked up and the lists created before setData runs,
        // because setData writes into both.
        super.onCreate(savedInstanceState);

        //Inflate any type of layout in the Base Activity
        getLayoutInflater().inflate(
                R.layout.activity_capture_photos,
                getContentView(),
                true
        );

        setActionToolbarMenuIcon();

        showStatusLayout(false);

        mTicketList = new ArrayList<>();

        //now create an instance of image files folder to save or access images
        mDirectory = UtilityMethods.getUploadDirectory(this);

        //Bind Service for uploading images
        AmbassadorApp.getInstance().bindFileService(0);

        // Starts empty so the upload observer can loop safely before any payload has arrived.
        mPhotoList = new ArrayList<>();

        mConnectivityReceiver = new ConnectivityReceiver();

        setViews();

        // The payload arrives as a JSON string extra named "data"; when it is absent or empty, no
        // task is shown.
        Intent i = getIntent();
        if (i != null) {
            String data = i.getStringExtra("data");
            if (UtilityMethods.checkNotNull(data)) {
                setData(data);
            }
        }

        UtilityMethods.checkMockLocation(this);
        startEndShiftTimer(this);

        // Each uploaded file name is matched by substring against every photo's file name, and
        // each match is marked uploaded before the grid is redrawn.
        FileCountStatusViewModel statusViewModel = ViewModelProviders.of(this).get(FileCountStatusViewModel.class);
        statusViewModel.getFileName().observe(this, s -> {
            for (int j = 0; j < mPhotoList.size(); j++) {
                if (mPhotoList.get(j).getFileName().contains(s)) {
                    mPhotoList.get(j).setIsImageUploaded(true);
                }
            }
            mPhotosAdapter.notifyDataSetChanged();

            //important to set empty value
            statusViewModel.setFileName("");
        });

        ConnectionStatusViewModel connectionStatusViewModel = ViewModelProviders.of(this).get(ConnectionStatusViewModel.class);
        // An "update" location status re-runs the submit check, since the range test depends on
        // the current location.
        connectionStatusViewModel.getLocationStatus().observe(this, s -> {
            if (s != null && s.equals("update")) {
                changeSubmitButton();
            }
        });

    }

    /**
     * Looks up the views and wires the ticket toggle and the call button. It must run before
     * setData, which fills these views.
     */
    private void setViews() {
        mPhotoRv = findViewById(R.id.activity_take_photos_recycler_view);
        mSubmitBtn = findViewById(R.id.activity_take_photos_submit_btn);
        mLayout = getParentLayout();
        mPhotosPb = findViewById(R.id.activity_take_photos_progress_bar);
        // Tints the photo progress bar with the accent colour.
        mPhotosPb.getProgressDrawable().setColorFilter(
                ContextCompat.getColor(this, R.color.colorAccent), PorterDuff.Mode.SRC_IN);

        //setup call recycler view
        mCallRv = findViewById(R.id.call_rv);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        mCallRv.setLayoutManager(llm);
        mCallLayout = findViewById(R.id.call_bottom_layout);
        mCustomerNameTv = mCallLayout.findViewById(R.id.call_list_name_tv);
        mBottomSheetBehavior = BottomSheetBehavior.from(mCallLayout);
        // The call sheet peeks 500 pixels when it is collapsed.
        mBottomSheetBehavior.setPeekHeight(500);

        mClickedPhotosCountTv = findViewById(R.id.clicked_photo_count_tv);
        mTotalPhotosCountTv = findViewById(R.id.total_photo_count_tv);
        mPrimaryCallBtn = findViewById(R.id.activity_take_photos_customer_no_btn);
        mTicketsRv = findViewById(R.id.activity_take_photos_tickets_rv);
        mTicketTransparentLayout = findViewById(R.id.activity_take_photos_ticket_info_layout);
        mTicketInfoTv = findViewById(R.id.activity_take_photos_ticket_info_tv);

        //setup ticket grid view
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        mTicketsRv.setLayoutManager(layoutManager);

        //setup hide show arrow
        mTicketsArrowTv = findViewById(R.id.activity_take_photos_view_ticket_arrow_tv);
        AmbassadorApp.getInstance().setTypeface(mTicketsArrowTv);
        mTicketLayout = findViewById(R.id.activity_take_photos_ticket_layout);
        mTicketCv = findViewById(R.id.activity_take_photos_ticket_cv);
        // Each tap flips the ticket grid between shown and hidden and swaps the arrow text to
        // match.
        findViewById(R.id.activity_take_photos_ticket_cv).setOnClickListener(v -> {
            if (mTicketLayout.getVisibility() == View.GONE) {
                mTicketLayout.setVisibility(View.VISIBLE);
                mTicketsArrowTv.setText(getString(R.string.up_arrow));
            } else {
                mTicketLayout.setVisibility(View.GONE);
                mTicketsArrowTv.setText(getString(R.string.down_arrow));
            }
        });

        // The call sheet opens only after the can-call check or the post-call delay has set
        // mAllowedToCallCustomer; before that a dialog is shown instead.
        mPrimaryCallBtn.setOnClickListener(v -> {
            if (mAllowedToCallCustomer) {
                mCallLayout.setVisibility(View.VISIBLE);
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            } else {
                UtilityMethods.callCustomerDialog(this);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the parsed data as a parcelable. onCreate reads only the intent's string extra,
        // not this bundle.
        outState.putParcelable("data", mData);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls see the new payload, then
        // parses it the same way onCreate does.
        setIntent(intent);
        if (intent != null) {
            String data = intent.getStringExtra("data");
            if (UtilityMethods.checkNotNull(data)) {
                setData(data);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.draleren.ambassador.main");
        // Listens for the app's "main" broadcast action while the screen is resumed.
        registerReceiver(mConnectivityReceiver, intentFilter);
    }

    /**
     * Applies a full task payload. A task for another screen forwards there, a task for this
     * screen fills photos, calls and tickets and starts the can-call check, and no task returns to
     * MainActivity. Any exception is printed and leaves the current state as it was.
     */
    private void setData(String data) {
        try {
            // A null result or missing data falls through and changes nothing.
            Ambassador ambassador = new Gson().fromJson(data, Ambassador.class);
            if (ambassador != null && ambassador.getData() != null) {
                mData = ambassador.getData();

                ActiveTask at = mData.getTask();
                if (at != null) {
                    int screenId = at.getScreenId();
                    //2 is the capture photos screen
                    if (screenId != 2) {
                        // If no intent maps to the screen id, the activity stays open without
                        // applying the payload.
                        Intent i = UtilityMethods.getIntent(this, screenId);
                        if (i != null) {
                            i.putExtra("data", data);
                            startActivity(i);
                            finish();
                        }
                    } else {
                        super.setData(at);

                        //Set Pre-Assign Task Data
                        final ActiveTask preAssignTask = mData.getPreAssignTask();
                        if (preAssignTask != null && preAssignTask.getQueueId() != 0 && !preAssignTask.getAcceptedTask()) {
                            super.setPreAssignedData(data);
                        } else if (preAssignTask != null && preAssignTask.getQueueId() != 0 && preAssignTask.getAcceptedTask()) {
                            changeNewTaskButtonVisibility(View.VISIBLE);
                        } else {
                            changeNewTaskButtonVisibility(View.GONE);
                        }

                        //setting for shift and online/offline button
                        if (mData.getAmbassadorDetails() != null) {
                            SessionManager.INSTANCE.setAmbOnShift(mData.getAmbassadorDetails().getAmbOnShift());
                            updateShiftButton();
                        }

                        //set the title of the screen
                        setToolbarTitle(getString(R.string.service_name, at.getServiceMainType(), at.getServiceSubType()));

                        // Compared before the fields are overwritten. For example, a stored queue
                        // id of 7 and an incoming one of 8 marks a new stage.
                        boolean newStage = mQueueId != at.getQueueId() || mQueueState != at.getQueueState();
                        mQueueId = at.getQueueId();
                        mQueueState = at.getQueueState();

                        // The customer-vehicle flag is cleared on every payload for this screen.
                        SessionManager.INSTANCE.setHasCustomerVehicle(false);

                        // The photo list and adapter are rebuilt for a new stage or while no photo
                        // has been counted, so a payload of the same stage delivered again after a
                        // capture keeps the current list and its captured state. mQueueId and
                        // mQueueState are set just above because setPhotosList builds file names
                        // from them.
                        if (mNoOfClickedPhotos == 0 || newStage) {
                            mTotalNoOfPhotos = at.getPhotosCount();
                            mPhotoList = at.getStageData().getVehicleImagesList();
                            setPhotosList();

                            // A three-column grid with a new adapter over the new list, so stale
                            // items from an earlier stage are dropped.
                            GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
                            mPhotosAdapter = new PhotosAdapter(this, this, mPhotoList);
                            mPhotoRv.setLayoutManager(layoutManager);
                            mPhotoRv.setAdapter(mPhotosAdapter);
                        }

                        // Only the first location is used, both for the range target and for the
                        // call entries.
                        if (at.getLocationsList() != null && at.getLocationsList().size() > 0) {
                            Locations locations = at.getLocationsList().get(0);
                            // A range of zero or less keeps the previous target values, so the
                            // location check may still use them.
                            if (locations.getRange() > 0) {
                                mLat = locations.getLatitude();
                                mLong = locations.getLongitude();
                                mRange = locations.getRange();
                                mTag = locations.getTag();
                            }
                            mCustomerNameTv.setText(locations.getName());

                            //Setup Dynamic Call Recycler View
                            ArrayList<CallList> callList = new ArrayList<>();
                            CallList primaryCall = new CallList();
                            primaryCall.setName(getString(R.string.primary_no));
                            primaryCall.setPhone(locations.getPhone1());
                            callList.add(primaryCall);
                            if (at.getPhone2() != 0) {
                                CallList secondaryCall = new CallList();
                                secondaryCall.setName(getString(R.string.secondary_no));
                                secondaryCall.setPhone(locations.getPhone2());
                                callList.add(secondaryCall);
                            }
                            if (callList.size() > 0) {
                                // After a call is placed, calling is blocked for 120000 ms, which
                                // is two minutes.
                                CallAdapter adapter = new CallAdapter(this, callList, () -> {
                                    mAllowedToCallCustomer = false;
                                    //wait two minutes before the next call
                                    setCallButtonEnableDelay(120000);
                                }, new ProgressListener() {
                                    @Override
                                    public void onShowProgress() {
                                        showProgressBar();
                                    }

                                    @Override
                                    public void onHideProgress(String response, String url) {
                                        hideProgressBar();
                                        if (UtilityMethods.checkNotNull(response)) {
                                            // Call-request replies are handled by the two-argument
                                            // setData, which toasts the message and hides the
                                            // sheet.
                                            setData(response, url);
                                        }
                                    }
                                });
                                mCallRv.setAdapter(adapter);
                            } else {
                                mPrimaryCallBtn.setVisibility(View.GONE);
                            }
                        } else {
                            mPrimaryCallBtn.setVisibility(View.GONE);
                        }

                        // Ids 52 and 53 also set their own flags, which changeSubmitButton uses
                        // for the one-missing-photo rule.
                        mTicketId = at.getTicketId();
                        mTicketRaised = mTicketId != 0;
                        mNoInsuranceTicketRaised = mTicketId == TICKET_NO_INSURANCE;
                        mNoRcTicketRaised = mTicketId == TICKET_NO_RC;

                        //setupTicketRecyclerData
                        mTicketList.clear();
                        if (mData.getTask().getTicketsList() != null && mData.getTask().getTicketsList().size() > 0) {
                            mTicketCv.setVisibility(View.VISIBLE);
                            mTicketList.addAll(mData.getTask().getTicketsList());
                            mTicketAdapter = new TicketAdapter(
                                    this,
                                    mTicketList,
                                    mQueueId,
                                    mQueueState,
                                    this,
                                    mTicketId,
                                    this
                            );
                            mTicketsRv.setAdapter(mTicketAdapter);

                            // With no ticket open, the overlay is hidden, any running count-up is
                            // cancelled and the elapsed time is reset.
                            if (mTicketId == 0) {
                                mTicketTransparentLayout.setVisibility(View.GONE);
                                if (mCountDownTimer != null) {
                                    mCountDownTimer.cancel();
                                }
                                mTicketTime = 0;
                            } else {
                                // Resumes the count-up from the server's elapsed ticket time.
                                mTicketTime = at.getTicketTime();
                                showTicketInfo();
                            }

                        } else {
                            mTicketCv.setVisibility(View.GONE);
                        }

                        //now check if customer can be called or not
                        if (UtilityMethods.isNetworkAvailable(this)) {
                            // Asks the server whether this ambassador may call now. The request is
                            // skipped when there is no network, which leaves the button state as
                            // it was.
                            String url = String.format(Urls.CAN_CALL_CONFIRMATION_URL, SessionManager.INSTANCE.getAmbassadorId());
                            AmbassadorApp.getInstance().httpJsonRequest(url, null, new OnHttpRequestCompleted() {
                                @Override
                                public void onSuccess(String response, String url) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(response);
                                        if (jsonObject.getBoolean("success")) {
                                            mAllowedToCallCustomer = jsonObject.getJSONObject("data").getBoolean("can_make_call");
                                            if (!mAllowedToCallCustomer) {
                                                // time_diff is taken as minutes since the last call.
                                                // For example, 0.5 gives (2 - 0.5) * 60 * 1000 =
                                                // 90000 ms until calling is allowed again.
                                                int delay = (int) ((2 - jsonObject.getJSONObject("data").getDouble("time_diff")) * 60 * 1000);
                                                // Posted to the UI thread because it changes the
                                                // button's drawable and colour.
                                                runOnUiThread(() -> setCallButtonEnableDelay(delay));
                                            }
                                        } else {
                                            runOnUiThread(() -> setCallButtonEnableDelay(120000));
                                            String msg = jsonObject.getString("msg");
                                            UtilityMethods.showToast(CapturePhotosActivity.this, msg);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        runOnUiThread(() -> setCallButtonEnableDelay(120000));
                                    }

                                }

                                // A refused or failed check allows calling after two minutes, as
                                // a call does.
                                @Override
                                public void onFailure(String errorMsg, String url) {
                                    runOnUiThread(() -> setCallButtonEnableDelay(120000));
                                }
                            });
                        }
                    }
                } else {
                    // With no task, the socket is flagged to send session data and control returns
                    // to MainActivity.
                    SocketService.mSendSessionData = true;
                    Intent i = new Intent(this, MainActivity.class);
                    startActivity(i);
                    finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Greys the call button now and turns it orange again after the delay, setting
     * mAllowedToCallCustomer to true. Callers clear the flag themselves. A delay of zero or less
     * runs the restore on the next pass of the main looper.
     */
    private void setCallButtonEnableDelay(int delay) {
        mPrimaryCallBtn.setCompoundDrawablesRelativeWithIntrinsicBounds(
                ContextCompat.getDrawable(this, R.drawable.ic_call_grey),
                null, null, null);
        mPrimaryCallBtn.setTextColor(ContextCompat.getColor(this, R.color.grey));

        new Handler().postDelayed(() -> {
            mAllowedToCallCustomer = true;
            mPrimaryCallBtn.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    ContextCompat.getDrawable(this, R.drawable.ic_call_orange),
                    null, null, null);
            mPrimaryCallBtn.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        }, delay);
    }

    /**
     * Handles replies to call requests. Only a URL containing the call-request constant has an
     * effect: its message is toasted and the sheet is hidden. Other URLs are parsed and ignored.
     */
    private void setData(String data, String url) {
        Log.i(TAG, data);
        try {
            BaseModel baseModel = new Gson().fromJson(data, BaseModel.class);
            if (url.contains(Urls.REQUEST_EXOTEL_CALL)) {
                UtilityMethods.showToast(this, baseModel.getMsg());
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        } catch (JsonSyntaxException e) {
            Log.i(TAG, e.getMessage());
            // Malformed JSON is reported to the user with the parser's message.
            UtilityMethods.showToast(this, getString(R.string.json_data_error, e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, e.getMessage());
        }
    }

    /**
     * Shows the ticket overlay with a count-up clock that starts from mTicketTime. Any earlier
     * timer is cancelled first, so only one updates the text.
     */
    private void showTicketInfo() {
        if (mTicketId != 0) {
            mTicketTransparentLayout.setVisibility(View.VISIBLE);
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
            }
            // 5 * 100000 = 500000 ms of one-second ticks, which is 500 updates (about 8 min 20 s);
            // after that the text stops changing.
            mCountDownTimer = new CountDownTimer(5 * 100000, 1000) {
                // Splits the elapsed seconds into minutes and seconds. For example, 125 seconds
                // starts the clock at 2 min 5 s.
                int countUpTimerSecs = mTicketTime == 0 ? 0 : (int) (mTicketTime % 60);
                int countUpTimerMins = mTicketTime != 0 ? (int) (mTicketTime / 60) : 0;

                @Override
                public void onTick(long millisUntilFinished) {
                    // The seconds are shown and then incremented, so when 59 has been shown, the
                    // next tick turns 60 into the next minute at 0. A start of exactly 0 seconds
                    // does not roll over.
                    if (countUpTimerSecs != 0 && countUpTimerSecs % 60 == 0) {
                        countUpTimerMins += 1;
                        countUpTimerSecs = 0;
                    }
                    mTicketInfoTv.setText(getString(R.string.ticket_generated_text, String.valueOf(countUpTimerMins), String.valueOf(countUpTimerSecs)));
                    countUpTimerSecs += 1;
                }

                @Override
                public void onFinish() {

                }
            };
            mCountDownTimer.start();
        }

    }

    private boolean checkFiles(File file) {
        return file.exists();
    }

    /**
     * Recounts everything from zero and names each photo from the queue id, image id and queue
     * state. A matching file already in the upload folder counts as captured, so photos taken
     * before a restart are kept.
     */
    private void setPhotosList() {
        mNoOfClickedPhotos = 0;
        mTotalNoOfNonSkippable = 0;
        mNoOfNonSkippablePhotos = 0;
        for (int i = 0; i < mPhotoList.size(); i++) {
            ActiveTask.StageData.VehicleImage vehicleImage = mPhotoList.get(i);
            vehicleImage.setFileName(getString(R.string.photo_file_name,
                    String.valueOf(mQueueId),
                    String.valueOf(vehicleImage.getId()),
                    String.valueOf(mQueueState)));
            if (vehicleImage.getNonSkippablePhoto() == 1) {
                mTotalNoOfNonSkippable += 1;
            }

            // Without an existing upload folder, no photo counts as captured.
            if (mDirectory != null && mDirectory.exists()) {
                final File file = new File(mDirectory, vehicleImage.getFileName());
                if (checkFiles(file)) {
                    mNoOfClickedPhotos += 1;
                    vehicleImage.setIsImagePath(true);
                    vehicleImage.setImagePath(file.getAbsolutePath());
                    if (vehicleImage.getNonSkippablePhoto() == 1) {
                        mNoOfNonSkippablePhotos += 1;
                    }
                }
            }
        }
        changeSubmitButton();
    }

    /**
     * Updates the counts and progress, then decides whether submitting is enabled. With no ticket
     * raised, the photo and location rules apply; with a ticket raised, only the insurance and RC
     * tickets change the button.
     */
    private void changeSubmitButton() {
        //change the button text
        final int pendingPhotos = mTotalNoOfPhotos - mNoOfClickedPhotos;
        final int pendingNonSkippablePhotos = mTotalNoOfNonSkippable - mNoOfNonSkippablePhotos;
        mClickedPhotosCountTv.setText(String.valueOf(mNoOfClickedPhotos));
        mTotalPhotosCountTv.setText(String.valueOf(mTotalNoOfPhotos));
        // Integer percentage of captured photos, truncated. For example, 3 of 8 gives 300 / 8 =
        // 37. With no photos (or no task yet) it is 0.
        final int progress = mTotalNoOfPhotos == 0 ? 0 : mNoOfClickedPhotos * 100 / mTotalNoOfPhotos;
        mPhotosPb.setProgress(progress);

        if (!mTicketRaised) {
            // The button is disabled only while some photo and some non-skippable photo are both
            // pending. For example, 6 of 8 captured with all 4 non-skippable done gives pending 2
            // and non-skippable pending 0, so the location check runs.
            if (pendingPhotos != 0 && pendingNonSkippablePhotos != 0) {
                mSubmitBtn.setEnabled(false);
            } else if (mLat != 0 && mLong != 0) {
                if (isWithinRange(mLat, mLong, mRange)) {
                    mSubmitBtn.setText(getString(R.string.at_svc_submit_photos_text));
                    mSubmitBtn.setEnabled(true);
                } else {
                    // The "Customer" tag chooses the customer-place text; any other tag uses the
                    // service-centre text.
                    if (mTag.equals("Customer")) {
                        mSubmitBtn.setText(getString(R.string.not_at_customer_place_btn_text));
                    } else {
                        mSubmitBtn.setText(getString(R.string.not_at_svc_submit_photos_text));
                    }
                    mSubmitBtn.setEnabled(false);
                }
            } else {
                mSubmitBtn.setText(getString(R.string.submit_btn_lbl));
                mSubmitBtn.setEnabled(true);
            }
        } else if (mNoInsuranceTicketRaised || mNoRcTicketRaised) {
            // With one of these tickets open, the count must be exactly one short of the total.
            // For example, with 10 photos, 9 captured enables the button and 10 leaves it
            // disabled.
            if ((mNoInsuranceTicketRaised && mNoRcTicketRaised && mNoOfClickedPhotos == (mTotalNoOfPhotos - 2)) || mNoOfClickedPhotos == mTotalNoOfPhotos - 1) {
                mSubmitBtn.setEnabled(true);
            } else {
                mSubmitBtn.setEnabled(false);
            }
        }

    }

    /**
     * A current latitude or longitude of zero is treated as no fix, so the user is asked to update
     * the location and the result is false.
     */
    private boolean isWithinRange(double latitude, double longitude, double range) {
        if (AmbassadorApp.mLatitude == 0.0 || AmbassadorApp.mLongitude == 0.0) {
            UtilityMethods.showToast(this, getString(R.string.update_location_text));
            return false;
        } else {
            Location locationA = new Location("Point A");
            locationA.setLatitude(AmbassadorApp.mLatitude);
            locationA.setLongitude(AmbassadorApp.mLongitude);

            Location locationB = new Location("Point B");
            locationB.setLatitude(latitude);
            locationB.setLongitude(longitude);

            // distanceTo gives metres, which are divided by 1000 to compare with the range in
            // kilometres. For example, 850 m gives 0.85, inside a range of 1.0; the test is
            // strictly less than.
            double distance = locationA.distanceTo(locationB) / 1000.0;
            System.out.println("Location A: " + locationA + " Location B: " + locationB + " Distance: " + distance + " Range: " + range);
            return distance < range;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume.
        unregisterReceiver(mConnectivityReceiver);
    }

    public void submitPhotos(View view) {
        // An open ticket blocks submitting, whatever the button state.
        if (mTicketRaised) {
            Snackbar.make(mLayout, R.string.ticket_not_resolved, Snackbar.LENGTH_SHORT).show();
        } else {
            showNextMoveDialog();
        }
    }

    private void showNextMoveDialog() {
        // With no fix, this only requests the current location and shows no dialog, so the user
        // must tap again.
        if (AmbassadorApp.mLatitude == 0 || AmbassadorApp.mLongitude == 0) {
            AmbassadorApp.getInstance().getCurrentLocation();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.submit_photos_msg));
            builder.setPositiveButton(getText(R.string.yes_lbl), (dialog, which) -> {
                // The next-stage body carries the queue id, the current coordinates and the queue
                // state.
                final JSONObject nextStageObject = UtilityMethods.getNextMoveJson(mQueueId, AmbassadorApp.mLatitude, AmbassadorApp.mLongitude, mQueueState);
                // Disabled while the request is pending so that repeated taps don't post it again;
                // both failure and refusal enable it again.
                mSubmitBtn.setEnabled(false);
                AmbassadorApp.getInstance().httpJsonRequest(this, Urls.REQUEST_NEXT_STAGE, nextStageObject.toString(),
                        new OnHttpRequestCompleted() {
                            @Override
                            public void onFailure(String errorMsg, String url) {
                                UtilityMethods.showToast(CapturePhotosActivity.this, errorMsg);
                                hideProgressBar();
                                mSubmitBtn.setEnabled(true);
                            }

                            @Override
                            public void onSuccess(String response, String url) {
                                hideProgressBar();
                                BaseModel baseModel = new Gson().fromJson(response, BaseModel.class);
                                if (baseModel.getSuccess()) {
                                    // A successful reply is applied as a full payload, which
                                    // forwards to whichever screen the new task names.
                                    setData(response);
                                } else {
                                    mSubmitBtn.setEnabled(true);
                                    UtilityMethods.showToast(CapturePhotosActivity.this, baseModel.getMsg());
                                }
                            }
                        }, AmbassadorApp.METHOD_POST
                );
                // Progress is shown after the request is queued, and both callbacks hide it.
                showProgressBar();
            });
            builder.setNegativeButton(getText(R.string.cancel_lbl), (dialog, which) -> dialog.cancel());
            builder.show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back navigation is refused with a toast.
        UtilityMethods.showToast(this, getString(R.string.back_press_not_allowed));
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The camera starts only when exactly three permissions are granted, and it writes to the
        // file stored in mImageFile.
        if (requestCode == UtilityMethods.REQUEST_CAMERA_STORAGE_PERMISSION) {
            Log.i(TAG, "Received response for location permission request.");

            // Check if all requested permissions have been granted
            if (grantResults.length == 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED
                    && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted. Start the camera
                Snackbar.make(mLayout, R.string.permission_read_write_storage,
                        Snackbar.LENGTH_SHORT)
                        .show();
                Snackbar.make(mLayout, R.string.permission_available_camera,
                        Snackbar.LENGTH_SHORT).show();
                UtilityMethods.dispatchTakePictureIntent(this, mImageFile);

            } else {
                Log.i(TAG, "Read and write external storage permission was NOT granted.");
                Snackbar.make(mLayout, R.string.permissions_not_granted, Snackbar.LENGTH_SHORT).show();

            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only successful results are handled; a cancelled capture leaves the list and counters as
        // they were.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                //image capture request
                case UtilityMethods.REQUEST_IMAGE_CAPTURE:
                    // The stored position is checked against the list before it is used.
                    if (mPhotoList != null && mItemClickPosition < mPhotoList.size()) {
                        try {
                            final ActiveTask.StageData.VehicleImage image = mPhotoList.get(mItemClickPosition);
                            // Decoding, rotating, scaling and rewriting happen on a background
                            // thread so the image work stays off the UI thread.
                            Needle.onBackgroundThread().withThreadPoolSize(20).execute(() -> {
                                try {
                                    final File imageFile = new File(mDirectory, image.getFileName());
                                    // decodeFile returns null for a missing or unreadable file,
                                    // and then nothing is updated.
                                    Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getPath());
                                    if (bitmap != null) {
                                        Bitmap rotatedBitmap = UtilityMethods.rotateImage(bitmap, imageFile.getPath());
                                        if (rotatedBitmap != null) {
                                            Bitmap scaleBitmap = UtilityMethods.scaleImage(rotatedBitmap, imageFile.getPath());
                                            if (scaleBitmap != null) {
                                                //constant compression is done 90 percent
                                                int compressionValue = 90;
                                                // The JPEG overwrites the camera's file at quality
                                                // 90, and try-with-resources closes the stream.
                                                try (FileOutputStream out = new FileOutputStream(imageFile)) {
                                                    scaleBitmap.compress(Bitmap.CompressFormat.JPEG, compressionValue, out);
                                                    out.flush();
                                                }
                                                // Frees all three bitmaps once the file has been
                                                // written.
                                                scaleBitmap.recycle();
                                                rotatedBitmap.recycle();
                                                bitmap.recycle();

                                                runOnUiThread(() -> {
                                                    // A zero-length file is not counted and the user is
                                                    // asked to take the photo again.
                                                    if (imageFile.length() > 0) {
                                                        image.setImagePath(imageFile.getAbsolutePath());
                                                        image.setIsImagePath(true);
                                                        // Both counters are zeroed because countPhotos
                                                        // adds to them rather than recounting from zero.
                                                        mNoOfClickedPhotos = 0;
                                                        mNoOfNonSkippablePhotos = 0;
                                                        mPhotosAdapter.notifyDataSetChanged();
                                                        countPhotos();
                                                    } else {
                                                        UtilityMethods.showToast(CapturePhotosActivity.this, getString(R.string.recapture_vehicle_image_text));
                                                    }
                                                });
                                            }
                                        }
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Counts the items flagged as having an image path, not files on disk, and adds to the current
     * counters before re-evaluating the button.
     */
    private void countPhotos() {
        for (ActiveTask.StageData.VehicleImage image : mPhotoList) {
            if (image.isImagePath()) {
                mNoOfClickedPhotos += 1;
                if (image.getNonSkippablePhoto() == 1) {
                    mNoOfNonSkippablePhotos += 1;
                }
            }
        }
        changeSubmitButton();
    }

    @Override
    public void onItemClicked(String fileName, int position) {
        // Replaces the process VM policy with one built with no detections before the camera is
        // launched with a file path.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        // Stored for onActivityResult, which finds the captured image by this index.
        mItemClickPosition = position;
        final File imagePath = new File(mDirectory, fileName);
        // Without an upload folder, no capture is started.
        if (mDirectory != null) {
            mImageFile = imagePath;
            Log.i("image_path", imagePath.getPath());

            UtilityMethods.requestCameraAndStoragePermission(this,
                    imagePath, true);
        }
    }

    @Override
    public void onTicketAdded(int ticketId) {
        // Restarts the count-up for the new ticket from the stored mTicketTime; mTicketRaised
        // keeps its value until the next payload.
        mTicketId = ticketId;
        showTicketInfo();
    }

    @Override
    public void onImageUpload(String fileName) {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        // Looks up the upload folder again rather than using mDirectory, and does not change
        // mItemClickPosition.
        final File imagePath = new File(UtilityMethods.getUploadDirectory(this), fileName);
        if (UtilityMethods.getUploadDirectory(this) != null) {
            mImageFile = imagePath;
            Log.i("image_path", imagePath.getPath());

            UtilityMethods.requestCameraAndStoragePermission(this,
                    imagePath, true);
        }
    }

    @Override
    public void onShowProgress() {
        showProgressBar();
    }

    @Override
    public void onHideProgress(String response, String url) {
        hideProgressBar();
        if (UtilityMethods.checkNotNull(response)) {
            BaseModel baseModel = new Gson().fromJson(response, BaseModel.class);
            // A successful ticket reply disables submitting; an empty response enables it again.
            if (baseModel.getSuccess()) {
                mSubmitBtn.setEnabled(false);
            }
        } else {
            mSubmitBtn.setEnabled(true);
        }
    }
}
