/*
 * Shows one active task's call-and-confirm step: the vehicle and customer details, a call list in
 * a bottom sheet, confirmation switches, a payment choice and a list of tickets. setData(String)
 * parses the task JSON, fills the views and decides the state of the submit and call buttons. It
 * also hands the same JSON to another activity when the task's screen id is not 12. Submitting
 * posts a next-stage request, and a successful response goes back through setData(String), so the
 * server's reply picks what this screen shows next. Submit is enabled only when the ambassador is
 * within range of the next location and no ticket is open. Calling is locked until a server check
 * or a timed delay allows it.
 */
package com.draleren.ambassador.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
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
import com.draleren.ambassador.datamodels.Ticket;
import com.draleren.ambassador.listeners.CallConfirmedListener;
import com.draleren.ambassador.listeners.OnHttpRequestCompleted;
import com.draleren.ambassador.listeners.ProgressListener;
import com.draleren.ambassador.receivers.ConnectivityReceiver;
import com.draleren.ambassador.utils.UtilityMethods;
import com.draleren.ambassador.viewmodels.AmbassadorViewModel;
import com.draleren.ambassador.viewmodels.ConnectionStatusViewModel;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as TicketAdapter's listener, so the adapter can report a newly raised ticket id through
 * onTicketAdded. That starts the elapsed-time overlay.
 */
public class CallAndConfirmActivity extends BaseTaskActivity implements TicketAdapter.TicketGeneratedListener {

    private static final String TAG = "CallAndConfirmActivity";

    private TextView mBrandTv, mRegNoTv, mModelNameTv, mCustomerNameTv, mAddressTv, mAmountTv,
            mTicketsInfoTv;
    private SwitchCompat mConfirmAddressSw, mConfirmAmountSw;
    private RadioButton mOnlinePaymentRb, mCardPaymentRb, mPaymentAtSvcRb;
    private RadioGroup mPaymentRadioGroup;
    private Button mSubmitBtn, mPrimaryCallBtn;
    private RelativeLayout mTicketTransparentLayout;
    private FrameLayout mTicketLayout;
    /**
     * Only one timer runs at a time. showTicketInfo cancels the old one before making a new one,
     * and onDestroy cancels it.
     */
    private CountDownTimer mCountDownTimer;
    private RecyclerView mTicketsRv, mCallRv;
    private ImageView mTicketsArrowIv;
    /**
     * mTicketTime is the open ticket's elapsed time in seconds, which the timer splits into
     * minutes and seconds. mQueueId is the task key sent with next-stage requests and given to the
     * ticket adapter.
     */
    private int mTicketTime, mQueueId;

    /**
     * When mAllowedToCallCustomer is false, the call button shows a dialog instead of the call
     * sheet. mCheckPayment decides whether submit also needs the amount switch and a payment mode.
     */
    private boolean mAllowedToCallCustomer, mCheckPayment;
    private LinearLayout mCallLayout;
    private BottomSheetBehavior<LinearLayout> mBottomSheetBehavior;

    /**
     * A nonzero id means a ticket is open, and changeSubmitButton keeps submit disabled while one
     * is.
     */
    private int mTicketId;
    private int mQueueState;
    /**
     * mRange is in kilometres and is compared with the distance in metres divided by 1000. A range
     * of 0 skips the range check entirely. mDropLat and mDropLong are the navigation target.
     */
    private double mRange, mDropLat, mDropLong;
    /**
     * These coordinates belong to the first location not yet done and are the point the range
     * check measures against.
     */
    private double mLocationLatitude;
    private double mLocationLongitude;

    private ConnectivityReceiver mConnectivityReceiver;
    /**
     * The adapter holds this same list instance, so the ViewModel observer and setData change its
     * contents in place instead of replacing it.
     */
    private ArrayList<Ticket> mTicketList;
    private TicketAdapter mTicketAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout goes into the base class's content view. setViews must run before setData
        // because setData writes into the views it finds.
        getLayoutInflater().inflate(R.layout.activity_call_and_confirm, getContentView(), true);
        setActionToolbarMenuIcon();
        setToolbarTitle(getString(R.string.call_confirmation_lbl));

        mTicketList = new ArrayList<>();
        mConnectivityReceiver = new ConnectivityReceiver();
        setViews();

        if (getIntent() != null) {
            String bundleData = getIntent().getStringExtra("data");
            if (UtilityMethods.checkNotNull(bundleData)) {
                setData(bundleData);
            }
        }

        AmbassadorViewModel ambassadorViewModel = ViewModelProviders.of(this).get(AmbassadorViewModel.class);
        if (ambassadorViewModel.getTicketList() != null) {
            // Each update replaces the contents of the shared list, then tells the adapter to
            // redraw.
            ambassadorViewModel.getTicketList().observe(this, new Observer<ArrayList<Ticket>>() {
                @Override
                public void onChanged(final ArrayList<Ticket> tickets) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mTicketList.clear();
                            mTicketList.addAll(tickets);
                            mTicketAdapter.notifyDataSetChanged();
                        }
                    });
                }
            });
        }

        ConnectionStatusViewModel connectionStatusViewModel = ViewModelProviders.of(this).get(ConnectionStatusViewModel.class);
        // An "update" status means a new location fix, so the range-based submit state is worked
        // out again.
        connectionStatusViewModel.getLocationStatus().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String status) {
                if (status != null) {
                    if (status.equals("update")) {
                        updateTaskBtn();
                    }
                }
            }
        });

        UtilityMethods.checkMockLocation(this);
        startEndShiftTimer(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver listens for the app's own broadcast action only while the screen is in the
        // foreground. It is paired with the unregister call in onPause.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.draleren.ambassador.main");
        registerReceiver(mConnectivityReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mConnectivityReceiver);
    }

    @Override
    protected void onDestroy() {
        // The ticket count-up restarts itself, so it ends with the screen.
        if (mCountDownTimer != null)
            mCountDownTimer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent. The new payload then
        // re-renders the screen that is already open.
        setIntent(intent);
        if (intent != null) {
            String bundleData = intent.getStringExtra("data");
            if (UtilityMethods.checkNotNull(bundleData)) {
                setData(bundleData);
            }
        }
    }

    /**
     * Looks up every view once and wires the click handlers. The handlers read fields that setData
     * fills in later, so they always act on the latest task.
     */
    private void setViews() {
        mBrandTv = findViewById(R.id.brand_name_tv);
        mRegNoTv = findViewById(R.id.registration_no_tv);
        mModelNameTv = findViewById(R.id.model_name_tv);

        mSubmitBtn = findViewById(R.id.activity_cc_submit_btn);
        mCustomerNameTv = findViewById(R.id.activity_cc_name_tv);
        mAddressTv = findViewById(R.id.activity_cc_address_tv);
        mAmountTv = findViewById(R.id.activity_cc_amount_tv);
        mPrimaryCallBtn = findViewById(R.id.activity_cc_primary_call_btn);

        ImageView mapIv = findViewById(R.id.activity_cc_map_iv);
        mConfirmAddressSw = findViewById(R.id.activity_cc_confirm_address_sw);
        mConfirmAmountSw = findViewById(R.id.activity_cc_confirm_amount_sw);
        mOnlinePaymentRb = findViewById(R.id.activity_cc_online_payment_rb);
        mCardPaymentRb = findViewById(R.id.activity_cc_card_payment_rb);
        mPaymentAtSvcRb = findViewById(R.id.activity_cc_payment_svc_rb);
        mPaymentRadioGroup = findViewById(R.id.activity_cc_payment_rg);

        mTicketTransparentLayout = findViewById(R.id.activity_cc_ticket_info_layout);
        mTicketsInfoTv = findViewById(R.id.activity_cc_ticket_info_tv);
        mTicketLayout = findViewById(R.id.activity_cc_ticket_layout);
        mTicketsArrowIv = findViewById(R.id.activity_cc_view_ticket_arrow_iv);
        mTicketsRv = findViewById(R.id.activity_cc_tickets_rv);
        // Tickets are laid out in a two-column grid.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        mTicketsRv.setLayoutManager(gridLayoutManager);

        mCallRv = findViewById(R.id.call_rv);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mCallRv.setLayoutManager(linearLayoutManager);

        mCallLayout = findViewById(R.id.call_bottom_layout);
        mBottomSheetBehavior = BottomSheetBehavior.from(mCallLayout);
        // Peek height is given in pixels, not dp.
        mBottomSheetBehavior.setPeekHeight(500);

        // Tapping the ticket card shows or hides the ticket list and flips the arrow icon to
        // match.
        findViewById(R.id.activity_cc_view_ticket_cv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mTicketLayout.getVisibility() == View.GONE) {
                    mTicketLayout.setVisibility(View.VISIBLE);
                    mTicketsArrowIv.setImageDrawable(getDrawable(R.drawable.ic_arrow_up_24));
                } else {
                    mTicketLayout.setVisibility(View.GONE);
                    mTicketsArrowIv.setImageDrawable(getDrawable(R.drawable.ic_arrow_down_24));
                }
            }
        });

        mPrimaryCallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The call sheet opens only once calling is allowed. Otherwise a dialog comes up
                // and the sheet stays closed.
                if (mAllowedToCallCustomer) {
                    mCallLayout.setVisibility(View.VISIBLE);
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                } else {
                    UtilityMethods.callCustomerDialog(CallAndConfirmActivity.this);
                }
            }
        });

        mapIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a navigation URI from the drop coordinates. For example, 12.9 and 77.6
                // give "google.navigation:q=12.9,77.6". The intent starts only if the Maps package
                // can resolve it, so nothing happens without that app.
                String uri = "google.navigation:q=" + mDropLat + "," + mDropLong;

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                intent.setPackage("com.google.android.apps.maps");
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });

        // The map label starts the same navigation as the map icon.
        findViewById(R.id.activity_cc_map_lbl_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String uri = "google.navigation:q=" + mDropLat + "," + mDropLong;

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                intent.setPackage("com.google.android.apps.maps");
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });

        mSubmitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The address switch is always required. When payment is checked, the amount
                // switch and one of the three payment radio buttons are needed too. Any other
                // combination shows the first missing item.
                int selectedId = mPaymentRadioGroup.getCheckedRadioButtonId();
                if (mConfirmAddressSw.isChecked()) {
                    if (!mCheckPayment || (mConfirmAmountSw.isChecked() &&
                            (selectedId == mOnlinePaymentRb.getId() || selectedId == mCardPaymentRb.getId() ||
                                    selectedId == mPaymentAtSvcRb.getId()))) {
                        confirmDialog();
                    } else {
                        showErrorMsg();
                    }
                } else {
                    showErrorMsg();
                }
            }
        });
    }

    /**
     * Checks run in the same order as the submit handler, so the toast names the first requirement
     * that is not met.
     */
    private void showErrorMsg() {
        String errorMsg = null;
        if (!mConfirmAddressSw.isChecked())
            errorMsg = getString(R.string.check_in_error_msg, getString(R.string.confirm_address_lbl));
        else if (mCheckPayment) {
            if (!mConfirmAmountSw.isChecked())
                errorMsg = getString(R.string.check_in_error_msg, getString(R.string.confirm_amount_lbl));
            else if (mPaymentRadioGroup.getCheckedRadioButtonId() == -1)
                errorMsg = getString(R.string.select_error_msg, getString(R.string.payment_mode_lbl));
        }

        UtilityMethods.showToast(CallAndConfirmActivity.this, errorMsg);
    }

    /**
     * Only a task with a nonzero queue id is handled. Screen id 12 is drawn here, and any other id
     * sends the unchanged JSON to the activity that UtilityMethods returns, then closes this one.
     */
    private void setData(String data) {
        try {
            final Ambassador ambassador = new Gson().fromJson(data, Ambassador.class);
            if (ambassador != null && ambassador.getData() != null) {
                ActiveTask activeTask = ambassador.getData().getTask();
                if (activeTask != null && activeTask.getQueueId() != 0) {
                    int screenId = activeTask.getScreenId();
                    if (screenId == 12) {
                        super.setData(activeTask);

                        // The shift flag in the session is refreshed from the payload before the
                        // shift button is redrawn.
                        if (ambassador.getData().getAmbassadorDetails() != null) {
                            SessionManager.INSTANCE.setAmbOnShift(ambassador.getData().getAmbassadorDetails().getAmbOnShift());
                            updateShiftButton();
                        }

                        setToolbarTitle(getString(R.string.service_name, activeTask.getServiceMainType(),
                                activeTask.getServiceSubType()));
                        mQueueId = activeTask.getQueueId();
                        mQueueState = activeTask.getQueueState();
                        mBrandTv.setText(activeTask.getVehicleBrandName());
                        mRegNoTv.setText(activeTask.getVehicleRegNo());
                        mModelNameTv.setText(activeTask.getVehicleModel());
                        // Payment is hidden and not checked only when the invoice is 0 and the
                        // task also says not to show payment. Either condition alone keeps the
                        // payment checks.
                        if (activeTask.getInvoiceAmount() == 0 && !activeTask.showPayment()) {
                            mCheckPayment = false;
                            findViewById(R.id.activity_cc_confirm_payment_ll).setVisibility(View.GONE);
                        } else {
                            mCheckPayment = true;
                        }
                        mAmountTv.setText(getString(R.string.money_symbol_amount, SessionManager.INSTANCE.getCurrencySymbol(),
                                String.valueOf(activeTask.getInvoiceAmount())));
                        SessionManager.INSTANCE.setHasCustomerVehicle(false);

                        // The first location not marked done becomes the range target. If every
                        // location is done, the earlier target and range stay as they were.
                        for (int j = 0; activeTask.getLocationsList() != null && j < activeTask.getLocationsList().size(); j++) {
                            if (!activeTask.getLocationsList().get(j).isDone()) {
                                mLocationLatitude = activeTask.getLocationsList().get(j).getLatitude();
                                mLocationLongitude = activeTask.getLocationsList().get(j).getLongitude();
                                mRange = activeTask.getLocationsList().get(j).getRange();
                                break;
                            }
                        }


                        if (activeTask.getLocationsList() != null && activeTask.getLocationsList().size() > 0) {
                            // Customer name, drop coordinates, address and phone numbers all come
                            // from the entry at index 1, or from the only entry.
                            Locations locations = activeTask.getLocationsList().get(Math.min(1, activeTask.getLocationsList().size() - 1));
                            mCustomerNameTv.setText(locations.getName());
                            mDropLat = locations.getLatitude();
                            mDropLong = locations.getLongitude();
                            mAddressTv.setText(locations.getAddress());


                            // The primary number is always listed. A secondary entry is added when
                            // the task reports a nonzero phone2, and its number comes from the
                            // chosen location's phone2.
                            ArrayList<CallList> callLists = new ArrayList<>();
                            CallList primaryCall = new CallList();
                            primaryCall.setName(getString(R.string.primary_no));
                            primaryCall.setPhone(locations.getPhone1());
                            callLists.add(primaryCall);

                            if (activeTask.getPhone2() != 0) {
                                CallList secondaryCall = new CallList();
                                secondaryCall.setName(getString(R.string.secondary_no));
                                secondaryCall.setPhone(locations.getPhone2());
                                callLists.add(secondaryCall);
                            }

                            if (callLists.size() > 0) {
                                CallAdapter callAdapter = new CallAdapter(this, callLists, new CallConfirmedListener() {
                                    @Override
                                    public void onCallConfirmed() {
                                        mAllowedToCallCustomer = false;
                                        setCallButtonEnableDelay(120000);
                                    }
                                }, new ProgressListener() {
                                    @Override
                                    public void onShowProgress() {
                                        showProgressBar();
                                    }

                                    // The response goes to setData(String, String), which acts
                                    // only on call-request URLs.
                                    @Override
                                    public void onHideProgress(String data, String url) {
                                        hideProgressBar();
                                        setData(data, url);
                                    }
                                });
                                mCallRv.setAdapter(callAdapter);
                            } else {
                                mPrimaryCallBtn.setVisibility(View.GONE);
                            }
                        } else {
                            mPrimaryCallBtn.setVisibility(View.GONE);
                        }

                        // When the task's call status flag is set, the confirmation switches and
                        // submit are shown. Otherwise they are hidden and the info dialog explains
                        // the step.
                        if(activeTask.getExotelCallStatus()) {
                            findViewById(R.id.activity_cc_confirmation_layout).setVisibility(View.VISIBLE);
                            mSubmitBtn.setVisibility(View.VISIBLE);
                        } else {
                            findViewById(R.id.activity_cc_confirmation_layout).setVisibility(View.GONE);
                            infoDialog();
                        }

                        // Runs after the range target above is set, so the range check uses this
                        // task's next location.
                        updateTaskBtn();

                        // Tickets in the payload replace whatever the list held before.
                        mTicketList.clear();
                        if (ambassador.getData().getTask().getTicketsList() != null && ambassador.getData().getTask().getTicketsList().size() > 0) {
                            mTicketList.addAll(ambassador.getData().getTask().getTicketsList());
                        }

                        if (mTicketList != null && mTicketList.size() > 0) {
                            mTicketId = activeTask.getTicketId();
                            // The server time is cast to int seconds. For example, 125 later shows
                            // as 2 minutes 5 seconds.
                            mTicketTime = (int) activeTask.getTicketTime();
                            boolean openTicket = mTicketId != 0;
                            // The adapter gets the queue id, queue state and the open ticket id.
                            // Its progress callback passes on only non-empty responses.
                            mTicketAdapter = new TicketAdapter(this, mTicketList, mQueueId, mQueueState, this, mTicketId, new ProgressListener() {
                                @Override
                                public void onShowProgress() {
                                    showProgressBar();
                                }

                                @Override
                                public void onHideProgress(String data, String url) {
                                    hideProgressBar();
                                    if (UtilityMethods.checkNotNull(data)) {
                                        setData(data, url);
                                    }
                                }
                            });
                            mTicketsRv.setAdapter(mTicketAdapter);

                            // An open ticket expands the list, starts the elapsed-time overlay and
                            // keeps submit disabled.
                            if (openTicket) {
                                mTicketLayout.setVisibility(View.VISIBLE);
                                mTicketsArrowIv.setImageDrawable(getDrawable(R.drawable.ic_arrow_up_24));
                                showTicketInfo();
                                mSubmitBtn.setEnabled(false);
                            } else {
                                // With no open ticket, the overlay, timer and elapsed time are
                                // reset so a later ticket starts counting from zero, and submit
                                // follows the range check alone.
                                mTicketTransparentLayout.setVisibility(View.GONE);
                                if (mCountDownTimer != null)
                                    mCountDownTimer.cancel();
                                mTicketTime = 0;
                                updateTaskBtn();
                            }
                        } else {
                            // A payload without tickets has no open ticket either.
                            mTicketId = 0;
                            mTicketTransparentLayout.setVisibility(View.GONE);
                            updateTaskBtn();
                        }

                        // The server decides whether calling is allowed yet. With no network
                        // mAllowedToCallCustomer keeps its current value; a failed check allows
                        // calling after two minutes.
                        if (UtilityMethods.isNetworkAvailable(this)) {
                            // The check URL is formatted with the signed-in ambassador's id.
                            String canCallCustomerUrl = String.format(Urls.CAN_CALL_CONFIRMATION_URL, SessionManager.INSTANCE.getAmbassadorId());
                            AmbassadorApp.getInstance().httpJsonRequest(canCallCustomerUrl, null, new OnHttpRequestCompleted() {
                                @Override
                                public void onSuccess(String response, String url) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(response);

                                        boolean success = jsonObject.getBoolean("success");
                                        if (success) {
                                            // can_make_call replaces the current permission. When
                                            // it is false, the remaining wait is scheduled.
                                            mAllowedToCallCustomer = jsonObject.getJSONObject("data").getBoolean("can_make_call");
                                            if (!mAllowedToCallCustomer){
                                                final double timeDiff = jsonObject.getJSONObject("data").getDouble("time_diff");
                                                // time_diff is treated as minutes already elapsed of
                                                // a two-minute wait. For example, 0.5 gives (2 -
                                                // 0.5) × 60 × 1000 = 90000 ms. A time_diff above 2
                                                // gives a negative delay, which Handler treats as
                                                // zero, so calling is allowed at once.
                                                final int timeDiffInMilliSecs = (int) ((2-timeDiff) * 60 * 1000);
                                                // Posted to the UI thread because the method changes
                                                // a view, and its Handler binds to the looper of the
                                                // thread that creates it.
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
                                            String msg = jsonObject.getString("msg");
                                            UtilityMethods.showToast(CallAndConfirmActivity.this, msg);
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
                    } else {
                        // Another screen id means the task has moved on. The same JSON is
                        // forwarded so the target activity can parse it, and this screen finishes.
                        Intent intent = UtilityMethods.getIntent(this, screenId);
                        if (intent != null) {
                            intent.putExtra("data", data);
                            startActivity(intent);
                            finish();
                        }
                    }
                }
            }
        } catch (JsonSyntaxException e) {
            // A malformed payload is reported in a toast. Other exceptions are only logged, and
            // the screen keeps its previous contents.
            Log.i(TAG, e.getMessage());
            UtilityMethods.showToast(this, getString(R.string.json_data_error, e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, e.getMessage());
        }
    }

    /**
     * The button turns grey at once, and after the given number of milliseconds calling is allowed
     * and the black icon comes back. Callers clear mAllowedToCallCustomer themselves. Each call
     * schedules its own runnable, so the earliest one re-enables calling.
     */
    private void setCallButtonEnableDelay(final int time) {
        mPrimaryCallBtn.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_call_grey_24dp));
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mAllowedToCallCustomer = true;
                mPrimaryCallBtn.setBackground(ContextCompat.getDrawable(CallAndConfirmActivity.this, R.drawable.ic_call_black_24dp));
            }
        }, time);
    }

    /**
     * Parses the response of a call-adapter request. Only the call-request URL has an effect: its
     * message is shown and the call sheet closes. Other URLs are parsed and ignored.
     */
    private void setData(String data, String url) {
        try {
            BaseModel baseModel = new Gson().fromJson(data, BaseModel.class);
            if (url.contains(Urls.REQUEST_EXOTEL_CALL)) {
                UtilityMethods.showToast(CallAndConfirmActivity.this, baseModel.getMsg());
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            UtilityMethods.showToast(this, getString(R.string.json_data_error, e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void confirmDialog() {
        // The dialog appears only when the app has a location fix with nonzero coordinates,
        // because the next-stage request sends that position. Without a fix, tapping submit does
        // nothing.
        if (AmbassadorApp.mLatitude != 0 && AmbassadorApp.mLongitude != 0) {
            String confirmMsg = getString(R.string.confirm_text);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            AlertDialog alertDialog = builder.setMessage(confirmMsg)
                    .setPositiveButton(R.string.ok_lbl, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            requestNextStage();
                        }
                    })

                    .setNegativeButton(R.string.cancel_lbl, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    }).create();

            alertDialog.show();
        }
    }

    /**
     * Maps the checked radio button to a payment code: 1 online, 2 card, 3 at service, and 0 when
     * none is checked, which is the case when payment is hidden.
     */
    private void requestNextStage() {
        int paymentMode = 0;
        if (mCardPaymentRb.isChecked()) {
            paymentMode = 2;
        } else if (mOnlinePaymentRb.isChecked()) {
            paymentMode = 1;
        } else if (mPaymentAtSvcRb.isChecked()) {
            paymentMode = 3;
        }

        // The request body carries the queue id, current position and queue state, and
        // payment_mode is added to it.
        final JSONObject jsonObject = UtilityMethods.getNextMoveJson(mQueueId, AmbassadorApp.mLatitude, AmbassadorApp.mLongitude, mQueueState);
        try {
            jsonObject.put("payment_mode", paymentMode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        showProgressBar();
        // Submit stays disabled while the request runs, which blocks double submission. It is
        // enabled again on failure or on a response that is not a success.
        mSubmitBtn.setEnabled(false);
        AmbassadorApp.getInstance().httpJsonRequest(this, Urls.REQUEST_NEXT_STAGE, jsonObject.toString(), new OnHttpRequestCompleted() {
            @Override
            public void onFailure(String errorMsg, String url) {

                UtilityMethods.showToast(CallAndConfirmActivity.this, errorMsg);

                hideProgressBar();
                mSubmitBtn.setEnabled(true);
            }

            @Override
            public void onSuccess(String response, String url) {
                hideProgressBar();
                BaseModel baseModel = new Gson().fromJson(response, BaseModel.class);
                if (baseModel.getSuccess()) {
                    // A successful response holds the next task state. setData(String) either
                    // redraws this screen or moves on to the activity for the new screen id.
                    setData(response);
                } else {
                    mSubmitBtn.setEnabled(true);
                    UtilityMethods.showToast(CallAndConfirmActivity.this, baseModel.getMsg());
                }
            }
        }, AmbassadorApp.METHOD_POST);
    }


    /**
     * Does nothing without an open ticket. Otherwise it shows the overlay and replaces any running
     * timer, so only one timer writes to the text.
     */
    private void showTicketInfo() {
        if (mTicketId != 0) {
            mTicketTransparentLayout.setVisibility(View.VISIBLE);
            if (mCountDownTimer != null)
                mCountDownTimer.cancel();

            // The timer counts up from mTicketTime rather than down. It ticks once a second, and
            // onFinish starts it again after each 500 ticks, so the count goes on.
            mCountDownTimer = new CountDownTimer(500000, 1000) {

                // These fields are set once when the timer object is created and keep their values
                // across each restart through start(), so the count goes on. For example,
                // mTicketTime 125 starts the count at 2 minutes 5 seconds.
                int countUpTimerSecs = (mTicketTime == 0) ? 0 : mTicketTime % 60;
                int countUpTimerMins = (mTicketTime == 0) ? 0 : mTicketTime / 60;

                @Override
                public void onTick(long millisUntilFinished) {

                    // Seconds are shown, then incremented. After 59 is shown the value becomes 60,
                    // and the next tick rolls it over to the next minute with 0 seconds.
                    if (countUpTimerSecs != 0 && countUpTimerSecs % 60 == 0) {
                        countUpTimerMins++;
                        countUpTimerSecs = 0;
                    }

                    // display the elapsed minutes and seconds
                    mTicketsInfoTv.setText(getString(R.string.ticket_generated_text, String.valueOf(countUpTimerMins),
                            String.valueOf(countUpTimerSecs)));
                    countUpTimerSecs++;
                }

                @Override
                public void onFinish() {
                    start();
                }
            }.start();
        }
    }

    /**
     * Shows the info layout in a dialog whose own button dismisses it.
     */
    public void infoDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialogView = inflater.inflate(R.layout.call_confirm_info_layout, null);
        builder.setView(dialogView);
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();


        Button okBtn = dialogView.findViewById(R.id.layout_cc_info_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    @Override
    public void onImageUpload(String imageUrl) {

    }

    /**
     * Records the new ticket and starts its overlay timer. Submit stays disabled from then on,
     * because changeSubmitButton treats a nonzero ticket id as blocking.
     */
    @Override
    public void onTicketAdded(int ticketId) {
        mTicketId = ticketId;
        showTicketInfo();
    }

    /**
     * With no positive range, the submit button keeps whatever state it already had.
     */
    private void updateTaskBtn() {
        /* Check in only when the user is near customer */
        if (mRange > 0) {
            boolean inRange = isWithinRange();
            changeSubmitButton(inRange);
        }
    }

    /**
     * Compares the straight-line distance between the current fix and the range target with mRange
     * in kilometres. For example, 1500 m against a range of 2 gives 1.5 < 2, so the result is
     * true. Without a fix, it shows a toast and returns false.
     */
    private boolean isWithinRange() {
        if (AmbassadorApp.mLatitude != 0 && AmbassadorApp.mLongitude != 0) {
            // Getting locations data
            Location locationA = new Location("Point A");
            locationA.setLatitude(AmbassadorApp.mLatitude);
            locationA.setLongitude(AmbassadorApp.mLongitude);
            Location locationB = new Location("Point B");
            locationB.setLatitude(mLocationLatitude);
            locationB.setLongitude(mLocationLongitude);

            double distance = locationA.distanceTo(locationB);// distance in meters between the two locations
            System.out.println("Locations A: " + locationA + " Locations B: " + locationB + " Distance: " + distance + " Range: " + mRange);

            if ((distance / 1000) < mRange)
                return true;
            else
                return false;
        }else {
            UtilityMethods.showToast(this,getString(R.string.update_location_text));
            return false;
        }
    }

    /**
     * Submit is enabled at full opacity only when the ambassador is in range and no ticket is
     * open. Otherwise it is faded to 0.2 and disabled.
     */
    private void changeSubmitButton(boolean inRange) {

        if (inRange && mTicketId == 0) {
            mSubmitBtn.setAlpha(1.0f);
            mSubmitBtn.setEnabled(true);
        } else {
            mSubmitBtn.setAlpha(0.2f);
            mSubmitBtn.setEnabled(false);
        }
    }
}
