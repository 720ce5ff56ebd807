/*
 * Stand-in for the mSwipe card-reader SDK (a card-reader device and a payment gateway that cannot be
 * had here). Written from the app's callers only; it is not the vendor's API.
 */
package com.mswipetech.wisepad.sdk.data;

/**
 * Answer of MSWisepadController.processCardSale: the sale as the terminal records it. A declined
 * or refused sale has getResponseStatus() false, the reason in getResponseFailureReason() and
 * empty transaction fields.
 */
public class CardSaleResponseData extends MSDataStore {

    private final String mMerchantId;
    private final String mTrxDate;
    private final String mCardLastFourDigits;
    private final String mTrxAmount;
    private final String mTrxNotes;
    private final String mMerchantInvoice;
    private final String mStanNo;
    private final String mVoucherNo;
    private final String mAuthCode;
    private final String mRRNo;
    private final String mTrxStatus;
    private final String mTerminalMessage;

    public CardSaleResponseData(boolean responseStatus, String responseFailureReason, String merchantId,
                         String trxDate, String cardLastFourDigits, String trxAmount, String trxNotes,
                         String merchantInvoice, String stanNo, String voucherNo, String authCode,
                         String rrNo, String trxStatus, String terminalMessage) {
        super(responseStatus, responseFailureReason);
        mMerchantId = merchantId;
        mTrxDate = trxDate;
        mCardLastFourDigits = cardLastFourDigits;
        mTrxAmount = trxAmount;
        mTrxNotes = trxNotes;
        mMerchantInvoice = merchantInvoice;
        mStanNo = stanNo;
        mVoucherNo = voucherNo;
        mAuthCode = authCode;
        mRRNo = rrNo;
        mTrxStatus = trxStatus;
        mTerminalMessage = terminalMessage;
    }

    /**
     * A refused sale: nothing was charged.
     */
    public static CardSaleResponseData refused(String reason, String merchantId, String amount,
                                        String invoice, String notes) {
        return new CardSaleResponseData(false, reason, merchantId, "", "", amount, notes, invoice,
                "", "", "", "", "Declined", reason);
    }

    /**
     * @return the merchant id the sale was made for.
     */
    public String getMerchantId() {
        return mMerchantId;
    }

    public String getTrxDate() {
        return mTrxDate;
    }

    public String getCardLastFourDigits() {
        return mCardLastFourDigits;
    }

    /**
     * @return the amount charged, with two decimals (e.g. "450.00").
     */
    public String getTrxAmount() {
        return mTrxAmount;
    }

    public String getTrxNotes() {
        return mTrxNotes;
    }

    public String getMerchantInvoice() {
        return mMerchantInvoice;
    }

    public String getStanNo() {
        return mStanNo;
    }

    public String getVoucherNo() {
        return mVoucherNo;
    }

    public String getAuthCode() {
        return mAuthCode;
    }

    public String getRRNo() {
        return mRRNo;
    }

    /**
     * @return "Approved" or "Declined".
     */
    public String getTrxStatus() {
        return mTrxStatus;
    }

    public String getTerminalMessage() {
        return mTerminalMessage;
    }
}
