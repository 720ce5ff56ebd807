/*
 * Stand-in for the mSwipe card-reader SDK (a card-reader device and a payment gateway that cannot be
 * had here). Written from the app's callers only; it is not the vendor's API.
 */
package com.mswipetech.wisepad.sdk.data;

/**
 * Base of every controller answer: whether the request went through and, when it did not, why.
 */
public class MSDataStore {

    private final boolean mResponseStatus;
    private final String mResponseFailureReason;

    protected MSDataStore(boolean responseStatus, String responseFailureReason) {
        mResponseStatus = responseStatus;
        mResponseFailureReason = responseFailureReason;
    }

    /**
     * @return true when the request succeeded.
     */
    public boolean getResponseStatus() {
        return mResponseStatus;
    }

    /**
     * @return the reason of a failed request, or an empty string.
     */
    public String getResponseFailureReason() {
        return mResponseFailureReason == null ? "" : mResponseFailureReason;
    }
}
