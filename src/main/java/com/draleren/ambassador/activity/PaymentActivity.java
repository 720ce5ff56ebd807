/*
 * Runs the payment step of an ambassador's active task. setData parses a JSON payload from the
 * launching or new intent and either hands it to the activity for another screen or fills this
 * screen with the amount, tickets, customer contact and the payment choices the task allows.
 * Picking a method starts a payment activity for a result or adds a QrFragment into mQrCodeLayout.
 * The history button logs in to MSWisepadController, fetches card history and parses its XML for
 * TransactionHistoryActivity. One CountDownTimer field runs the ticket count-up, the customer-wait
 * countdown and the QR expiry countdown, so starting any of them cancels whichever one is running.
 */
package com.draleren.ambassador.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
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
import com.mswipetech.sdk.network.MSGatewayConnectionListener;
import com.mswipetech.wisepad.sdk.MSWisepadController;
import com.mswipetech.wisepad.sdk.data.CardHistoryDetailsResponseData;
import com.mswipetech.wisepad.sdk.data.LoginResponseData;
import com.mswipetech.wisepad.sdk.data.MSDataStore;
import com.mswipetech.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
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
import com.draleren.ambassador.datamodels.CustomerSvcInfo;
import com.draleren.ambassador.datamodels.HistoryDetails;
import com.draleren.ambassador.datamodels.ReportModel;
import com.draleren.ambassador.datamodels.Ticket;
import com.draleren.ambassador.listeners.CallConfirmedListener;
import com.draleren.ambassador.listeners.OnHttpRequestCompleted;
import com.draleren.ambassador.listeners.ProgressListener;
import com.draleren.ambassador.receivers.ConnectivityReceiver;
import com.draleren.ambassador.utils.UtilityMethods;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

/**
 * Takes MSGatewayConnectionListener callbacks from the SDK, which only log here, and
 * TicketAdapter's callbacks for a new ticket and for an image to capture for upload.
 */
public class PaymentActivity extends BaseTaskActivity implements
        MSGatewayConnectionListener, TicketAdapter.TicketGeneratedListener {
    private static final String TAG = "PaymentActivity";
    private Button mPaymentBtn, mPaymentTransactionBtn, mProceedBtn;
    private TextView mAmountTv, mTicketsArrowTv, mTicketInfoTv, mTimerTv, mScanTv;
    private TextView mPrimaryNoTv;
    private LinearLayout mCallLayout;
    private LinearLayout mPaymentOptionsLayout, mQrCodeLayout;
    private CardView mTicketsCv;
    private RecyclerView mTicketsRv, mCallRv;
    private FrameLayout mTicketLayout, mPaymentFrameLayout;
    private ArrayList<Ticket> mTicketList;
    private TicketAdapter mTicketAdapter;
    private RadioButton mMswipeRb, mPaytmRb, mPineLabsRb, mPhonePeRb, mCashRb, mOnlineRb, mBharatQrRb;
    private RelativeLayout mTicketTransparentLayout;
    /**
     * mQueueId, mTicketId and mQueueState are copied from the active task in setData. A mTicketId
     * of 0 means no ticket is open, and onTicketAdded replaces it. mCountdown holds the whole
     * minutes left in the customer-wait countdown and is set to 0 whenever that countdown is not
     * running.
     */
    private int mQueueId, mTicketId, mQueueState, mCountdown;
    /**
     * Ticket time already elapsed, in seconds: showTicketInfo splits it with /60 and %60. It is
     * set from the task and zeroed when no ticket is open.
     */
    private float mTicketTime;
    /**
     * Kept so the same fragment can be removed later by the back press, the error dialog's back
     * button and the QR expiry timer.
     */
    private QrFragment mQrFragment;
    private PulsatorLayout mPulsator;
    private BottomSheetBehavior<LinearLayout> mBottomSheetBehavior;
    private ConnectivityReceiver mConnectivityReceiver;
    private AlertDialog mErrorAlertDialog;
    /**
     * The only CountDownTimer reference. showTimer, showTicketInfo and the mPhonePeRb path in
     * paymentOptionsSelected each cancel it before storing a new timer, so at most one of their
     * timers runs through this field.
     */
    private CountDownTimer mCountDownTimer;
    /**
     * Built in setData from the active task and passed as the customer_info extra to
     * MswipeActivity and PineLabsActivity.
     */
    private CustomerSvcInfo mCustomerInfo;
    /**
     * Filled by getHistoryListFromXml, which clears it first, and then sent whole to
     * TransactionHistoryActivity.
     */
    private ArrayList<HistoryDetails> mPaymentHistoryDetailsList;
    /**
     * Session token from the SDK login. historyRequest needs it, and mLoginListener sets it just
     * before calling historyRequest.
     */
    private String mSessionTokeniser;
    private MSWisepadController mSWisepadController;
    private MSWisepadControllerResponseListener mHistoryListener;
    /**
     * Login callback for authenticateMerchant. It casts the response to LoginResponseData, keeps
     * the session token and asks for card history straight away, so the history response arrives
     * at mHistoryListener.
     */
    MSWisepadControllerResponseListener mLoginListener = new MSWisepadControllerResponseListener() {
        @Override
        public void onReponseData(MSDataStore msDataStore) {
            LoginResponseData loginResponseData = (LoginResponseData) msDataStore;
            mSessionTokeniser = loginResponseData.getSessionTokeniser();
            loginResponseData.getReferenceId();

            historyRequest();
        }
    };
    /**
     * Gates the call sheet and starts false. It turns true through the server's can_make_call flag
     * or the delayed runnable in setCallButtonEnableDelay, and turns false again when a call is
     * confirmed.
     */
    private boolean mAllowedToCallCustomer;
    /**
     * Target file for an image; onImageUpload sets it, and onActivityResult reads it and
     * overwrites it with the rotated, scaled JPEG.
     */
    private File mImageFile;
    private 	boolean mReload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated into the base class's content view before setViews runs, because
        // every findViewById there needs these views to exist.
        getLayoutInflater().inflate(R.layout.activity_payment_cl, getContentView(), true);
        setActionToolbarMenuIcon();
        setToolbarTitle(getString(R.string.payment_lbl));
        AmbassadorApp.getInstance().bindFileService(0);
        mTicketList = new ArrayList<>();
        mPaymentHistoryDetailsList = new ArrayList<>();
        mConnectivityReceiver = new ConnectivityReceiver();
        // Views are bound before setData, since setData writes to the view fields at once and
        // would fail on nulls otherwise.
        setViews();
        Intent intent = getIntent();
        if (intent != null) {
            String data = intent.getStringExtra("data");
            if (UtilityMethods.checkNotNull(data)) {
                setData(data);
            }
        }
        UtilityMethods.checkMockLocation(this);
        startEndShiftTimer(this);
    }

    /**
     * Parses the task payload with Gson and sets the screen up for it. Any exception is caught and
     * logged, so a bad payload leaves the screen as far as it got. A task for another screen
     * starts that screen's activity and finishes this one, but only when UtilityMethods.getIntent
     * returns an intent; with null, nothing further is set up here.
     */
    private void setData(String data) {
        try {
            Ambassador ambassador = new Gson().fromJson(data, Ambassador.class);
            if (ambassador != null && ambassador.getData() != null) {
                Ambassador.Data ambassadorData = ambassador.getData();
                ActiveTask activeTask = ambassadorData.getTask();
                if (activeTask != null) {
                    int screenId = activeTask.getScreenId();
                    // screen 4 is the payment screen; any other screen is handed to its own activity
                    if (screenId != 4) {
                        Intent intent = UtilityMethods.getIntent(this, screenId);
                        if (intent != null) {
                            intent.putExtra("data", data);
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        // The base class gets the task before this method reads its own values
                        // from it.
                        super.setData(activeTask);
                        ActiveTask preAssignTask = ambassadorData.getPreAssignTask();

                        // Three cases for the pre-assigned task. An unaccepted one with a non-zero
                        // queue id goes to the base class with the whole payload. An accepted one
                        // shows the new-task button. A missing one, or one with queue id 0, hides
                        // that button.
                        if (preAssignTask != null && preAssignTask.getQueueId() != 0 &&
                                !preAssignTask.getAcceptedTask()) {
                            super.setPreAssignedData(data);
                        } else if (preAssignTask != null && preAssignTask.getQueueId() != 0
                                && preAssignTask.getAcceptedTask()) {
                            changeNewTaskButtonVisibility(View.VISIBLE);
                        } else {
                            changeNewTaskButtonVisibility(View.GONE);
                        }

                        if (ambassadorData.getAmbassadorDetails() != null) {
                            // Shift state from the payload is stored in the session first, so
                            // updateShiftButton can draw it.
                            SessionManager.INSTANCE.setAmbOnShift(ambassadorData.getAmbassadorDetails().getAmbOnShift());
                            updateShiftButton();
                        }

                        setToolbarTitle(getString(R.string.service_name, activeTask.getServiceMainType(),
                                activeTask.getServiceSubType()));
                        // These ids feed the ticket adapter, the QR fragment's queue_id argument
                        // and the extras for MswipeActivity.
                        mQueueId = activeTask.getQueueId();
                        mTicketId = activeTask.getTicketId();
                        mQueueState = activeTask.getQueueState();
                        SessionManager.INSTANCE.setHasCustomerVehicle(false);
                        int serviceType = activeTask.getServiceType();
                        mAmountTv.setText(getString(R.string.amount_string, SessionManager.INSTANCE.getCurrencySymbol(),
                                String.valueOf(activeTask.getInvoiceAmount())));
                        // Cleared before refilling so that a repeated setData from onNewIntent
                        // does not append the same tickets twice.
                        mTicketList.clear();
                        if (ambassadorData.getTask().getTicketsList() != null
                                && ambassadorData.getTask().getTicketsList().size() > 0) {
                            mTicketList.addAll(ambassadorData.getTask().getTicketsList());
                            if (mTicketList.size() > 0) {
                                // Its progress listener disables the pay button when a ticket
                                // request's response parses to a successful BaseModel. A parse
                                // failure only prints the stack trace and leaves the button as it
                                // was.
                                mTicketAdapter = new TicketAdapter(this, mTicketList,
                                        mQueueId, mQueueState, this, mTicketId, new ProgressListener() {
                                    @Override
                                    public void onShowProgress() {
                                        showProgressBar();
                                    }

                                    @Override
                                    public void onHideProgress(String response, String url) {
                                        hideProgressBar();
                                        if (UtilityMethods.checkNotNull(response)) {
                                            try {
                                                BaseModel baseModel = new Gson().fromJson(response, BaseModel.class);
                                                if (baseModel.getSuccess()) {
                                                    mPaymentBtn.setEnabled(false);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                                mTicketsRv.setAdapter(mTicketAdapter);
                            } else {
                                mTicketLayout.setVisibility(View.GONE);
                                mTicketsArrowTv.setText(getString(R.string.down_arrow));
                            }
                        } else {
                            // With a null or empty ticket list, the whole tickets card is hidden.
                            mTicketsCv.setVisibility(View.GONE);
                        }

                        // The customer details that the payment activities receive, taken from the
                        // same task.
                        mCustomerInfo = new CustomerSvcInfo();
                        mCustomerInfo.setName(activeTask.getName());
                        mCustomerInfo.setContactNo(activeTask.getMobile());
                        mCustomerInfo.setCountryCode(activeTask.getCountryCode());
                        mCustomerInfo.setQueueId(activeTask.getQueueId());
                        mCustomerInfo.setInvoiceAmount(activeTask.getInvoiceAmount());

                        // Service type 3 shows the customer-wait layout in place of payment: a
                        // countdown, the customer's name and call options. Both the pay button and
                        // the history button are hidden.
                        if (serviceType == 3) {
                            findViewById(R.id.rsaInfoTv).setVisibility(View.VISIBLE);
                            TextView awaitingPaymentTv = findViewById(R.id.activity_payment_text);
                            awaitingPaymentTv.setText(getString(R.string.awating_payment_lbl));
                            showTimer(activeTask);
                            mPaymentTransactionBtn.setVisibility(View.GONE);
                            findViewById(R.id.activity_payment_user_info_layout).setVisibility(View.VISIBLE);
                            mPaymentBtn.setVisibility(View.GONE);
                            TextView customerNameTv = findViewById(R.id.activity_payment_customer_name_tv);
                            customerNameTv.setText(activeTask.getCustomerName());
                            // The call list always holds the primary number; the secondary number
                            // is added only when getPhone2 is non-zero.
                            ArrayList<CallList> phoneList = new ArrayList<>();
                            CallList primaryNo = new CallList();
                            primaryNo.setName(getString(R.string.primary_no));
                            primaryNo.setPhone(activeTask.getPhone1());
                            phoneList.add(primaryNo);

                            if (activeTask.getPhone2() != 0) {
                                CallList secondaryNo = new CallList();
                                secondaryNo.setName(getString(R.string.secondary_no));
                                secondaryNo.setPhone(activeTask.getPhone2());
                                phoneList.add(secondaryNo);
                            }

                            if (phoneList.size() > 0) {
                                // Confirming a call locks calling again for 120000 ms, which is
                                // two minutes. Responses to requests made from the call list go to
                                // setData(String, String), which handles the call and report URLs.
                                CallAdapter callAdapter = new CallAdapter(this, phoneList, new CallConfirmedListener() {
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
                                mPrimaryNoTv.setVisibility(View.GONE);
                            }

                            // When calling is allowed, the click opens the bottom sheet with the
                            // numbers; otherwise it shows UtilityMethods.callCustomerDialog in its
                            // place.
                            mPrimaryNoTv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (mAllowedToCallCustomer) {
                                        mCallLayout.setVisibility(View.VISIBLE);
                                        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                                    } else {
                                        UtilityMethods.callCustomerDialog(PaymentActivity.this);
                                    }
                                }
                            });

                            // Asks the server whether a call is currently allowed. Without a
                            // network, mAllowedToCallCustomer keeps its default of false until a
                            // call delay elapses; a failed check allows calling after two minutes.
                            if (UtilityMethods.isNetworkAvailable(this)) {
                                String url = String.format(Urls.CAN_CALL_CONFIRMATION_URL,
                                        SessionManager.INSTANCE.getAmbassadorId());
                                // setCallButtonEnableDelay is only reached through runOnUiThread
                                // here. Its new Handler is then bound to the main looper, and its
                                // view changes run on the main thread whichever thread delivers
                                // the callback.
                                AmbassadorApp.getInstance().httpJsonRequest(url, null, new OnHttpRequestCompleted() {
                                    @Override
                                    public void onSuccess(String data, String url) {
                                        try {
                                            JSONObject jsonObject = new JSONObject(data);
                                            boolean success = jsonObject.getBoolean("success");
                                            if (success) {
                                                // A true can_make_call enables calling at once and
                                                // leaves the button background unchanged.
                                                mAllowedToCallCustomer = jsonObject.getJSONObject("data").getBoolean("can_make_call");
                                                if (!mAllowedToCallCustomer) {
                                                    double timeDiff = jsonObject.getJSONObject("data").getDouble("time_diff");
                                                    // time_diff is read as minutes since the last call,
                                                    // measured against a two-minute window. For example,
                                                    // 0.5 gives (2 - 0.5) * 60 * 1000 = 90000 ms. A
                                                    // value of 2 or more gives a zero or negative delay,
                                                    // which Handler clamps to zero.
                                                    final int timeDiffInMilliSecs = (int) ((2 - timeDiff) * 60 * 1000);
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
                                                UtilityMethods.showToast(PaymentActivity.this, msg);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            runOnUiThread(() -> setCallButtonEnableDelay(120000));
                                        }
                                    }

                                    @Override
                                    public void onFailure(String data, String url) {
                                        runOnUiThread(() -> setCallButtonEnableDelay(120000));
                                    }
                                });
                            }
                        } else if (activeTask.showPayment()) {
                            // Only one terminal option is offered. A payment device type of 1
                            // hides mPineLabsRb; any other value hides mMswipeRb.
                            if (activeTask.getPaymentDeviceType() == 1) {
                                mPineLabsRb.setVisibility(View.GONE);
                            } else {
                                mMswipeRb.setVisibility(View.GONE);
                            }
                            mTicketTime = activeTask.getTicketTime();
                            // With no open ticket, the ticket overlay and its timer are cleared
                            // and payment can go ahead.
                            if (mTicketId == 0) {
                                mTicketTransparentLayout.setVisibility(View.GONE);
                                if (mCountDownTimer != null) {
                                    mCountDownTimer.cancel();
                                }
                                mTicketTime = 0;
                                // A visible mPaymentFrameLayout means the options panel is already
                                // open, so the proceed button is switched instead of the pay
                                // button.
                                if (mPaymentFrameLayout.getVisibility() == View.VISIBLE) {
                                    mProceedBtn.setEnabled(true);
                                } else {
                                    mPaymentBtn.setVisibility(View.VISIBLE);
                                    mPaymentBtn.setEnabled(true);
                                }
                            } else {
                                // With an open ticket, the elapsed-time overlay is shown and
                                // payment stays disabled until the ticket state changes in a later
                                // payload.
                                showTicketInfo();
                                if (mPaymentFrameLayout.getVisibility() == View.VISIBLE) {
                                    mProceedBtn.setEnabled(false);
                                } else {
                                    mPaymentBtn.setVisibility(View.VISIBLE);
                                    mPaymentBtn.setEnabled(false);
                                }
                            }
                        } else {
                            // Payment is not shown in this case, but the ticket overlay is still
                            // kept in step with mTicketId.
                            mTicketTime = activeTask.getTicketTime();
                            if (mTicketId == 0) {
                                mTicketTransparentLayout.setVisibility(View.GONE);
                                if (mCountDownTimer != null) {
                                    mCountDownTimer.cancel();
                                }
                                mTicketTime = 0;
                            } else {
                                showTicketInfo();
                            }
                            mPaymentBtn.setVisibility(View.GONE);
                        }

                        // A payment error is only shown while the QR view is open with mPhonePeRb
                        // chosen. It therefore appears when a new payload arrives through
                        // onNewIntent during a QR payment.
                        if (mQrCodeLayout.getVisibility() == View.VISIBLE && mPhonePeRb.isChecked()) {
                            if (UtilityMethods.checkNotNull(activeTask.getPaymentError())) {
                                showErrorDialog(activeTask.getPaymentError());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, e.getMessage());
        }
    }

    /**
     * Greys the call button at once, then after the delay sets mAllowedToCallCustomer and restores
     * the normal icon. Each call posts a new runnable without removing earlier ones, so the
     * earliest pending runnable is the one that re-enables calling. It must run on the main
     * thread, because new Handler() binds to the calling thread's looper.
     */
    private void setCallButtonEnableDelay(int timeDiffInMilliSecs) {
        mPrimaryNoTv.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_call_button_grey));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mAllowedToCallCustomer = true;
                mPrimaryNoTv.setBackground(ContextCompat.getDrawable(PaymentActivity.this,
                        R.drawable.ic_call_button));
            }
        }, timeDiffInMilliSecs);
    }

    /**
     * Shows paymentError in a custom dialog and dismisses any earlier one first, so only one error
     * dialog is up at a time. Its back button does the same reset as the first case of
     * onBackPressed: it leaves the QR view, shows the payment options again and removes the QR
     * fragment when there is one.
     */
    public void showErrorDialog(String paymentError) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(this);

        // Inflate the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.payment_error_layout, null);
        builder.setView(view);

        TextView errorTv = view.findViewById(R.id.error_message_tv);
        errorTv.setText(paymentError);
        final Button backBtn = view.findViewById(R.id.back_btn);

        if (mErrorAlertDialog != null && mErrorAlertDialog.isShowing()) {
            mErrorAlertDialog.dismiss();
        }
        mErrorAlertDialog = builder.create();
        mErrorAlertDialog.show();

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mErrorAlertDialog.dismiss();
                mPaymentOptionsLayout.setVisibility(View.VISIBLE);
                mQrCodeLayout.setVisibility(View.GONE);
                mScanTv.setVisibility(View.GONE);
                mTimerTv.setVisibility(View.GONE);
                mTicketsCv.setVisibility(View.VISIBLE);
                if (mQrFragment != null) {
                    getFragmentManager().beginTransaction().remove(mQrFragment).commit();
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent. setData then runs again and
        // may redirect to another activity for a different screen.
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
        // Registered here and unregistered in onPause, so the receiver is only active while this
        // screen is in the foreground, and each register is matched by one unregister.
        registerReceiver(mConnectivityReceiver, new IntentFilter("com.draleren.ambassador.main"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mConnectivityReceiver);
    }

    /**
     * Binds views and wires the listeners. It must run after the layout is inflated and before
     * setData.
     */
    private void setViews() {
        mPaymentBtn = findViewById(R.id.activity_payment_pay_btn);
        mPaymentTransactionBtn = findViewById(R.id.activity_payment_history_btn);
        mAmountTv = findViewById(R.id.activity_payment_amount_tv);
        mTicketsCv = findViewById(R.id.activity_payment_view_ticket_cv);
        mTicketsRv = findViewById(R.id.activity_payment_tickets_rv);
        mTicketTransparentLayout = findViewById(R.id.activity_payment_ticket_info_layout);
        mTicketInfoTv = findViewById(R.id.activity_payment_ticket_info_tv);

        // Tickets are laid out in a two-column grid.
        GridLayoutManager manager = new GridLayoutManager(this, 2);
        mTicketsRv.setLayoutManager(manager);
        mTicketsArrowTv = findViewById(R.id.activity_payment_view_ticket_arrow_tv);
        AmbassadorApp.getInstance().setTypeface(mTicketsArrowTv);
        mTicketLayout = findViewById(R.id.activity_payment_ticket_layout);
        mPulsator = findViewById(R.id.timePulsator);
        mPrimaryNoTv = findViewById(R.id.activity_payment_customer_no_tv);
        mCallLayout = findViewById(R.id.call_bottom_layout);
        mCallRv = findViewById(R.id.call_rv);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mCallRv.setLayoutManager(linearLayoutManager);
        mBottomSheetBehavior = BottomSheetBehavior.from(mCallLayout);
        // The peek height is in pixels. The bottom sheet is opened in code from the call button
        // and hidden after a call request succeeds.
        mBottomSheetBehavior.setPeekHeight(500);
        mBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }
        });

        mScanTv = findViewById(R.id.activity_payment_scan_qr_tv);
        mTimerTv = findViewById(R.id.activity_payment_qr_timer_tv);
        mPaymentFrameLayout = findViewById(R.id.activity_payment_frame_layout);
        mPaymentOptionsLayout = findViewById(R.id.activity_payment_options_layout);
        mQrCodeLayout = findViewById(R.id.activity_payment_qr_layout);
        mMswipeRb = findViewById(R.id.activity_payment_mswipe_cb);
        mPaytmRb = findViewById(R.id.activity_payment_paytm_cb);
        mPineLabsRb = findViewById(R.id.activity_payment_pine_labs_cb);
        mProceedBtn = findViewById(R.id.activity_payment_proceed_btn);
        mPhonePeRb = findViewById(R.id.activity_payment_phonepe_cb);
        // Picking mPaytmRb, mPineLabsRb or mPhonePeRb hides the history button; only mMswipeRb
        // shows it, since the history is fetched through MSWisepadController.
        mPaytmRb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    mPaymentTransactionBtn.setVisibility(View.GONE);
                }
            }
        });
        mPineLabsRb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    mPaymentTransactionBtn.setVisibility(View.GONE);
                }
            }
        });
        mMswipeRb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    mPaymentTransactionBtn.setVisibility(View.VISIBLE);
                }
            }
        });

        // Choosing mPhonePeRb also enables the proceed button, even if setData had disabled it for
        // an open ticket.
        mPhonePeRb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    mProceedBtn.setEnabled(true);
                    mPaymentTransactionBtn.setVisibility(View.GONE);
                }
            }
        });


        // Starts the SDK login, which then leads to the history fetch. The progress bar is hidden
        // only in the history callback.
        mPaymentTransactionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgressBar();
                showMswipeHistoryList();
            }
        });

        // Toggles the ticket grid and flips the arrow text to match.
        mTicketsCv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTicketLayout.getVisibility() == View.GONE) {
                    mTicketLayout.setVisibility(View.VISIBLE);
                    mTicketsArrowTv.setText(getString(R.string.up_arrow));
                } else {
                    mTicketLayout.setVisibility(View.GONE);
                    mTicketsArrowTv.setText(getString(R.string.down_arrow));
                }
            }
        });
    }


    /**
     * Logs in to the card reader SDK, and the login callback then fetches history.
     * mHistoryListener is assigned after authenticateMerchant returns.
     * historyRequest reads that field, so the login response must arrive after this method
     * finishes.
     */
    private void showMswipeHistoryList() {
        showProgressBar();
        // This activity is passed as the gateway connection listener, so the Connecting, Connected
        // and disConnect callbacks below receive the SDK's connection events.
        mSWisepadController = MSWisepadController.
                getSharedMSWisepadController(this,
                        SessionManager.INSTANCE.getGatewayEnvironment(),
                        SessionManager.INSTANCE.getNetworkSource(), this);
        Log.v("mswipeid", SessionManager.INSTANCE.getMSwipeId());
        mSWisepadController.authenticateMerchant(SessionManager.INSTANCE.getMSwipeId(),
                SessionManager.INSTANCE.getMswipePassword(), mLoginListener);

        // Handles the card history response. It parses the XML into mPaymentHistoryDetailsList and
        // opens TransactionHistoryActivity with it, or shows the parse error as a toast. A valid
        // but empty result makes get(0) throw; the catch absorbs it, so nothing opens.
        mHistoryListener = new MSWisepadControllerResponseListener() {
            @Override
            public void onReponseData(MSDataStore msDataStore) {

                hideProgressBar();
                CardHistoryDetailsResponseData cardHistoryDetailsResponseData = (CardHistoryDetailsResponseData) msDataStore;
                String resultData = cardHistoryDetailsResponseData.getCardHistoryResultData();
                try {
                    String error = getHistoryListFromXml(resultData);
                    if (!UtilityMethods.checkNotNull(error)) {
                        HistoryDetails firstHistoryDetails = mPaymentHistoryDetailsList.get(0);
                        System.out.println("list:" + firstHistoryDetails);
                        Intent historyIntent = new Intent(PaymentActivity.this, TransactionHistoryActivity.class);
                        historyIntent.putExtra("payment_history", mPaymentHistoryDetailsList);
                        startActivity(historyIntent);
                    } else {
                        UtilityMethods.showToast(PaymentActivity.this, error);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                System.out.println("History: ");
            }
        };
    }

    /**
     * Needs both mSWisepadController and mSessionTokeniser. Its only caller is mLoginListener,
     * after a successful login has set the token.
     */
    private void historyRequest() {
        mSWisepadController.getCardHistory(SessionManager.INSTANCE.getMSwipeId(), mSessionTokeniser,
                mHistoryListener);
    }

    /**
     * Element names in the card history XML. ResultElement and data are matched ignoring case and
     * surrounding spaces; the field names below are matched exactly.
     */
    private static final String XML_TAG_RESULT_ELEMENT = "ResultElement";
    private static final String XML_TAG_DATA = "data";
    private static final String XML_TAG_TRANSACTIONS_DATE_TIME = "TrxDate";
    private static final String XML_TAG_CARD_LAST_4_DIGITS = "CardLastFourDigits";
    private static final String XML_TAG_AMOUNT = "TrxAmount";
    private static final String XML_TAG_TRX_TYPE = "TrxType";
    private static final String XML_TAG_TRX_NOTES = "TrxNotes";
    private static final String XML_TAG_MERCHANT_INVOICE = "MerchantInvoice";
    private static final String XML_TAG_STAN_NO = "StanNo";
    private static final String XML_TAG_VOUCHER_NO = "VoucherNo";
    private static final String XML_TAG_AUTH_NO = "AuthNo";
    private static final String XML_TAG_RR_NO = "RRNo";
    private static final String XML_TAG_TRX_STATUS = "TrxStatus";
    private static final String XML_TAG_TERMINAL_MESSAGE = "TerminalMessage";

    /**
     * Matches the twelve entries of XML_TAGS and bounds currentTag, so a record with extra field
     * tags cannot index past the array.
     */
    private static final int XML_TAG_COUNT = 12;

    /**
     * Reads each data record inside ResultElement into a HistoryDetails. mPaymentHistoryDetailsList
     * is cleared first, so it holds the records of this fetch only. Returns an empty string on success
     * or a message if adding a record failed. Parser errors are rethrown to the caller.
     */
    public String getHistoryListFromXml(String resultXmlData) throws Exception {
        mPaymentHistoryDetailsList.clear();
        XmlPullParser parser = Xml.newPullParser();
        // Set only when appending a record fails; it ends the loop early and pairs with the error
        // message returned.
        boolean isWrongValue = false;
        String error = "";
        HashMap<String, String> map = new HashMap<String, String>();
        boolean readingResultElement = false;
        boolean readingData = false;
        // The order here is the order fields must appear inside each data element. currentTag
        // indexes it, and the if chain below maps each index to a HistoryDetails field.
        final String XML_TAGS[] = {
                XML_TAG_TRANSACTIONS_DATE_TIME,
                XML_TAG_CARD_LAST_4_DIGITS,
                XML_TAG_AMOUNT,
                XML_TAG_TRX_TYPE,
                XML_TAG_TRX_NOTES,
                XML_TAG_MERCHANT_INVOICE,
                XML_TAG_STAN_NO,
                XML_TAG_VOUCHER_NO,
                XML_TAG_AUTH_NO,
                XML_TAG_RR_NO,
                XML_TAG_TRX_STATUS,
                XML_TAG_TERMINAL_MESSAGE,
        };
        int currentTag = 0;

        HistoryDetails historyDetails = null;
        try {
            parser.setInput(new StringReader(resultXmlData));
            // START_TAG is only a seed, so the loop condition passes the first time; the first
            // real event comes from parser.next() inside the loop.
            int eventType = XmlPullParser.START_TAG;
            String text = "";

            while (!isWrongValue && (eventType != XmlPullParser.END_DOCUMENT)) {

                eventType = parser.next();
                // check tag start activity
                if (eventType == XmlPullParser.START_TAG) {
                    // get the current tag name from parser

                    if (XML_TAG_RESULT_ELEMENT.equalsIgnoreCase(parser.getName().trim())) {
                        map.put(XML_TAG_RESULT_ELEMENT, "");
                        readingResultElement = true;
                    } else if (XML_TAG_DATA.equalsIgnoreCase(parser.getName().trim())) {
                        // Starts a new record. currentTag was reset to 0 when the previous data
                        // element closed, so matching begins again at TrxDate.
                        historyDetails = new HistoryDetails();
                        readingData = true;
                    } else if (readingResultElement && readingData) {
                        String tagName = parser.getName();
                        // fields are expected in the fixed order of XML_TAGS
                        if (currentTag < XML_TAG_COUNT && XML_TAGS[currentTag].equals(tagName)) {
                            // Consumes the event after the field's start tag. TEXT gives the
                            // value; anything else, such as the end tag of an empty element, gives
                            // "". A field tag out of the expected order does not match and is
                            // skipped, and currentTag stays put. If TrxNotes is missing, for
                            // example, no later tag in that record matches index 4, so the
                            // remaining fields stay unset.
                            eventType = parser.next();
                            if ((eventType == XmlPullParser.TEXT) && parser.getText() != null) {
                                text = parser.getText();
                            } else {
                                text = "";
                            }


                            if (currentTag == 0) {
                                historyDetails.TrxDate = text;
                            } else if (currentTag == 1) {
                                historyDetails.CardLastFourDigits = text;
                            } else if (currentTag == 2) {
                                historyDetails.TrxAmount = text;
                            } else if (currentTag == 3) {
                                historyDetails.TrxType = text;
                            } else if (currentTag == 4) {
                                historyDetails.TrxNotes = text;
                            } else if (currentTag == 5) {
                                historyDetails.MerchantInvoice = text;
                            } else if (currentTag == 6) {
                                historyDetails.StanNo = text;
                            } else if (currentTag == 7) {
                                historyDetails.VoucherNo = text;
                            } else if (currentTag == 8) {
                                historyDetails.AuthNo = text;
                            } else if (currentTag == 9) {
                                historyDetails.RRNo = text;
                            } else if (currentTag == 10) {
                                historyDetails.TrxStatus = text;
                            } else {
                                historyDetails.TerminalMessage = text;
                            }
                            // Advances to the next expected field only after a match, so each
                            // field is taken at most once per record.
                            currentTag++;
                        }


                    }
                }
                // check tag end activity
                else if (eventType == XmlPullParser.END_TAG && readingData) {
                    // The closing data tag appends the record and resets for the next one.
                    // ResultElement's end tag is not watched, so readingResultElement stays true
                    // until the document ends.
                    if (XML_TAG_DATA.equalsIgnoreCase(parser.getName().trim())) {
                        try {
                            mPaymentHistoryDetailsList.add(historyDetails);
                        } catch (Exception e) {
                            e.printStackTrace();
                            isWrongValue = true;
                            error = "Unable to get the History data, please contact support.";
                        }
                        readingData = false;
                        currentTag = 0;
                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            // Parser and I/O errors reach the caller after the trace is printed; in
            // mHistoryListener they land in its catch.
            throw e;
        }
        // Returns "" when every record was appended; mHistoryListener treats that as success.
        return error;
    }


    /**
     * Handles responses from requests started in the call list, choosing the action by a substring
     * of the request URL. It parses BaseModel first for the toast message. A JSON syntax error
     * shows a toast with the parser message, and any other exception is only printed.
     */
    private void setData(String data, String url) {
        Log.i(TAG, data);
        try {
            Gson gson = new Gson();
            BaseModel baseModel = gson.fromJson(data, BaseModel.class);
            // A call request shows the server message and hides the call sheet.
            if (url.contains(Urls.REQUEST_EXOTEL_CALL)) {
                UtilityMethods.showToast(this, baseModel.getMsg());
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            } else if (url.contains(Urls.REQUEST_REPORT)) {
                // A report response opens TicketHistoryActivity with the raw JSON; a URL matching
                // neither constant does nothing.
                ReportModel reportModel = gson.fromJson(data, ReportModel.class);
                if (reportModel != null) {
                    startActivity(new Intent(this, TicketHistoryActivity.class)
                            .putExtra("data", data));
                }
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            UtilityMethods.showToast(this, getString(R.string.json_data_error, e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // start and stop pulsator according to paying time countdown
    private void showTimer(ActiveTask activeTask) {
        // Runs a 15-minute window from the time the customer was assigned. While minutes remain,
        // the call button is hidden and the pulsator runs; when the window ends, or no assign time
        // is given, the call button is shown at once.
        TextView rsaTimeTv = findViewById(R.id.rsaTimeTv);
        findViewById(R.id.rsaTimerLayout).setVisibility(View.VISIBLE);
        // An assign time that is missing, or that checkForZero reports as zero, skips the
        // countdown.
        if (UtilityMethods.checkNotNull(activeTask.getRsaAssignTime()) &&
                !UtilityMethods.checkForZero(activeTask.getRsaAssignTime())) {
            long milliSeconds = UtilityMethods.getTimeInMilliSeconds(activeTask.getRsaAssignTime());
            // Minutes elapsed are whole minutes from integer division. If the assignment was 6
            // minutes ago, 15 - 6 = 9 minutes are left; after 20 minutes the result is -5 and the
            // else branch shows the call button.
            mCountdown = 15 - (int) ((Calendar.getInstance().getTimeInMillis() - milliSeconds) / (1000 * 60));
            if (mCountdown > 0) {
                mPrimaryNoTv.setVisibility(View.GONE);
                // The int product stays small, since mCountdown is at most 15 here: 15 * 60 * 1000
                // = 900000.
                long mills = mCountdown * 60 * 1000;
                if (mCountDownTimer != null) {
                    mCountDownTimer.cancel();
                }
                // Ticks once a minute. Each tick lowers mCountdown and then shows it, so the text
                // reads one minute less than the count held before that tick.
                mCountDownTimer = new CountDownTimer(mills, 1000 * 60) {
                    @Override
                    public void onTick(long l) {

                        if (mCountdown > 0) {
                            mCountdown = mCountdown - 1;
                            rsaTimeTv.setTextColor(ContextCompat.getColor(PaymentActivity.this, R.color.white));
                            String remainingTimeText = mCountdown + "m";
                            rsaTimeTv.setText(remainingTimeText);
                            mPulsator.start();
                        }
                    }

                    @Override
                    public void onFinish() {
                        // On expiry, the display, the pulsator and mCountdown are reset together,
                        // the call button reappears and a toast prompts the ambassador.
                        rsaTimeTv.setTextColor(ContextCompat.getColor(PaymentActivity.this, R.color.black));
                        mPulsator.stop();
                        mCountdown = 0;
                        rsaTimeTv.setText("");
                        mCountDownTimer.cancel();
                        mPrimaryNoTv.setVisibility(View.VISIBLE);
                        UtilityMethods.showToast(PaymentActivity.this,
                                getString(R.string.call_customer_payment_text));
                    }
                }.start();
            } else {
                // The window has already passed, so calling is offered straight away without a
                // timer.
                mCountdown = 0;
                mPrimaryNoTv.setVisibility(View.VISIBLE);
            }
        } else {
            mCountdown = 0;
            mPrimaryNoTv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Back steps out one level: from the QR view to the payment options, then from the options to
     * the pay button. With neither open, leaving is refused with a toast.
     */
    @Override
    public void onBackPressed() {
        if (mQrCodeLayout.getVisibility() == View.VISIBLE) {
            mPaymentOptionsLayout.setVisibility(View.VISIBLE);
            mQrCodeLayout.setVisibility(View.GONE);
            mScanTv.setVisibility(View.GONE);
            mTimerTv.setVisibility(View.GONE);
            mTicketsCv.setVisibility(View.VISIBLE);
            getFragmentManager().beginTransaction().remove(mQrFragment).commit();
        } else if (mPaymentOptionsLayout.getVisibility() == View.VISIBLE) {
            mPaymentTransactionBtn.setVisibility(View.GONE);
            mPaymentFrameLayout.setVisibility(View.GONE);
            mPaymentOptionsLayout.setVisibility(View.GONE);
            mPaymentBtn.setVisibility(View.VISIBLE);
        } else {
            UtilityMethods.showToast(this, getString(R.string.back_press_not_allowed));
        }
    }

    /**
     * SDK connection callbacks; they only log, and disConnect does nothing.
     */
    @Override
    public void Connecting(String message) {
        Log.v("connecting", message);

    }

    @Override
    public void Connected(String message) {
        Log.v("connected", message);


    }

    @Override
    public void disConnect(String message) {

    }

    /**
     * Called when the ticket adapter creates a ticket. It stores the id and starts the count-up
     * overlay from the current mTicketTime.
     */
    @Override
    public void onTicketAdded(int ticketId) {
        mTicketId = ticketId;
        showTicketInfo();
    }

    /**
     * Builds the upload file under the app's upload directory and hands it to the permission
     * helper, which starts the capture. The result comes back in onActivityResult.
     */
    @Override
    public void onImageUpload(String filePath) {
        // Installs a VM policy built with no detections, which replaces any VM checks set earlier
        // before a file-based image target is handed on.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        File imagePath = new File(UtilityMethods.getUploadDirectory(this), filePath);

        // mImageFile is set only when the upload directory exists. Otherwise nothing is requested,
        // and a later result finds mImageFile unchanged.
        if (UtilityMethods.getUploadDirectory(this) != null) {
            mImageFile = imagePath;
            Log.i("image_path", mImageFile.getPath());
            UtilityMethods.requestCameraAndStoragePermission(this, mImageFile, true);
        }
    }

    /**
     * Shows how long the open ticket has been running. The timer lasts 500000 ms with one-second
     * ticks, so the display keeps updating for 500 seconds after each start.
     */
    private void showTicketInfo() {
        if (mTicketId != 0) {
            mTicketTransparentLayout.setVisibility(View.VISIBLE);
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
            }
            mCountDownTimer = new CountDownTimer(500000, 1000) {
                // counts up from the ticket time already elapsed
                int countUpTimerSecs = mTicketTime == 0 ? 0 : (int) (mTicketTime % 60);
                int countUpTimerMins = mTicketTime == 0 ? 0 : (int) (mTicketTime / 60);

                public void onTick(long millisUntilFinished) {
                    // Rolls seconds into minutes. With mTicketTime = 125 the display starts at 2
                    // min 5 s; at 2 min 59 s the counter reaches 60, and the next tick shows 3 min
                    // 0 s.
                    if (countUpTimerSecs != 0 && countUpTimerSecs % 60 == 0) {
                        countUpTimerMins++;
                        countUpTimerSecs = 0;
                    }

                    mTicketInfoTv.setText(getString(R.string.ticket_generated_text,
                            String.valueOf(countUpTimerMins), String.valueOf(countUpTimerSecs)));
                    countUpTimerSecs++;
                }

                public void onFinish() {

                }
            }.start();
        }
    }

    /**
     * The pay button opens the options panel. Any other view takes the checked radio button and
     * starts that method through paymentOptionsSelected; with none checked, nothing happens.
     */
    public void showPaymentOptions(View view) {
        if (view.getId() == R.id.activity_payment_pay_btn) {
            mPaymentFrameLayout.setVisibility(View.VISIBLE);
            mPaymentOptionsLayout.setVisibility(View.VISIBLE);
            mPaymentBtn.setVisibility(View.GONE);
        } else {
            RadioButton selectedRb = null;
            if (mMswipeRb.isChecked()) {
                selectedRb = mMswipeRb;
            } else if (mPaytmRb.isChecked()) {
                selectedRb = mPaytmRb;
                mPaymentTransactionBtn.setVisibility(View.GONE);
            } else if (mPineLabsRb.isChecked()) {
                selectedRb = mPineLabsRb;
                mPaymentTransactionBtn.setVisibility(View.GONE);
            } else if (mPhonePeRb.isChecked()) {
                selectedRb = mPhonePeRb;
                mPaymentTransactionBtn.setVisibility(View.GONE);
            }

            if (selectedRb != null) {
                paymentOptionsSelected(selectedRb);
            }
        }
    }

    // Start payment by mswipe
    private void startMswipePayment() {
        // The queue state and id go along with the customer details. Request code 1 makes
        // onActivityResult show the returned data string.
        Intent intent = new Intent(PaymentActivity.this, MswipeActivity.class);
        intent.putExtra("customer_info", mCustomerInfo);
        intent.putExtra("queue_status", mQueueState);
        intent.putExtra("queue_id", mQueueId);
        startActivityForResult(intent, 1);
    }

    /**
     * Dispatches on the chosen radio button. mMswipeRb and mPineLabsRb start their activities for
     * a result. mPaytmRb and mPhonePeRb swap the options panel for a QrFragment, and only
     * mPhonePeRb adds a three-minute expiry.
     */
    public void paymentOptionsSelected(View view) {
        if (view.getId() == R.id.activity_payment_mswipe_cb) {
            startMswipePayment();
        } else if (view.getId() == R.id.activity_payment_paytm_cb || view.getId() == R.id.activity_payment_phonepe_cb) {
            mPaymentOptionsLayout.setVisibility(View.GONE);
            mQrCodeLayout.setVisibility(View.VISIBLE);
            mPaymentBtn.setVisibility(View.GONE);
            findViewById(R.id.activity_payment_view_ticket_cv).setVisibility(View.GONE);
            mScanTv.setVisibility(View.VISIBLE);
            // A new fragment is made for each QR request, and mQrFragment always points at the
            // latest one for later removal.
            mQrFragment = new QrFragment();
            mTicketsCv.setVisibility(View.GONE);

            String url;
            Bundle bundle = new Bundle();
            // The fragment gets the queue id and the QR endpoint URL as string arguments.
            bundle.putString("queue_id", String.valueOf(mQueueId));

            if (view.getId() == R.id.activity_payment_paytm_cb) {
                url = Urls.PAYTM_QR_URL;
            } else {
                url = Urls.PHONEPE_QR_URL;
                mTimerTv.setVisibility(View.VISIBLE);
                if (mCountDownTimer != null) {
                    mCountDownTimer.cancel();
                }
                // Expires the QR after 180000 ms and restores the options panel. The first tick
                // shows 2:59. When the seconds reach 0 (for example at 2:00), the minutes drop and
                // the seconds reset to 60, and then drop to 59, giving 1:59 next.
                mCountDownTimer = new CountDownTimer(180000, 1000) {
                    int remainingSecs = 59;
                    int remainingMins = 2;

                    public void onTick(long millisUntilFinished) {
                        mTimerTv.setText(getString(R.string.qr_code_text,
                                String.valueOf(remainingMins), String.valueOf(remainingSecs)));

                        if (remainingSecs == 0) {
                            remainingMins--;
                            remainingSecs = 60;
                        }
                        remainingSecs--;
                    }

                    public void onFinish() {
                        mPaymentOptionsLayout.setVisibility(View.VISIBLE);
                        mQrCodeLayout.setVisibility(View.GONE);
                        mScanTv.setVisibility(View.GONE);
                        mTimerTv.setVisibility(View.GONE);
                        mTicketsCv.setVisibility(View.VISIBLE);
                        // The timer may run out while the screen is stopped and its state saved.
                        getFragmentManager().beginTransaction().remove(mQrFragment).commitAllowingStateLoss();
                    }
                }.start();
            }

            bundle.putString("url", url);
            mQrFragment.setArguments(bundle);


            // The fragment is added into mQrCodeLayout only after its arguments are set, so it
            // reads them when it starts.
            getFragmentManager().beginTransaction().add(R.id.activity_payment_qr_layout, mQrFragment).commit();
        } else if (view.getId() == R.id.activity_payment_pine_labs_cb) {
            // Request code 2 gets no special handling in onActivityResult, since only image
            // results and request 1 are acted on.
            Intent intent = new Intent(PaymentActivity.this, PineLabsActivity.class);
            intent.putExtra("customer_info", mCustomerInfo);
            startActivityForResult(intent, 2);
        }
    }


    /**
     * Acts only on RESULT_OK. Request 1 shows the payment activity's returned message. An image
     * capture or gallery pick loads a bitmap that is rotated, scaled and written back over
     * mImageFile.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            try {
                Bitmap bitmap = null;

                if (requestCode == 1) {
                    if (data != null) {
                        UtilityMethods.showToast(this, data.getStringExtra("data"));
                    }

                } else if (requestCode == UtilityMethods.REQUEST_IMAGE_CAPTURE) {
                    // camera capture
                    if (mImageFile != null) {
                        bitmap = BitmapFactory.decodeFile(mImageFile.getPath());
                    }
                } else if (requestCode == 702) {
                    // gallery pick
                    if( mImageFile != null) {
                        // A gallery pick reads the bitmap from the returned content URI, yet still
                        // needs mImageFile as the file to write into.
                        bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), data.getData());
                    }
                }
                // Each step can return null, and the file is written only if all of them succeed.
                // The path passed to rotateImage and scaleImage is the same file that is then
                // overwritten.
                if (bitmap != null) {
                    bitmap = UtilityMethods.rotateImage(bitmap, mImageFile.getPath());

                    if (bitmap != null) {
                        bitmap = UtilityMethods.scaleImage(bitmap, mImageFile.getPath());

                        if (bitmap != null) {
                            FileOutputStream out = new FileOutputStream(mImageFile);
                            // Writes over mImageFile as JPEG at quality 90, replacing the original
                            // capture.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                            out.close();
                        }
                    }
                }
            } catch (IOException e) {
                // Only IOException is caught; other exceptions from the image steps are not caught
                // here.
                e.printStackTrace();
            }
        }
    }
}
