/*
 * Shows an ambassador's active on-job task, taken from a JSON "data" extra, and sends the task
 * elsewhere when its screen id is not 9. setData(String) parses the extra into Ambassador and
 * fills the vehicle and customer views. It also builds the call and ticket adapters, then asks the
 * server whether the customer may be called yet. mAllowedToCallCustomer gates the call button and
 * is set again by delayed handlers. A non-zero ticket id shows an overlay with a running count-up
 * and blocks job completion. sendChat posts the next-stage request and feeds a successful reply
 * back into setData, so that one path either refreshes this screen or leaves it.
 */
package com.draleren.ambassador.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.draleren.ambassador.datamodels.ReportModel;
import com.draleren.ambassador.datamodels.Ticket;
import com.draleren.ambassador.listeners.CallConfirmedListener;
import com.draleren.ambassador.listeners.OnHttpRequestCompleted;
import com.draleren.ambassador.listeners.ProgressListener;
import com.draleren.ambassador.receivers.ConnectivityReceiver;
import com.draleren.ambassador.utils.UtilityMethods;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the TicketAdapter's TicketGeneratedListener, so a ticket raised from the grid reaches
 * onTicketAdded here.
 */
public class RosOnJobActivity extends BaseTaskActivity implements TicketAdapter.TicketGeneratedListener {

    private static final String TAG = "RosOnJobActivity";
    private Button mPrimaryCallBtn;
    private LinearLayout mCallLayout;
    private RecyclerView mCallRv, mTicketListRv;
    private Button mOnJobCompletedBtn;
    private TextView mRegNoTv, mBrandTv, mModelNameTv, mCustomerNameTv, mJobDetailsTv;
    private BottomSheetBehavior<LinearLayout> mBottomSheetBehavior;
    /**
     * Starts false, so tapping call only shows a dialog until the server check or a delay in
     * setCallButtonEnableDelay sets it to true.
     */
    private boolean mAllowedToCallCustomer;
    /**
     * Copied from the task in setData and later sent with the next-move request and handed to the
     * TicketAdapter.
     */
    private int mQueueState;
    private int mQueueId;
    private ConnectivityReceiver mConnectivityReceiver;
    private CardView mTicketCv, mTicketHistoryCv;
    private ArrayList<Ticket> mTicketList;
    private RelativeLayout mTicketTransparentLayout;
    private TextView mTicketInfoTv;
    /**
     * Holds the single count-up timer; showTicketInfo and onDestroy cancel it before replacing or
     * leaving it.
     */
    private CountDownTimer mCountDownTimer;
    /**
     * Elapsed ticket time in seconds as read from the task: showTicketInfo splits it with % 60 and
     * / 60.
     */
    private float mTicketTime;
    /**
     * Zero means no open ticket; any other value shows the overlay and keeps completion disabled.
     */
    private int mTicketId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_ros_on_job, getContentView(), true);
        setActionToolbarMenuIcon();
        // Registered in onResume and unregistered in onPause, so the receiver is only live while
        // this screen is in front.
        mConnectivityReceiver = new ConnectivityReceiver();
        mTicketList = new ArrayList<>();
        setViews();
        if (getIntent()!=null){
            String data = getIntent().getStringExtra("data");
            if (UtilityMethods.checkNotNull(data)){
                setData(data);
            }
        }
        // Binds the file service even when no data extra arrived; the on-job branch of setData
        // binds it again.
        AmbassadorApp.getInstance().bindFileService(1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.draleren.ambassador.main");
        registerReceiver(mConnectivityReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mConnectivityReceiver);
    }

    /**
     * Greys the button at once and, after delay milliseconds, sets the flag and restores the dark
     * icon; 120000 ms is the two-minute lock. Callers clear the flag themselves first. The Handler
     * attaches to the calling thread's looper, so this must run on the main thread. No runnable is
     * ever removed, so when calls overlap, the one with the least time left re-enables calling
     * first.
     */
    private void setCallButtonEnableDelay(int delay){
        mPrimaryCallBtn.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_call_grey_24dp));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mAllowedToCallCustomer = true;
                mPrimaryCallBtn.setBackground(ContextCompat.getDrawable(RosOnJobActivity.this, R.drawable.ic_call_black_24dp));
            }
        },delay);
    }

    /**
     * Parses the full task payload and updates the screen; a null result, a null data block or a
     * queue id of 0 leaves everything unchanged. It runs from onCreate, onNewIntent and after a
     * successful next-stage reply.
     */
    private void setData(String data){
        try {
            Ambassador ambassador = new Gson().fromJson(data, Ambassador.class);
            if (ambassador!=null)
                if (ambassador.getData()!=null){
                    ActiveTask task = ambassador.getData().getTask();
                    if (task != null && task.getQueueId() != 0) {
                        int screenId = task.getScreenId();
                        // 9 is the on-job screen handled here; any other screen is forwarded
                        if (screenId != 9){
                            // When no activity maps to the screen id, nothing happens and this
                            // screen keeps what it showed before; otherwise it finishes so it does
                            // not stay on the back stack.
                            Intent intent = UtilityMethods.getIntent(this, screenId);
                            if (intent!=null) {
                                intent.putExtra("data", data);
                                startActivity(intent);
                                finish();
                            }
                        } else {
                            // The base activity receives the task before this screen fills its own
                            // views.
                            super.setData(task);
                            AmbassadorApp.getInstance().bindFileService(1);
                            if (ambassador.getData().getAmbassadorDetails()!=null){
                                // The shift flag is stored in SessionManager before
                                // updateShiftButton is called.
                                SessionManager.INSTANCE.setAmbOnShift(ambassador.getData().getAmbassadorDetails().getAmbOnShift());
                                updateShiftButton();
                            }
                            setToolbarTitle(getString(R.string.service_name, task.getServiceMainType(), task.getServiceSubType()));
                            /*Setting queueid and queue state */
                            mQueueId = task.getQueueId();
                            mQueueState = task.getQueueState();
                            mBrandTv.setText(task.getVehicleBrandName());
                            mRegNoTv.setText(task.getVehicleRegNo());
                            mModelNameTv.setText(task.getVehicleModel());
                            mJobDetailsTv.setText(task.getRsaDesc());
                            // Only the first location is used: its name fills the customer field
                            // and its phone1 is always the primary entry.
                            if (task.getLocationsList()!=null && task.getLocationsList().size()>0) {
                                Locations locations = task.getLocationsList().get(0);
                                mCustomerNameTv.setText(locations.getName());
                                ArrayList<CallList> callLists = new ArrayList<>();
                                CallList primaryCall = new CallList();
                                primaryCall.setName(getString(R.string.primary_no));
                                primaryCall.setPhone(locations.getPhone1());
                                callLists.add(primaryCall);
                                // The secondary entry depends on the task's phone2 being non-zero
                                // but takes its number from the first location's phone2.
                                if (task.getPhone2()!=0) {
                                    CallList secondaryCall = new CallList();
                                    secondaryCall.setName(getString(R.string.secondary_no));
                                    secondaryCall.setPhone(locations.getPhone2());
                                    callLists.add(secondaryCall);
                                }
                                if (callLists.size()>0) {
                                    CallAdapter callAdapter = new CallAdapter(this, callLists, new CallConfirmedListener() {
                                        @Override
                                        public void onCallConfirmed() {
                                            // A confirmed call locks calling again for the full
                                            // two minutes.
                                            mAllowedToCallCustomer = false;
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
                                            // Sends the call response to the two-argument setData,
                                            // which only acts on the call-request URL.
                                            setData(response, url);
                                        }
                                    });
                                    mCallRv.setAdapter(callAdapter);
                                } else
                                    mPrimaryCallBtn.setVisibility(View.GONE);
                            } else
                                mPrimaryCallBtn.setVisibility(View.GONE);
                            // The list is cleared before refilling, so repeated setData calls
                            // replace the tickets instead of adding duplicates.
                            mTicketId = task.getTicketId();
                            mTicketList.clear();
                            if (task.getTicketsList()!=null && task.getTicketsList().size()>0) {
                                mTicketCv.setVisibility(View.VISIBLE);
                                mTicketHistoryCv.setVisibility(View.VISIBLE);
                                mTicketList.addAll(task.getTicketsList());
                                // The adapter gets the queue data and this activity as listener;
                                // its progress callback disables completion whenever the ticket
                                // request succeeds.
                                TicketAdapter ticketAdapter = new TicketAdapter(this, mTicketList, mQueueId, mQueueState, this, mTicketId, new ProgressListener() {
                                    @Override
                                    public void onShowProgress() {
                                        showProgressBar();
                                    }

                                    @Override
                                    public void onHideProgress(String response, String url) {
                                        hideProgressBar();
                                        try{
                                            // A reply Gson cannot parse, or one that parses to
                                            // null, ends in the catch below and leaves the button
                                            // unchanged.
                                            if (new Gson().fromJson(response, BaseModel.class).getSuccess())
                                                mOnJobCompletedBtn.setEnabled(false);
                                        } catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                mTicketListRv.setAdapter(ticketAdapter);
                                // With no open ticket the overlay is hidden, completion is
                                // allowed, any running count-up stops and the stored time resets.
                                // Otherwise the count-up resumes from the server's ticket time.
                                if (mTicketId == 0) {
                                    mTicketTransparentLayout.setVisibility(View.GONE);
                                    mOnJobCompletedBtn.setEnabled(true);
                                    if (mCountDownTimer!=null)
                                        mCountDownTimer.cancel();
                                    mTicketTime = 0;
                                }
                                else {
                                    mTicketTime = task.getTicketTime();
                                    showTicketInfo();
                                    mOnJobCompletedBtn.setEnabled(false);
                                }
                            } else {
                                // Without tickets, completion is allowed, but an already running
                                // timer is left as it is.
                                mTicketCv.setVisibility(View.GONE);
                                mTicketHistoryCv.setVisibility(View.GONE);
                                mOnJobCompletedBtn.setEnabled(true);
                            }
                            // The permission check runs only when the network is up; without it,
                            // the flag keeps whatever value it had.
                            if (UtilityMethods.isNetworkAvailable(RosOnJobActivity.this)) {
                                String url = String.format(Urls.CAN_CALL_CONFIRMATION_URL, SessionManager.INSTANCE.getAmbassadorId());
                                AmbassadorApp.getInstance().httpJsonRequest(url, null, new OnHttpRequestCompleted() {
                                    @Override
                                    public void onSuccess(String response, String url) {
                                        try {
                                            JSONObject jsonObject = new JSONObject(response);
                                            boolean isSuccess = jsonObject.getBoolean("success");
                                            if (isSuccess) {
                                                mAllowedToCallCustomer = jsonObject.getJSONObject("data").getBoolean("can_make_call");
                                                if (!mAllowedToCallCustomer) {
                                                    // time_diff is in minutes; the wait is the rest of two minutes
                                                    final int timeDiffInMilliSecs = (int) ((2 - jsonObject.getJSONObject("data").getDouble("time_diff")) * 60 * 1000);
                                                    // runOnUiThread keeps the Handler and view updates
                                                    // on the main thread, whichever thread delivers the
                                                    // reply. For time_diff 0.5 the wait is (2 - 0.5) *
                                                    // 60 * 1000 = 90000 ms; a time_diff of 2 or more
                                                    // gives zero or less, which the Handler runs at
                                                    // once.
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            setCallButtonEnableDelay(timeDiffInMilliSecs);
                                                        }
                                                    });
                                                }
                                            } else {
                                                // A refused or failed check waits out the full two
                                                // minutes instead of locking calling for good.
                                                runOnUiThread(() -> setCallButtonEnableDelay(120000));
                                                // When "msg" is missing, the JSONException branch
                                                // below posts a second full delay on top of the one
                                                // just queued.
                                                String msg = jsonObject.getString("msg");
                                                UtilityMethods.showToast(RosOnJobActivity.this, msg);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            runOnUiThread(() -> setCallButtonEnableDelay(120000));
                                        }
                                    }

                                    @Override
                                    public void onFailure(String response, String url) {
                                        runOnUiThread(() -> setCallButtonEnableDelay(120000));
                                    }
                                });
                            }
                        }
                    }
                }
        }catch (JsonSyntaxException e) {
            // Malformed JSON is reported to the user; any other failure is only logged.
            Log.i(TAG, e.getMessage());
            UtilityMethods.showToast(this, getString(R.string.json_data_error, e.getMessage()));
        }catch (Exception e){
            e.printStackTrace();
            Log.i(TAG, e.getMessage());
        }
    }

    /**
     * Handles replies from the call adapter: only a call-request URL produces a toast and
     * collapses the bottom sheet, and any other URL is just logged.
     */
    private void setData(String response, String url) {
        Log.i(TAG, response);
        try {
            BaseModel responseModel = new Gson().fromJson(response, BaseModel.class);
            if (url.contains(Urls.REQUEST_EXOTEL_CALL)){
                UtilityMethods.showToast(this, responseModel.getMsg());
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        } catch (JsonSyntaxException e){
            e.printStackTrace();
            UtilityMethods.showToast(this,getString(R.string.json_data_error, e.getMessage()));
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Binds every view field and listener; it must run before setData, which writes into these
     * fields.
     */
    private void setViews() {
        mBrandTv = findViewById(R.id.brand_name_tv);
        mRegNoTv = findViewById(R.id.registration_no_tv);
        mModelNameTv = findViewById(R.id.model_name_tv);
        mOnJobCompletedBtn = findViewById(R.id.activity_ros_on_job_completed_btn);
        mCustomerNameTv = findViewById(R.id.activity_ros_on_job_customer_name_tv);
        mJobDetailsTv = findViewById(R.id.activity_ros_on_job_details_tv);
        mPrimaryCallBtn = findViewById(R.id.activity_ros_on_job_contact_btn);
        mCallRv = findViewById(R.id.call_rv);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mCallRv.setLayoutManager(linearLayoutManager);
        mCallLayout = findViewById(R.id.call_bottom_layout);
        mBottomSheetBehavior = BottomSheetBehavior.from(mCallLayout);
        // The bottom sheet peeks 500 pixels when collapsed; the call button expands it fully.
        mBottomSheetBehavior.setPeekHeight(500);
        FrameLayout ticketLayout = findViewById(R.id.activity_ros_on_job_ticket_layout);
        mTicketCv = findViewById(R.id.activity_ros_on_job_view_ticket_cv);
        mTicketHistoryCv = findViewById(R.id.activity_ros_on_job_ticket_history_cv);
        mTicketListRv = findViewById(R.id.activity_ros_on_job_ticket_list_rv);
        // Ticket options are laid out in a two-column grid.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        mTicketListRv.setLayoutManager(gridLayoutManager);
        mTicketTransparentLayout = findViewById(R.id.activity_ros_on_job_ticket_info_layout);
        mTicketInfoTv = findViewById(R.id.activity_ros_on_job_ticket_info_tv);
        ImageView arrowHistoryIv = findViewById(R.id.activity_ros_on_job_ticket_history_arrow_iv);
        ImageView arrowIv = findViewById(R.id.activity_ros_on_job_view_ticket_arrow_iv);

        // Requests the ambassador's report with report_type 16 and opens TicketHistoryActivity
        // with the raw reply only when it reports success and carries data. Failures show a toast
        // instead.
        mTicketHistoryCv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("amb_id", SessionManager.INSTANCE.getAmbassadorId());
                    jsonObject.put("report_type", 16);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                AmbassadorApp.getInstance().httpJsonRequest(RosOnJobActivity.this, Urls.REQUEST_REPORT, jsonObject.toString(), new OnHttpRequestCompleted() {
                    @Override
                    public void onFailure(String response, String url) {
                        UtilityMethods.showToast(RosOnJobActivity.this, response);
                        hideProgressBar();
                    }

                    @Override
                    public void onSuccess(String response, String url) {
                        hideProgressBar();
                        BaseModel baseModel = new Gson().fromJson(response, BaseModel.class);
                        if (baseModel.getSuccess()) {
                            ReportModel reportModel = new Gson().fromJson(response, ReportModel.class);
                            if (reportModel != null && reportModel.getData()!=null){
                                startActivity(new Intent(RosOnJobActivity.this, TicketHistoryActivity.class).putExtra("data", response));
                            }
                        } else
                            UtilityMethods.showToast(RosOnJobActivity.this, baseModel.getMsg());
                    }
                }, AmbassadorApp.METHOD_POST);
                // The spinner is shown after the request is queued, and both callbacks hide it.
                showProgressBar();
            }
        });

        mTicketCv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the ticket panel between shown and hidden and flips the arrow to match.
                if (ticketLayout.getVisibility()==View.GONE) {
                    ticketLayout.setVisibility(View.VISIBLE);
                    arrowIv.setImageDrawable(getDrawable(R.drawable.ic_arrow_up_24));
                }
                else {
                    ticketLayout.setVisibility(View.GONE);
                    arrowIv.setImageDrawable(getDrawable(R.drawable.ic_arrow_down_24));
                }
            }
        });

        mPrimaryCallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calls are offered only once the two-minute lock has cleared; until then the
                // helper dialog is shown instead.
                if (mAllowedToCallCustomer) {
                    mCallLayout.setVisibility(View.VISIBLE);
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                } else
                    UtilityMethods.callCustomerDialog(RosOnJobActivity.this);
            }
        });
    }

    /**
     * Bound as the completion button's click handler, so the view is cast to Button. Without a
     * non-zero latitude and longitude it only asks for the current location, and the user must tap
     * again.
     */
    public void sendChat(View view) {
        if (AmbassadorApp.mLatitude!=0 && AmbassadorApp.mLongitude!=0) {
            final Button onJobCompletedBtn = (Button) view;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.confirm_text);
            builder.setPositiveButton(R.string.ok_lbl, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    JSONObject jsonObject = UtilityMethods.getNextMoveJson(mQueueId, AmbassadorApp.mLatitude, AmbassadorApp.mLongitude, mQueueState);
                    showProgressBar();
                    // The button stays disabled while the request is in flight. A failure or an
                    // unsuccessful reply turns it back on.
                    onJobCompletedBtn.setEnabled(false);
                    AmbassadorApp.getInstance().httpJsonRequest(RosOnJobActivity.this, Urls.REQUEST_NEXT_STAGE, jsonObject.toString(), new OnHttpRequestCompleted() {
                        @Override
                        public void onFailure(String response, String url) {
                            UtilityMethods.showToast(RosOnJobActivity.this, response);
                            hideProgressBar();
                            onJobCompletedBtn.setEnabled(true);
                        }

                        @Override
                        public void onSuccess(String response, String url) {
                            hideProgressBar();
                            BaseModel baseModel = new Gson().fromJson(response, BaseModel.class);
                            if (baseModel.getSuccess())
                                setData(response);
                            else {
                                onJobCompletedBtn.setEnabled(true);
                                UtilityMethods.showToast(RosOnJobActivity.this, baseModel.getMsg());
                            }
                        }
                    }, AmbassadorApp.METHOD_POST);
                }
            });

            builder.setNegativeButton(getText(R.string.cancel_lbl), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        } else
            AmbassadorApp.getInstance().getCurrentLocation();
    }

    @Override
    protected void onDestroy() {
        // The ticket count-up restarts itself, so it ends with the screen.
        if (mCountDownTimer != null)
            mCountDownTimer.cancel();
        // Cancelling before super keeps the restarting timer from writing to a destroyed view.
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed with a toast; super is not called, so the activity stays put.
        UtilityMethods.showToast(this, getString(R.string.back_press_not_allowed));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed so the getIntent call below reads the new extras and not the launch
        // intent.
        setIntent(intent);
        if (intent!=null){
            String data = getIntent().getStringExtra("data");
            if (UtilityMethods.checkNotNull(data)){
                setData(data);
            }
        }
    }

    @Override
    public void onImageUpload(String image) {

    }

    @Override
    public void onTicketAdded(int ticketId) {
        // The count-up starts from the current mTicketTime, which is 0 unless setData loaded an
        // open ticket. Completion is not disabled here; the adapter's success callback does that.
        mTicketId = ticketId;
        showTicketInfo();
    }

    /**
     * Does nothing when no ticket is open. Any earlier timer is cancelled, so only one count-up
     * drives the text.
     */
    private void showTicketInfo() {
        if (mTicketId != 0) {
            mTicketTransparentLayout.setVisibility(View.VISIBLE);
            if (mCountDownTimer != null)
                mCountDownTimer.cancel();
            // The countdown only drives the display. The count-up advances once per tick, and
            // onFinish starts the timer again after each 500 ticks, so it keeps counting.
            mCountDownTimer = new CountDownTimer(500000, 1000) {

                // These fields are set once, when the timer is built. For 125 seconds they give 2
                // minutes and 5 seconds.
                int countUpTimerSecs = mTicketTime==0?0:(int)(mTicketTime%60);
                int countUpTimerMins = mTicketTime==0?0:(int)(mTicketTime/60);

                public void onTick(long millisUntilFinished) {
                    // The rollover check runs before display, so 60 seconds is never shown: after
                    // 0:59 the next tick shows 1:0.
                    if (countUpTimerSecs!=0 && countUpTimerSecs % 60 == 0) {
                        countUpTimerMins += 1;
                        countUpTimerSecs = 0;
                    }
                    // Each tick shows the current value and then advances it, so the first tick
                    // shows the starting time.
                    mTicketInfoTv.setText(getString(R.string.ticket_generated_text, String.valueOf(countUpTimerMins), String.valueOf(countUpTimerSecs)));
                    countUpTimerSecs++;
                }

                public void onFinish() {
                    // start() reuses this instance, so the counter fields keep their values and
                    // the displayed time carries on past each 500-second cycle.
                    start();
                }

            }.start();
        }
    }
}
