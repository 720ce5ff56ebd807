/*
 * Stand-in for the mSwipe card-reader SDK (a card-reader device and a payment gateway that cannot be
 * had here). Written from the app's callers only; it is not the vendor's API.
 */
package com.mswipetech.wisepad.sdk.data;

/**
 * Answer of MSWisepadController.getCardHistory. The history is XML: a ResultElement holding one
 * data record per sale, with the child tags TrxDate, CardLastFourDigits, TrxAmount, TrxType,
 * TrxNotes, MerchantInvoice, StanNo, VoucherNo, AuthNo, RRNo, TrxStatus, TerminalMessage in that
 * order.
 */
public class CardHistoryDetailsResponseData extends MSDataStore {

    private final String mCardHistoryResultData;

    public CardHistoryDetailsResponseData(boolean responseStatus, String responseFailureReason,
                                          String cardHistoryResultData) {
        super(responseStatus, responseFailureReason);
        mCardHistoryResultData = cardHistoryResultData;
    }

    /**
     * @return the history XML; an empty string when the request failed.
     */
    public String getCardHistoryResultData() {
        return mCardHistoryResultData == null ? "" : mCardHistoryResultData;
    }
}
