/*
 * Runs one card sale through a card reader SDK. onCreate reads the customer and queue extras,
 * refuses a missing or non-positive invoice amount, gets the shared controller with the session's
 * gateway environment and network source, and starts merchant authentication. The login listener
 * starts processCardSale with the returned session token, and the sale listener turns the answer
 * into a result. The connection callbacks only update the status line, except disConnect, which
 * cancels. Every outcome goes through giveResult, whose mFinished flag makes all listeners and
 * callbacks ignore anything that arrives after the first result.
 */
package com.draleren.ambassador.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mswipetech.sdk.network.MSGatewayConnectionListener;
import com.mswipetech.wisepad.sdk.MSWisepadController;
import com.mswipetech.wisepad.sdk.data.CardSaleResponseData;
import com.mswipetech.wisepad.sdk.data.LoginResponseData;
import com.mswipetech.wisepad.sdk.data.MSDataStore;
import com.mswipetech.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.draleren.ambassador.R;
import com.draleren.ambassador.controllers.SessionManager;
import com.draleren.ambassador.datamodels.CustomerSvcInfo;
import com.draleren.ambassador.utils.UtilityMethods;

import java.io.Serializable;
import java.util.Locale;

/**
 * Card payment on the mSwipe reader for the task's invoice amount: signs the merchant in with
 * the session's mSwipe credentials, takes the sale, and returns RESULT_OK with the result message
 * in "data"; a refused sign-in or a declined sale returns RESULT_CANCELED with the reason.
 */
public class MswipeActivity extends AppCompatActivity implements MSGatewayConnectionListener {

    private static final String TAG = "MswipeActivity";
    private TextView mCustomerTv, mAmountTv, mStatusTv;
    private ProgressBar mProgressBar;
    private CustomerSvcInfo mCustomerInfo;
    /**
     * Both default to 0 when the extras are absent. They are used only in the sale's reference and
     * notes.
     */
    private int mQueueId, mQueueState;
    private double mAmount;
    private MSWisepadController mSWisepadController;
    /**
     * Set once a result is given, so a late answer cannot give a second one.
     */
    private boolean mFinished;

    /**
     * Sign-in answer: with a session token the sale is started.
     */
    private final MSWisepadControllerResponseListener mLoginListener = new MSWisepadControllerResponseListener() {
        @Override
        public void onReponseData(MSDataStore msDataStore) {
            // A sign-in answer that arrives after disConnect or another result is dropped, because
            // the activity is already finishing.
            if (mFinished) {
                return;
            }
            LoginResponseData loginResponseData = (LoginResponseData) msDataStore;
            String sessionToken = loginResponseData.getSessionTokeniser();
            // Both a true status and a non-empty token are required. A true status with a null
            // token still fails here, with the SDK's failure reason in the message.
            if (!loginResponseData.getResponseStatus() || !UtilityMethods.checkNotNull(sessionToken)) {
                giveResult(false, getString(R.string.mswipe_login_failed_text, loginResponseData.getResponseFailureReason()));
                return;
            }
            Log.v(TAG, "signed in, reference " + loginResponseData.getReferenceId());
            mStatusTv.setText(getString(R.string.mswipe_processing_text, getAmountText()));
            // The queue id doubles as the sale's reference string and, with the queue state, fills
            // the notes. getContactNo passes an empty string when the customer has no number.
            mSWisepadController.processCardSale(SessionManager.INSTANCE.getMSwipeId(), sessionToken, mAmount,
                    String.valueOf(mQueueId), getString(R.string.mswipe_sale_notes, mQueueId, mQueueState),
                    getContactNo(), mSaleListener);
        }
    };

    /**
     * Sale answer: approved or declined.
     */
    private final MSWisepadControllerResponseListener mSaleListener = new MSWisepadControllerResponseListener() {
        @Override
        public void onReponseData(MSDataStore msDataStore) {
            if (mFinished) {
                return;
            }
            CardSaleResponseData sale = (CardSaleResponseData) msDataStore;
            // The approval message is built from the SDK's transaction amount, not mAmount, so it
            // shows what the reader actually charged.
            if (sale.getResponseStatus()) {
                giveResult(true, getString(R.string.mswipe_approved_text,
                        SessionManager.INSTANCE.getCurrencySymbol(), sale.getTrxAmount(),
                        sale.getCardLastFourDigits(), sale.getAuthCode()));
            } else {
                giveResult(false, getString(R.string.mswipe_declined_text, sale.getResponseFailureReason()));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mswipe);
        setTitle(R.string.mswipe_lbl);
        mCustomerTv = findViewById(R.id.activity_mswipe_customer_tv);
        mAmountTv = findViewById(R.id.activity_mswipe_amount_tv);
        mStatusTv = findViewById(R.id.activity_mswipe_status_tv);
        mProgressBar = findViewById(R.id.activity_mswipe_progress_bar);

        Intent intent = getIntent();
        if (intent != null) {
            Serializable extra = intent.getSerializableExtra("customer_info");
            if (extra instanceof CustomerSvcInfo) {
                mCustomerInfo = (CustomerSvcInfo) extra;
            }
            mQueueState = intent.getIntExtra("queue_status", 0);
            mQueueId = intent.getIntExtra("queue_id", 0);
        }

        // Zero and negative amounts never reach the reader. giveResult finishes before the
        // controller is created, so no listener is registered on this path.
        if (mCustomerInfo == null || mCustomerInfo.getInvoiceAmount() <= 0) {
            giveResult(false, getString(R.string.mswipe_no_amount_text));
            return;
        }
        mAmount = mCustomerInfo.getInvoiceAmount();
        mCustomerTv.setText(mCustomerInfo.getName());
        mAmountTv.setText(getAmountText());

        mProgressBar.setVisibility(View.VISIBLE);
        mStatusTv.setText(R.string.mswipe_signing_in_text);
        // This activity is passed in as the connection listener, so Connecting, Connected and
        // disConnect below report the gateway link.
        mSWisepadController = MSWisepadController.getSharedMSWisepadController(this,
                SessionManager.INSTANCE.getGatewayEnvironment(),
                SessionManager.INSTANCE.getNetworkSource(), this);
        mSWisepadController.authenticateMerchant(SessionManager.INSTANCE.getMSwipeId(),
                SessionManager.INSTANCE.getMswipePassword(), mLoginListener);
    }

    private String getContactNo() {
        String contactNo = mCustomerInfo.getContactNo();
        return contactNo != null ? contactNo : "";
    }

    private String getAmountText() {
        // Locale.US fixes the decimal point. For example, 1234.5 becomes "1234.50" whatever the
        // device locale.
        return getString(R.string.mswipe_amount_text, SessionManager.INSTANCE.getCurrencySymbol(),
                String.format(Locale.US, "%.2f", mAmount));
    }

    /**
     * Returns the result message in "data": RESULT_OK for an approved sale, RESULT_CANCELED
     * otherwise (that message is also toasted, as the payment screen shows only approvals).
     */
    private void giveResult(boolean approved, String message) {
        // The flag is set first, so callbacks arriving while the activity finishes are ignored.
        mFinished = true;
        mProgressBar.setVisibility(View.GONE);
        mStatusTv.setText(message);
        if (!approved) {
            UtilityMethods.showToast(this, message);
        }
        Intent result = new Intent();
        result.putExtra("data", message);
        // The caller always gets the message in "data", whether the sale was approved or refused.
        setResult(approved ? RESULT_OK : RESULT_CANCELED, result);
        finish();
    }

    @Override
    public void Connecting(String message) {
        Log.v(TAG, message);
        if (!mFinished) {
            mStatusTv.setText(R.string.mswipe_connecting_text);
        }
    }

    @Override
    public void Connected(String message) {
        Log.v(TAG, message);
        if (!mFinished) {
            mStatusTv.setText(R.string.mswipe_signing_in_text);
        }
    }

    @Override
    public void disConnect(String message) {
        Log.v(TAG, message);
        if (!mFinished) {
            // A drop before any result cancels the payment with the SDK's message. After a result,
            // the drop is only logged.
            giveResult(false, getString(R.string.mswipe_disconnected_text, message));
        }
    }
}
