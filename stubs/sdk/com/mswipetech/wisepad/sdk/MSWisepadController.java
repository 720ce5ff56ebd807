/*
 * Stand-in for the mSwipe card-reader SDK (a card-reader device and a payment gateway that cannot be
 * had here). Written from the app's callers only; it is not the vendor's API.
 */
package com.mswipetech.wisepad.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.draleren.ambassador.constants.Urls;
import com.mswipetech.sdk.network.MSGatewayConnectionListener;
import com.mswipetech.wisepad.sdk.data.CardHistoryDetailsResponseData;
import com.mswipetech.wisepad.sdk.data.CardSaleResponseData;
import com.mswipetech.wisepad.sdk.data.LoginResponseData;
import com.mswipetech.wisepad.sdk.data.MSDataStore;
import com.mswipetech.wisepad.sdk.listeners.MSWisepadControllerResponseListener;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * In-process card reader and gateway. It keeps one merchant session (the last successful
 * authenticateMerchant) and, for the whole process, the list of approved sales, which
 * getCardHistory answers as XML. Every answer is delivered on the main thread, after the calling
 * method has returned.
 * <p>
 * There is no card here: the stand-in device reads the test card {@link #STAND_IN_CARD_NUMBER}
 * for every sale, and approves every sale of a positive amount made with the current session.
 * As the gateway does, it tells the company backend of each approved sale (POST payment/card on
 * the app's setting constants.Urls.BASE_URL).
 */
public class MSWisepadController {

    /**
     * The card the stand-in device "reads" (a public test card number, never charged anywhere).
     */
    public static final String STAND_IN_CARD_NUMBER = "4111111111111111";
    private static final String TAG = "MSWisepadController";

    private static final List<CardSaleResponseData> sApprovedSales = new ArrayList<>();
    private static MSWisepadController sSharedController;
    private static int sTransactionCounter;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private String mGatewayEnvironment;
    private String mNetworkSource;
    private String mMerchantId;
    private String mSessionToken;

    private MSWisepadController() {
    }

    /**
     * Returns the process-wide controller, pointed at the given gateway environment and network
     * source, and tells the listener Connecting and then Connected.
     */
    public static synchronized MSWisepadController getSharedMSWisepadController(Context context,
            String gatewayEnvironment, String networkSource, MSGatewayConnectionListener listener) {
        if (sSharedController == null) {
            sSharedController = new MSWisepadController();
        }
        sSharedController.connect(gatewayEnvironment, networkSource, listener);
        return sSharedController;
    }

    private void connect(String gatewayEnvironment, String networkSource,
                         final MSGatewayConnectionListener listener) {
        mGatewayEnvironment = gatewayEnvironment == null ? "" : gatewayEnvironment;
        mNetworkSource = networkSource == null ? "" : networkSource;
        final String gateway = "gateway " + mGatewayEnvironment + " over " + mNetworkSource;
        if (listener != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.Connecting("Connecting to the " + gateway);
                    listener.Connected("Connected to the " + gateway);
                }
            });
        }
    }

    /**
     * Signs the merchant in. Any non-empty id and password are accepted (the stand-in has no
     * account list); the answer is a LoginResponseData with a new session token, which replaces the
     * previous session.
     */
    public void authenticateMerchant(String userId, String password,
                                     MSWisepadControllerResponseListener listener) {
        LoginResponseData response;
        if (isEmpty(userId) || isEmpty(password)) {
            response = new LoginResponseData(false, "Merchant id and password are required.", null, null);
        } else {
            synchronized (MSWisepadController.class) {
                mMerchantId = userId;
                mSessionToken = UUID.randomUUID().toString();
                response = new LoginResponseData(true, "", mSessionToken,
                        String.format(Locale.US, "REF%08d", ++sTransactionCounter));
            }
        }
        deliver(listener, response);
    }

    /**
     * Answers the approved sales of the merchant, newest first, as the history XML. A session
     * token other than the current one is refused.
     */
    public void getCardHistory(String userId, String sessionToken,
                               MSWisepadControllerResponseListener listener) {
        CardHistoryDetailsResponseData response;
        if (!isCurrentSession(userId, sessionToken)) {
            response = new CardHistoryDetailsResponseData(false, "Invalid session, please log in again.", "");
        } else {
            StringBuilder xml = new StringBuilder("<ResultElement>");
            synchronized (MSWisepadController.class) {
                for (int i = sApprovedSales.size() - 1; i >= 0; i--) {
                    CardSaleResponseData sale = sApprovedSales.get(i);
                    if (!userId.equals(sale.getMerchantId())) {
                        continue;
                    }
                    xml.append("<data>");
                    appendTag(xml, "TrxDate", sale.getTrxDate());
                    appendTag(xml, "CardLastFourDigits", sale.getCardLastFourDigits());
                    appendTag(xml, "TrxAmount", sale.getTrxAmount());
                    appendTag(xml, "TrxType", "Card Sale");
                    appendTag(xml, "TrxNotes", sale.getTrxNotes());
                    appendTag(xml, "MerchantInvoice", sale.getMerchantInvoice());
                    appendTag(xml, "StanNo", sale.getStanNo());
                    appendTag(xml, "VoucherNo", sale.getVoucherNo());
                    appendTag(xml, "AuthNo", sale.getAuthCode());
                    appendTag(xml, "RRNo", sale.getRRNo());
                    appendTag(xml, "TrxStatus", sale.getTrxStatus());
                    appendTag(xml, "TerminalMessage", sale.getTerminalMessage());
                    xml.append("</data>");
                }
            }
            xml.append("</ResultElement>");
            response = new CardHistoryDetailsResponseData(true, "", xml.toString());
        }
        deliver(listener, response);
    }

    /**
     * Takes a card sale on the stand-in device for the given amount. The sale needs the current
     * session of the merchant and an amount above zero; it is then approved, recorded for
     * getCardHistory and answered as a CardSaleResponseData.
     *
     * @param userId       the merchant id that signed in
     * @param sessionToken the token of that sign-in
     * @param amount       amount to charge, in the merchant's currency
     * @param invoiceNo    the merchant's invoice number (the app passes the queue id)
     * @param notes        free text stored with the sale
     * @param mobileNumber the customer's mobile number, for the receipt (may be empty)
     */
    public void processCardSale(String userId, String sessionToken, double amount, String invoiceNo,
                                String notes, String mobileNumber,
                                MSWisepadControllerResponseListener listener) {
        String amountText = String.format(Locale.US, "%.2f", amount);
        String invoice = invoiceNo == null ? "" : invoiceNo;
        String note = notes == null ? "" : notes;
        CardSaleResponseData response;
        if (!isCurrentSession(userId, sessionToken)) {
            response = CardSaleResponseData.refused("Invalid session, please log in again.",
                    userId, amountText, invoice, note);
        } else if (Double.isNaN(amount) || Double.isInfinite(amount) || amount <= 0) {
            response = CardSaleResponseData.refused("Invalid amount " + amountText + ".",
                    userId, amountText, invoice, note);
        } else {
            synchronized (MSWisepadController.class) {
                int counter = ++sTransactionCounter;
                String date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(new Date());
                String authCode = String.format(Locale.US, "%06d", (Math.abs(UUID.randomUUID().hashCode()) % 1000000));
                String message = isEmpty(mobileNumber) ? "APPROVED" : "APPROVED, receipt sent to " + mobileNumber;
                response = new CardSaleResponseData(true, "", userId, date,
                        STAND_IN_CARD_NUMBER.substring(STAND_IN_CARD_NUMBER.length() - 4),
                        amountText, note, invoice,
                        String.format(Locale.US, "%06d", counter % 1000000),
                        String.format(Locale.US, "%d", counter),
                        authCode,
                        String.format(Locale.US, "%012d", System.currentTimeMillis() % 1000000000000L),
                        "Approved", message);
                sApprovedSales.add(response);
            }
            notifyBackend(response);
        }
        deliver(listener, response);
    }

    private static void notifyBackend(final CardSaleResponseData sale) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("invoice", sale.getMerchantInvoice());
                    body.put("amount", sale.getTrxAmount());
                    body.put("auth_code", sale.getAuthCode());
                    HttpURLConnection connection = (HttpURLConnection) new URL(Urls.BASE_URL + "payment/card").openConnection();
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    Log.i(TAG, "backend told of sale " + sale.getMerchantInvoice() + ": HTTP " + connection.getResponseCode());
                    connection.disconnect();
                } catch (Exception e) {
                    Log.w(TAG, "backend not told of sale " + sale.getMerchantInvoice() + ": " + e);
                }
            }
        }, "mswipe-gateway-notice").start();
    }

    private boolean isCurrentSession(String userId, String sessionToken) {
        synchronized (MSWisepadController.class) {
            return mSessionToken != null && mSessionToken.equals(sessionToken)
                    && mMerchantId != null && mMerchantId.equals(userId);
        }
    }

    private void deliver(final MSWisepadControllerResponseListener listener, final MSDataStore data) {
        if (listener == null) {
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReponseData(data);
            }
        });
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static void appendTag(StringBuilder xml, String tag, String value) {
        xml.append('<').append(tag).append('>');
        String text = value == null ? "" : value;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '<') {
                xml.append("&lt;");
            } else if (c == '>') {
                xml.append("&gt;");
            } else if (c == '&') {
                xml.append("&amp;");
            } else {
                xml.append(c);
            }
        }
        xml.append("</").append(tag).append('>');
    }
}
