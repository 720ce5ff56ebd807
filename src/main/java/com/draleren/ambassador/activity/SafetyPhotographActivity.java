/*
 * Runs the safety-kit photograph stage of a task: it shows the required photos as tiles, lets the
 * user take each one with the camera, and counts how many photo files already exist in the upload
 * directory. A task arrives as a JSON string in the "data" extra of the starting or a new intent.
 * setData either hands it to the activity for another screen or fills in photos, call numbers and
 * tickets. A tile tap opens a dialog that asks for camera and storage permission for that tile's
 * file; the photo is then rotated, scaled and rewritten off the main thread before the count is
 * redone. Customer calls are gated by a server check and a two-minute delay, and a raised ticket
 * shows a running timer and blocks submission.
 */
package com.draleren.ambassador.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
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
import com.draleren.ambassador.datamodels.Ticket;
import com.draleren.ambassador.listeners.OnHttpRequestCompleted;
import com.draleren.ambassador.listeners.ProgressListener;
import com.draleren.ambassador.receivers.ConnectivityReceiver;
import com.draleren.ambassador.utils.UtilityMethods;
import com.draleren.ambassador.viewmodels.AmbassadorViewModel;
import com.draleren.ambassador.viewmodels.FileCountStatusViewModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import needle.Needle;

import org.json.JSONException;
import org.json.JSONObject;

public class SafetyPhotographActivity extends BaseTaskActivity implements PhotosAdapter.PhotoItemClickListener, TicketAdapter.TicketGeneratedListener, ProgressListener {

    /**
     * Root layout taken from the base activity; every Snackbar in this screen is anchored to it.
     */
    public CoordinatorLayout mLayout;

    private RecyclerView mPhotoRv, mCallRv, mTicketsRv;

    Button mSubmitBtn;

    private ProgressBar mPhotosPb;

    /**
     * Photo tiles for the current stage; setData replaces the list only on a new stage or when no
     * photo has been counted yet.
     */
    private ArrayList<ActiveTask.StageData.VehicleImage> mPhotoList;

    /**
     * mDirectory is the upload folder where each photo file lives. mImageFile is the file that the
     * permission result hands to the camera, set by onItemClicked and onImageUpload.
     */
    private File mDirectory, mImageFile;

    private PhotosAdapter mPhotosAdapter;

    private TextView mClickedPhotosCountTv, mTotalPhotosCountTv, mTicketInfoTv, mTicketsArrowTv;

    private Button mPrimaryCallBtn;

    /**
     * mNoOfClickedPhotos counts tiles that have a photo and is rebuilt from scratch by
     * setPhotosList and before countPhotos; mTotalNoOfPhotos comes from the task.
     */
    private int mNoOfClickedPhotos = 0, mTotalNoOfPhotos;

    /**
     * mQueueId and mQueueState together identify the stage and go into each photo file name.
     * mItemClickPosition remembers which tile the camera result belongs to.
     */
    private int mQueueId, mQueueState, mItemClickPosition, mTicketId;

    private static final String TAG = SafetyPhotographActivity.class.getSimpleName();

    private ConnectivityReceiver mConnectivityReceiver;

    private Ambassador.Data mData;

    private FrameLayout mTicketLayout;

    private RelativeLayout mTicketTransparentLayout;

    private TicketAdapter mTicketAdapter;

    private CardView mTicketCv;

    /**
     * mAllowedToCallCustomer opens the call sheet when true; it is set by the server check and the
     * re-enable delay. mTicketRaised is derived from a non-zero ticket id in setData and changes
     * submit behaviour.
     */
    private boolean mAllowedToCallCustomer, mTicketRaised;

    /**
     * Seconds already elapsed on a raised ticket, used as the start value of the count-up display.
     */
    private float mTicketTime;

    private CountDownTimer mCountDownTimer;

    private ArrayList<Ticket> mTicketList;

    private LinearLayout mCallLayout;

    private BottomSheetBehavior<View> mBottomSheetBehavior;

    private static final String GLOVES = "Gloves", MASK = "Mask";

    /**
     * Both flags are set at the end of setData from the task and checked once in onCreate to
     * decide whether to show the safe-driving animation.
     */
    private boolean mHasVehicle = false, mShowSafeDrivingVideo, mReload;

    private AlertDialog mSafeDrivingDialog;

    /**
     * Order matters: the layout is inflated and views bound before setData runs, because setData
     * writes into those views and adapters.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getLayoutInflater().inflate(R.layout.activity_safety_photograph, getContentView(), true);
        setActionToolbarMenuIcon();
        showStatusLayout(false);

        mTicketList = new ArrayList<>();

        // Resolved once here; setPhotosList and the camera result both build file paths from it.
        mDirectory = UtilityMethods.getUploadDirectory(this);

        // Binding file service
        AmbassadorApp.getInstance().bindFileService(0);
        mPhotoList = new ArrayList<>();
        mConnectivityReceiver = new ConnectivityReceiver();
        // Must run before setData, which sets adapters and text on the views found here.
        setViews();

        // The same parsing runs from onNewIntent, so a task can arrive either at launch or while
        // this activity is already open.
        final Intent intent = getIntent();
        if (intent != null) {
            String response = intent.getStringExtra("data");
            if (UtilityMethods.checkNotNull(response)) {
                setData(response);
            }
        }

        UtilityMethods.checkMockLocation(this);
        startEndShiftTimer(this);

        AmbassadorViewModel ambassadorViewModel = ViewModelProviders.of(this).get(AmbassadorViewModel.class);

        if (ambassadorViewModel.getTicketList() != null) {
            ambassadorViewModel.getActiveTask().observe(this, new Observer<ActiveTask>() {
                @Override
                public void onChanged(ActiveTask activeTask) {
                }
            });
        }

        // When the upload service reports a file name, every tile whose file name contains it is
        // marked uploaded. The view model's name is then reset so the same name can be posted
        // again.
        FileCountStatusViewModel fileCountStatusViewModel = ViewModelProviders.of(this).get(FileCountStatusViewModel.class);
        fileCountStatusViewModel.getFileName().observe(this, fileName -> {
            for (int i = 0; i < mPhotoList.size(); i++) {
                if (mPhotoList.get(i).getFileName().contains(fileName)) {
                    mPhotoList.get(i).setIsImageUploaded(true);
                }
            }
            mPhotosAdapter.notifyDataSetChanged();
            fileCountStatusViewModel.setFileName("");
        });

        // mHasVehicle and mShowSafeDrivingVideo are set only by setData, so with no valid "data"
        // extra both stay false and no animation is shown.
        if (mHasVehicle && mShowSafeDrivingVideo) {
            showSafeDrivingVideo();
        }
    }

    private void setViews() {

        mPhotoRv = findViewById(R.id.activity_safety_photo_recycler_view);
        mSubmitBtn = findViewById(R.id.activity_safety_photo_submit_btn);

        // Uses the parent layout from the base activity rather than a view from this layout as the
        // Snackbar anchor.
        mLayout = getParentLayout();

        mPhotosPb = findViewById(R.id.activity_safety_photo_progress_bar);
        mPhotosPb.getProgressDrawable().setColorFilter(ContextCompat.getColor(SafetyPhotographActivity.this, R.color.colorAccent), PorterDuff.Mode.SRC_IN);

        mCallRv = findViewById(R.id.call_rv);
        RecyclerView.LayoutManager manager = new LinearLayoutManager(this);
        mCallRv.setLayoutManager(manager);

        mCallLayout = findViewById(R.id.call_bottom_layout);
        // The call list sits in a bottom sheet that the call button expands, and it is hidden
        // again after a call request succeeds.
        mBottomSheetBehavior = BottomSheetBehavior.from(mCallLayout);
        mBottomSheetBehavior.setPeekHeight(500);

        mClickedPhotosCountTv = findViewById(R.id.clicked_photo_count_tv);
        mTotalPhotosCountTv = findViewById(R.id.total_photo_count_tv);
        mPrimaryCallBtn = findViewById(R.id.activity_safety_photo_customer_no_btn);

        mTicketsRv = findViewById(R.id.activity_safety_photo_tickets_rv);
        mTicketTransparentLayout = findViewById(R.id.activity_safety_photo_ticket_info_layout);
        mTicketInfoTv = findViewById(R.id.activity_safety_photo_ticket_info_tv);

        RecyclerView.LayoutManager ticketManager = new GridLayoutManager(this, 2);
        mTicketsRv.setLayoutManager(ticketManager);

        mTicketsArrowTv = findViewById(R.id.activity_safety_photo_view_ticket_arrow_tv);
        AmbassadorApp.getInstance().setTypeface(mTicketsArrowTv);

        mTicketLayout = findViewById(R.id.activity_safety_photo_ticket_layout);

        mTicketCv = findViewById(R.id.activity_safety_photo_ticket_cv);

        // Toggles the ticket list open or shut and flips the arrow glyph to match.
        findViewById(R.id.activity_safety_photo_ticket_cv).setOnClickListener((View view) -> {

            if (mTicketLayout.getVisibility() == View.GONE) {
                mTicketLayout.setVisibility(View.VISIBLE);
                mTicketsArrowTv.setText(getString(R.string.up_arrow));
            } else {
                mTicketLayout.setVisibility(View.GONE);
                mTicketsArrowTv.setText(getString(R.string.down_arrow));
            }
        });

        // While calling is blocked, a tap shows the utility's call-customer dialog instead of the
        // number list.
        mPrimaryCallBtn.setOnClickListener(v -> {

            if (mAllowedToCallCustomer) {
                mCallLayout.setVisibility(View.VISIBLE);
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            } else {
                UtilityMethods.callCustomerDialog(this);
            }
        });
    }

    /**
     * Only the parsed data object is saved; onCreate reads the task from the intent extra, not
     * from this bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        outState.putParcelable("data", mData);
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent in step with the task most recently
        // received.
        setIntent(intent);
        if (intent != null) {
            String response = intent.getStringExtra("data");
            if (UtilityMethods.checkNotNull(response)) {
                setData(response);
            }
        }
    }

    /**
     * The receiver is registered here and unregistered in onPause, so the two calls always come in
     * pairs across the visible lifetime.
     */
    @Override
    protected void onResume() {

        super.onResume();
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.draleren.ambassador.main");
        registerReceiver(mConnectivityReceiver, filter);
    }

    /**
     * Parses the ambassador JSON and drives the whole screen from its task. A task for another
     * screen id starts that screen's activity with the same JSON and finishes this one. Otherwise
     * photos, calls, tickets and call permission are rebuilt. Any exception, including a JSON
     * parse error, is printed and the screen stays as it was.
     */
    private void setData(String response) {

        try {
            Gson gson = new Gson();
            Ambassador ambassador = gson.fromJson(response, Ambassador.class);

            if (ambassador != null) {
                if (ambassador.getData() != null) {
                    mData = ambassador.getData();
                    final ActiveTask task = mData.getTask();

                    if (task != null) {
                        final int screenId = task.getScreenId();

                        // Screen 17 is the safety kit photograph stage
                        if (screenId != 17) {
                            // If the utility gives no intent for this screen id, nothing happens
                            // and this activity stays open with its old data.
                            final Intent intent = UtilityMethods.getIntent(this, screenId);

                            if (intent != null) {
                                intent.putExtra("data", response);
                                startActivity(intent);
                                finish();
                            }
                        } else {
                            // Lets the base activity apply the shared task state before this
                            // screen's own setup.
                            super.setData(task);

                            // A pre-assigned task with a non-zero queue id is passed to the base
                            // class when not yet accepted; when already accepted, only the
                            // new-task button is shown.
                            ActiveTask preAssignTask = mData.getPreAssignTask();
                            if (preAssignTask != null && preAssignTask.getQueueId() != 0 && !preAssignTask.getAcceptedTask()) {
                                super.setPreAssignedData(response);
                            } else if (preAssignTask != null && preAssignTask.getQueueId() != 0 && preAssignTask.getAcceptedTask()) {
                                changeNewTaskButtonVisibility(View.VISIBLE);
                            } else {
                                changeNewTaskButtonVisibility(View.GONE);
                            }

                            if (mData.getAmbassadorDetails() != null) {
                                SessionManager.INSTANCE.setAmbOnShift(mData.getAmbassadorDetails().getAmbOnShift());
                                updateShiftButton();
                            }

                            setToolbarTitle(getString(R.string.service_name,
                                    task.getServiceMainType(),
                                    task.getServiceSubType()));
                            // Must be computed before mQueueId and mQueueState are overwritten.
                            // For example, stored queue 10, state 2 and a task with queue 10,
                            // state 3 gives true.
                            boolean newStage = mQueueId != task.getQueueId() || mQueueState != task.getQueueState();
                            mQueueId = task.getQueueId();
                            mQueueState = task.getQueueState();

                            SessionManager.INSTANCE.setHasCustomerVehicle(false);

                            // The photo list is rebuilt for a new stage or when no photo has been
                            // counted yet. A repeat call of the same stage, for example from
                            // onNewIntent after photos were taken, keeps the current list, counts
                            // and adapter.
                            if (mNoOfClickedPhotos == 0 || newStage) {
                                mTotalNoOfPhotos = task.getPhotosCount();
                                mPhotoList = task.getStageData().getVehicleImagesList();
                                // Sets each tile's file name and counts files already on disk, so
                                // photos taken before a restart still count.
                                setPhotosList();
                                mPhotosAdapter = new PhotosAdapter(this, this, mPhotoList);
                                // A single photo gets a one-column grid so its tile spans the
                                // width; any other count uses three columns.
                                if (mPhotoList.size() == 1) {
                                    RecyclerView.LayoutManager singleTileManager = new GridLayoutManager(this, 1);
                                    mPhotoRv.setLayoutManager(singleTileManager);
                                } else {
                                    RecyclerView.LayoutManager photoManager = new GridLayoutManager(this, 3);
                                    mPhotoRv.setLayoutManager(photoManager);
                                }
                                mPhotoRv.setAdapter(mPhotosAdapter);
                            }

                            // The primary number is always added; the secondary is added only when
                            // phone2 is non-zero.
                            ArrayList<CallList> callList = new ArrayList<>();

                            CallList call = new CallList();
                            call.setName(getString(R.string.primary_no));
                            call.setPhone(task.getPhone1());
                            callList.add(call);

                            if (task.getPhone2() != 0) {
                                CallList secondaryCall = new CallList();
                                secondaryCall.setName(getString(R.string.secondary_no));
                                secondaryCall.setPhone(task.getPhone2());
                                callList.add(secondaryCall);
                            }

                            if (callList.size() > 0) {
                                // The first callback runs after a call is placed: it blocks
                                // further calls and re-enables them after 2 × 60 × 1000 = 120000
                                // ms.
                                CallAdapter callAdapter = new CallAdapter(this, callList, () -> {

                                    mAllowedToCallCustomer = false;
                                    setCallButtonEnableDelay(60 * 2 * 1000);

                                }, new ProgressListener() {
                                    @Override
                                    public void onShowProgress() {
                                        showProgressBar();
                                    }

                                    // A call request's response is routed to setData(String,
                                    // String), which acts only for the call-request URL.
                                    @Override
                                    public void onHideProgress(String response, String url) {
                                        hideProgressBar();

                                        if (UtilityMethods.checkNotNull(response)) {
                                            setData(response, url);
                                        }
                                    }
                                });
                                mCallRv.setAdapter(callAdapter);
                            } else {
                                mPrimaryCallBtn.setVisibility(View.GONE);
                            }

                            mTicketId = task.getTicketId();
                            mTicketRaised = mTicketId != 0;

                            // Cleared before refilling so a repeat setData does not duplicate
                            // tickets; the adapter is recreated over the refilled list.
                            mTicketList.clear();

                            if (mData.getTask().getTicketsList() != null && mData.getTask().getTicketsList().size() > 0) {
                                mTicketCv.setVisibility(View.VISIBLE);
                                mTicketList.addAll(mData.getTask().getTicketsList());

                                mTicketAdapter = new TicketAdapter(this, mTicketList, mQueueId, mQueueState, this, mTicketId, this);
                                mTicketsRv.setAdapter(mTicketAdapter);

                                // With no open ticket the overlay is hidden, any running count-up
                                // is stopped and its start value reset to zero.
                                if (mTicketId == 0) {
                                    mTicketTransparentLayout.setVisibility(View.GONE);
                                    if (mCountDownTimer != null) {
                                        mCountDownTimer.cancel();
                                    }
                                    mTicketTime = 0;
                                } else {
                                    mTicketTime = task.getTicketTime();
                                    showTicketInfo();
                                }
                            } else {
                                mTicketCv.setVisibility(View.GONE);
                            }

                            // Without a network connection no check is sent, so
                            // mAllowedToCallCustomer keeps its previous value.
                            if (UtilityMethods.isNetworkAvailable(this)) {

                                String canCallUrl = String.format(Urls.CAN_CALL_CONFIRMATION_URL, SessionManager.INSTANCE.getAmbassadorId());

                                // The server decides whether the two-minute call cool-down has
                                // passed. A refused or failed check allows calling after two
                                // minutes.
                                AmbassadorApp.getInstance().httpJsonRequest(canCallUrl, null, new OnHttpRequestCompleted() {

                                    @Override
                                    public void onSuccess(String response, String url) {

                                        try {

                                            JSONObject object = new JSONObject(response);

                                            if (object.getBoolean("success")) {
                                                mAllowedToCallCustomer = object.getJSONObject("data").getBoolean("can_make_call");

                                                if (!mAllowedToCallCustomer) {
                                                    final double timeDifference = object.getJSONObject("data").getDouble("time_diff");
                                                    // The formula treats time_diff as minutes already
                                                    // waited. For example, 0.5 gives (2 − 0.5) × 60 ×
                                                    // 1000 = 90000 ms before calls are allowed again.
                                                    int delayMillis = (int) ((2 - timeDifference) * 60 * 1000);

                                                    runOnUiThread(() -> {
                                                        setCallButtonEnableDelay(delayMillis);
                                                    });
                                                }
                                            } else {
                                                // A refusal from the server waits the full 120000 ms
                                                // and shows the server's message.
                                                runOnUiThread(() -> setCallButtonEnableDelay(120000));
                                                final String msg = object.getString("msg");
                                                UtilityMethods.showToast(SafetyPhotographActivity.this, msg);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            runOnUiThread(() -> setCallButtonEnableDelay(120000));
                                        }
                                    }

                                    @Override
                                    public void onFailure(String msg, String url) {
                                        runOnUiThread(() -> setCallButtonEnableDelay(120000));
                                    }
                                });
                            }

                            // Both are stored as integers in the task, with 1 meaning yes.
                            mHasVehicle = task.hasVehicle() == 1;
                            mShowSafeDrivingVideo = task.getSafeDrivingTips() == 1;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Greys the call button and, after delayMillis, sets calling allowed and restores the normal
     * icon. Each call posts its own callback and none is removed. Where two overlap, the one with
     * the shorter remaining time re-enables calling first.
     */
    private void setCallButtonEnableDelay(int delayMillis) {

        mPrimaryCallBtn.setBackground(ContextCompat.getDrawable(SafetyPhotographActivity.this, R.drawable.ic_call_button_grey));

        new Handler().postDelayed(() -> {

            mAllowedToCallCustomer = true;
            mPrimaryCallBtn.setBackground(ContextCompat.getDrawable(SafetyPhotographActivity.this, R.drawable.ic_call_button));

        }, delayMillis);
    }

    /**
     * Handles responses from the call adapter. Only a response whose URL contains the call-request
     * constant has an effect: its message is shown and the call sheet is hidden. A malformed body
     * shows a JSON error toast.
     */
    private void setData(String response, String url) {

        Log.i(TAG, response);

        try {
            Gson gson = new Gson();
            BaseModel baseModel = gson.fromJson(response, BaseModel.class);

            if (url.contains(Urls.REQUEST_EXOTEL_CALL)) {
                UtilityMethods.showToast(this, baseModel.getMsg());
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }

        } catch (JsonSyntaxException e) {
            Log.i(TAG, e.getMessage());
            UtilityMethods.showToast(this, getString(R.string.json_data_error,
                    e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, e.getMessage());
        }
    }

    /**
     * Shows the ticket overlay and a count-up of minutes and seconds since the ticket was raised,
     * starting from mTicketTime. A previous timer is cancelled first, so only one updates the
     * text.
     */
    private void showTicketInfo() {

        if (mTicketId != 0) {

            mTicketTransparentLayout.setVisibility(View.VISIBLE);

            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
            }

            // Runs for 500000 ms with a tick each 1000 ms, so the display counts up for 500
            // seconds. onFinish does nothing, so the last value then stays on screen.
            mCountDownTimer = new CountDownTimer(500000, 1000) {

                // Splits the elapsed seconds into minutes and seconds. For example, mTicketTime
                // 125 gives 2 minutes and 5 seconds.
                int countUpTimerSecs = mTicketTime == 0 ? 0 : (int) (mTicketTime % 60);
                int countUpTimerMins = mTicketTime == 0 ? 0 : (int) (mTicketTime / 60);

                @Override
                public void onTick(long l) {

                    // The seconds counter is shown and then incremented, so it reaches 60 after a
                    // display of 59. On the next tick it is folded into minutes: 1:59 is followed
                    // by 2:00. The non-zero test stops a start value of 0 from counting a minute.
                    if (countUpTimerSecs != 0 && countUpTimerSecs % 60 == 0) {
                        countUpTimerMins++;
                        countUpTimerSecs = 0;
                    }

                    mTicketInfoTv.setText(getString(R.string.ticket_generated_text,
                            String.valueOf(countUpTimerMins),
                            String.valueOf(countUpTimerSecs)));
                    countUpTimerSecs++;

                }

                @Override
                public void onFinish() {

                }
            }.start();
        }
    }

    /**
     * A tile counts as photographed only if its file exists.
     */
    private boolean checkFiles(File file) {
        return file.exists();
    }

    /**
     * Rebuilds each tile's file name from queue id, image id and queue state, so the same image in
     * another stage gets a separate file. It then counts the tiles whose file exists and refreshes
     * the counters and submit button.
     */
    private void setPhotosList() {

        // Reset first so that recounting the same stage does not add to an earlier total.
        mNoOfClickedPhotos = 0;

        for (int i = 0; i < mPhotoList.size(); i++) {
            ActiveTask.StageData.VehicleImage vehicleImage = mPhotoList.get(i);
            vehicleImage.setFileName(getString(R.string.photo_file_name,
                    String.valueOf(mQueueId),
                    String.valueOf(vehicleImage.getId()), String.valueOf(mQueueState)));

            // If the directory is missing, no tile is marked and the count stays at zero.
            if (mDirectory != null && mDirectory.exists()) {

                File photo = new File(mDirectory, vehicleImage.getFileName());

                if (checkFiles(photo)) {
                    mNoOfClickedPhotos++;
                    vehicleImage.setIsImagePath(true);
                    vehicleImage.setImagePath(photo.getAbsolutePath());
                }
            }
        }

        changeSubmitButton();
    }

    /**
     * Updates the count labels and progress bar and decides whether submit is enabled. It must run
     * after mNoOfClickedPhotos and mTicketRaised are current.
     */
    private void changeSubmitButton() {
        int remainingPhotos = mTotalNoOfPhotos - mNoOfClickedPhotos;

        mClickedPhotosCountTv.setText(String.valueOf(mNoOfClickedPhotos));
        mTotalPhotosCountTv.setText(String.valueOf(mTotalNoOfPhotos));

        // The division is on ints before the float conversion, so the value is truncated. For
        // example, 2 of 3 photos gives 200 / 3 = 66. With no photos it is 0.
        float progress = mTotalNoOfPhotos == 0 ? 0 : ((mNoOfClickedPhotos * 100) / mTotalNoOfPhotos);
        mPhotosPb.setProgress((int) progress);

        // Without a ticket, submit is enabled only when every photo is taken. For example, 3 of 3
        // enables it and 2 of 3 does not.
        if (!mTicketRaised) {
            mSubmitBtn.setEnabled(remainingPhotos == 0);
        } else {
            // With a ticket raised, submit is enabled only when one or two photos are missing. For
            // example, with 3 required, 1 or 2 taken enables it and 3 taken does not.
            mSubmitBtn.setEnabled(mNoOfClickedPhotos == (mTotalNoOfPhotos - 2) ||
                    mNoOfClickedPhotos == (mTotalNoOfPhotos - 1));
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
        unregisterReceiver(mConnectivityReceiver);
    }

    /**
     * A raised ticket stops submission with a message. Otherwise the confirmation dialog for
     * moving to the next stage is shown.
     */
    public void submitPhotos(View view) {

        if (mTicketRaised) {
            Snackbar.make(mLayout, R.string.ticket_not_resolved, Snackbar.LENGTH_SHORT).show();
        } else {
            showNextMoveDialog();
        }
    }

    /**
     * Needs a non-zero latitude and longitude from the app. If either is zero, it only asks the
     * app for the current location and shows no dialog, so the user has to tap submit again.
     */
    private void showNextMoveDialog() {

        if (AmbassadorApp.mLatitude != 0 && AmbassadorApp.mLongitude != 0) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.submit_photos_msg));
            builder.setPositiveButton(getText(R.string.yes_lbl), (dialog, id) -> {

                // The request body carries the stage (queue id and state) and the current
                // position.
                JSONObject jsonObject = UtilityMethods.getNextMoveJson(mQueueId,
                        AmbassadorApp.mLatitude, AmbassadorApp.mLongitude, mQueueState);
                // Disabled before sending so a second tap cannot send the stage twice; it is
                // re-enabled on failure or refusal.
                mSubmitBtn.setEnabled(false);

                AmbassadorApp.getInstance().httpJsonRequest(this, Urls.REQUEST_NEXT_STAGE, jsonObject.toString(), new OnHttpRequestCompleted() {
                    @Override
                    public void onSuccess(String response, String url) {

                        hideProgressBar();

                        final Gson gson = new Gson();
                        final BaseModel baseModel = gson.fromJson(response, BaseModel.class);

                        // A successful response has the ambassador JSON shape and goes back
                        // through setData. If it names a different screen, that activity is
                        // started and this one finishes.
                        if (baseModel.getSuccess()) {
                            setData(response);
                        } else {
                            mSubmitBtn.setEnabled(true);
                            UtilityMethods.showToast(SafetyPhotographActivity.this, baseModel.getMsg());
                        }
                    }

                    @Override
                    public void onFailure(String msg, String url) {
                        UtilityMethods.showToast(SafetyPhotographActivity.this, msg);
                        hideProgressBar();
                        mSubmitBtn.setEnabled(true);
                    }
                }, AmbassadorApp.METHOD_POST);

                // Called right after the request is started; both callbacks hide it again.
                showProgressBar();
            });

            builder.setNegativeButton(getText(R.string.cancel_lbl), (dialog, id) -> {
                dialog.cancel();
            });

            builder.show();

        } else {
            AmbassadorApp.getInstance().getCurrentLocation();
        }
    }

    /**
     * Back navigation is blocked on this stage; only a toast is shown.
     */
    @Override
    public void onBackPressed() {
        UtilityMethods.showToast(this, getString(R.string.back_press_not_allowed));
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only the camera-and-storage request is handled here; other codes go to the base class.
        if (requestCode == UtilityMethods.REQUEST_CAMERA_STORAGE_PERMISSION) {
            Log.i(TAG, "Received response for location permission request.");

            // Check if all three required permissions have been granted
            if (grantResults.length == 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                // Camera and storage permissions have been granted, the picture can be taken
                Snackbar.make(mLayout, R.string.permission_read_write_storage, Snackbar.LENGTH_SHORT).show();
                Snackbar.make(mLayout, R.string.permission_available_camera, Snackbar.LENGTH_SHORT).show();

                // Launches the camera to write into mImageFile. That file is set by onItemClicked
                // or onImageUpload before the permission request.
                UtilityMethods.dispatchTakePictureIntent(this, mImageFile);
            } else {
                Log.i(TAG, "Read and write external storage permission was NOT granted.");
                Snackbar.make(mLayout, R.string.permissions_not_granted, Snackbar.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Processes a camera result for the tile at mItemClickPosition. The photo is already in that
     * tile's file; this rewrites it rotated, scaled and JPEG-compressed at quality 90, off the
     * main thread. The UI update follows only if every step succeeds.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK && requestCode == UtilityMethods.REQUEST_IMAGE_CAPTURE) {

            // Guards against a stale position after the photo list was replaced by a new stage
            // with fewer tiles.
            if (mPhotoList != null && mItemClickPosition < mPhotoList.size()) {
                try {
                    final ActiveTask.StageData.VehicleImage vehicleImage = mPhotoList.get(mItemClickPosition);

                    // Decoding and re-encoding a full photo is slow, so it runs on a background
                    // pool of up to 20 threads.
                    Needle.onBackgroundThread().withThreadPoolSize(20).execute(() -> {

                        try {
                            File image = new File(mDirectory, vehicleImage.getFileName());
                            Bitmap bitmap = BitmapFactory.decodeFile(image.getPath());

                            // A file that fails to decode, rotate or scale is left as the camera
                            // wrote it, and the tile is not marked.
                            if (bitmap != null) {
                                Bitmap rotatedBitmap = UtilityMethods.rotateImage(bitmap, image.getPath());

                                if (rotatedBitmap != null) {
                                    Bitmap scaledBitmap = UtilityMethods.scaleImage(rotatedBitmap, image.getPath());
                                    if (scaledBitmap != null) {
                                        // The file is overwritten in place, so the tile keeps the
                                        // same path and file name.
                                        try (FileOutputStream fileOutputStream = new FileOutputStream(image)) {
                                            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
                                            fileOutputStream.flush();
                                        }
                                        // The bitmaps are freed only after compression has
                                        // finished writing.
                                        scaledBitmap.recycle();
                                        rotatedBitmap.recycle();
                                        bitmap.recycle();
                                        // Tile flags, the adapter and the counters are views-bound
                                        // state, so they are changed on the main thread.
                                        runOnUiThread(() -> {
                                            // An empty file means no usable photo, so the user is
                                            // asked to take it again and the tile stays unmarked.
                                            if (image.length() > 0) {
                                                vehicleImage.setImagePath(image.getAbsolutePath());
                                                vehicleImage.setIsImagePath(true);
                                                // The count is reset before countPhotos recounts
                                                // every flagged photo, so a retaken photo isn't
                                                // counted twice.
                                                mNoOfClickedPhotos = 0;
                                                mPhotosAdapter.notifyDataSetChanged();

                                                countPhotos();

                                            } else {
                                                UtilityMethods.showToast(SafetyPhotographActivity.this, getString(R.string.recapture_vehicle_image_text));
                                            }
                                        });
                                    }
                                }
                            }
                        } catch (final IOException e) {
                            e.printStackTrace();
                        }
                    });
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Adds one for each tile flagged with an image path, then refreshes the counters and submit
     * button. Callers reset mNoOfClickedPhotos first.
     */
    private void countPhotos() {

        for (ActiveTask.StageData.VehicleImage vehicleImage : mPhotoList) {
            if (vehicleImage.isImagePath()) {
                mNoOfClickedPhotos++;
            }
        }
        changeSubmitButton();
    }

    /**
     * Called by the photos adapter when a tile is tapped. It records the position for
     * onActivityResult, sets the camera target file and opens the tile's safety-kit dialog.
     */
    @Override
    public void onItemClicked(final String fileName, final int position) {

        // Replaces the VM StrictMode policy with one that has no checks, so VM checks such as
        // those on exposed file URIs are no longer active.
        final StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // Stored before any dialog or permission step, because onActivityResult reads it later to
        // find the tile.
        mItemClickPosition = position;
        final File file = new File(mDirectory, fileName);

        if (mDirectory != null) {
            mImageFile = file;
            Log.i("image_path", file.getPath());

            if (mPhotoList != null && (mPhotoList.get(position) != null)) {
                showImageDialog(position, file);
            }
        }
    }

    /**
     * Shows a dialog with a picture and text for the tile's kit item. Its button asks for camera
     * and storage permission for the tile's file and closes the dialog.
     */
    private void showImageDialog(final int position, final File file) {

        String safetyKitText;
        int drawable;
        String clickImageBtnText;

        // Id 100 is the mask, 101 the gloves, anything else the shoes
        if (mPhotoList.get(position).getId() == 100) {
            safetyKitText = getString(R.string.mask_dialog_text);
            drawable = R.drawable.mask;
            clickImageBtnText = (String) getText(R.string.take_selfie_btn_lbl);

        } else if (mPhotoList.get(position).getId() == 101) {
            safetyKitText = getString(R.string.gloves_dialog_text);
            drawable = R.drawable.gloves;
            clickImageBtnText = (String) getText(R.string.take_photo_lbl);

        } else {
            safetyKitText = getString(R.string.shoes_dialog_text);
            drawable = R.drawable.shoes;
            clickImageBtnText = (String) getText(R.string.take_photo_lbl);

        }

        // Built from a custom layout so the message, image and button label can be set per kit
        // item.
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(SafetyPhotographActivity.this);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.safety_photgraph_dialog_layout, null);

        final TextView textView = view.findViewById(R.id.safety_msg_tv);
        textView.setText(safetyKitText);
        ImageView imageView = view.findViewById(R.id.safety_iv);
        imageView.setImageDrawable(ContextCompat.getDrawable(SafetyPhotographActivity.this, drawable));
        Button takePhotoBtn = view.findViewById(R.id.take_photo_btn);
        takePhotoBtn.setText(clickImageBtnText);

        builder.setView(view);

        final android.app.AlertDialog safetyPhotographDialog = builder.create();

        safetyPhotographDialog.show();

        // The listener is set after show; the button lives in the inflated view, so it is wired
        // either way.
        takePhotoBtn.setOnClickListener((View v) -> {
            UtilityMethods.requestCameraAndStoragePermission(this, file, true);
            safetyPhotographDialog.cancel();

        });
    }

    /**
     * Starts the count-up for a newly added ticket from the current mTicketTime. mTicketRaised and
     * the submit button keep their state until setData runs again.
     */
    @Override
    public void onTicketAdded(int ticketId) {

        mTicketId = ticketId;
        showTicketInfo();
    }

    /**
     * Opens the camera for the named file in the upload directory through the same permission path
     * as a tile. mItemClickPosition is left unchanged, so onActivityResult processes the tile at
     * the last tapped position.
     */
    @Override
    public void onImageUpload(String image) {
        final StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        final File file = new File(UtilityMethods.getUploadDirectory(this), image);

        if (UtilityMethods.getUploadDirectory(this) != null) {
            mImageFile = file;
            Log.i("image_path", file.getPath());

            // mImageFile is set first because the permission result reads it to start the camera.
            UtilityMethods.requestCameraAndStoragePermission(this, file, true);
        }
    }

    /**
     * Progress callback shared with the ticket adapter; it shows the base activity's progress bar.
     */
    @Override
    public void onShowProgress() {
        showProgressBar();
    }

    /**
     * Progress callback from the ticket adapter. A successful response disables submit; a failed
     * request (null response) changes nothing.
     */
    @Override
    public void onHideProgress(String response, String url) {
        hideProgressBar();

        // Gson returns null for a null response, which the null check below covers.
        final Gson gson = new Gson();
        final BaseModel baseModel = gson.fromJson(response, BaseModel.class);
        boolean success = baseModel != null && baseModel.getSuccess();

        if (success) {
            mSubmitBtn.setEnabled(false);
        }
    }

    /**
     * Shows a non-cancellable dialog with a safe-driving animation loaded from a URL. It closes
     * itself once the animation reaches 99 percent, and is not rebuilt while one is already
     * showing.
     */
    private void showSafeDrivingVideo() {

        if (mSafeDrivingDialog == null || !mSafeDrivingDialog.isShowing()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final View safeDrivingDialogView = LayoutInflater.from(this).inflate(R.layout.safe_driving_video_layout, null);
            builder.setView(safeDrivingDialogView);
            builder.setCancelable(false);

            mSafeDrivingDialog = builder.create();
            mSafeDrivingDialog.show();

            final LottieAnimationView animationView = safeDrivingDialogView.findViewById(R.id.animation_view);
            animationView.animate();
            final ProgressBar animationProgressBar = safeDrivingDialogView.findViewById(R.id.animation_progress_bar);

            // Math.random is in [0, 1), so this gives an integer from 1 to 5 that picks one of
            // five animations.
            int randomFile = (int) (Math.random() * 5 + 1);
            System.out.println(randomFile);
            try {
                animationView.setAnimationFromUrl(String.format(Urls.SAFE_DRIVING_URL, "arrival", randomFile));
                // The animated value runs from 0 to 1 and is scaled to percent for the progress
                // bar. The loading text hides once any progress appears, and the dialog is
                // cancelled at 99 or more.
                animationView.addAnimatorUpdateListener(animation -> {
                    int progress = (int) (((float) animation.getAnimatedValue()) * 100);
                    animationProgressBar.setProgress(progress);
                    if (progress >= 99) {
                        mSafeDrivingDialog.cancel();
                    } else if (progress > 0) {
                        safeDrivingDialogView.findViewById(R.id.loading_tv).setVisibility(View.GONE);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
