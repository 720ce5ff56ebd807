/*
 * Stand-in for the mSwipe card-reader SDK (a card-reader device and a payment gateway that cannot be
 * had here). Written from the app's callers only; it is not the vendor's API.
 */
package com.mswipetech.wisepad.sdk.data;

/**
 * Answer of MSWisepadController.authenticateMerchant: the session token the later requests must
 * carry, and the reference id of the login.
 */
public class LoginResponseData extends MSDataStore {

    private final String mSessionTokeniser;
    private final String mReferenceId;

    public LoginResponseData(boolean responseStatus, String responseFailureReason,
                             String sessionTokeniser, String referenceId) {
        super(responseStatus, responseFailureReason);
        mSessionTokeniser = sessionTokeniser;
        mReferenceId = referenceId;
    }

    /**
     * @return the session token, or null when the login failed.
     */
    public String getSessionTokeniser() {
        return mSessionTokeniser;
    }

    /**
     * @return the reference id of this login, or null when it failed.
     */
    public String getReferenceId() {
        return mReferenceId;
    }
}
